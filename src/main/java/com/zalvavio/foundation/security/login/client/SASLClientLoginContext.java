/*
 * Runs the client side of a SASL login over a driver's event streams. doLogin picks the first
 * mechanism for which the Sasl factory returns a client and announces it with a SaslMechanism
 * event. It then alternates SaslChallenge writes with reads of a StatusEvent and a challenge until
 * the status leaves MORE. CredentialsHolder answers the SaslClient's callbacks with the username,
 * the password (prehashed on request for CRAM-MD5 and DIGEST-MD5) and default realms. The outcome
 * lands in the response field, which login returns; a REDIRECT_NOAUTH status hands the login off
 * to a SimpleClientLoginContext instead.
 */
package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fSAGInternalUserRepositoryAdapter;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.Status;
import com.zalvavio.foundation.security.login.events.sasl.SaslChallenge;
import com.zalvavio.foundation.security.login.events.sasl.SaslMechanism;
import com.zalvavio.foundation.security.login.events.sasl.StatusEvent;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.RealmChoiceCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

/**
 * Implementation of a Client side SASL-based authenticator.
 */
public class SASLClientLoginContext extends AbstractClientLoginContext {

	/**
	 * Tried in this order when no override is set, and the first mechanism the factory can build
	 * wins, so PLAIN is used whenever a provider supports it.
	 */
	private static final String[] MECHPREFS = new String[] { "PLAIN", "CRAM-MD5", "DIGEST-MD5", "EXTERNAL" };

	/**
	 * When true (the default, since parseBoolean ignores case), the host used as the SASL server
	 * name is checked against local host names before clients are created.
	 */
	private static boolean SASL_LOCALHOST_REVERSE_RESOLVE = Boolean.parseBoolean(System.getProperty(
			"Nirvana.sasl.client.localhostResolve", "True"));
	
	/**
	 * A non-null value replaces the whole preference list with this one mechanism, so no fallback
	 * is tried.
	 */
	private static String MECH_OVERRIDE = fSystemConfiguration.getProperty("Nirvana.sasl.client.mechanism");

	/**
	 * Affects every context whose doLogin runs after the call, because the field is static.
	 */
	static void setMechOverride(String override) {
		MECH_OVERRIDE = override;
	}
	/**
	 * Has effect only when the chosen mechanism is CRAM-MD5 or DIGEST-MD5; see the password
	 * callback.
	 */
	private static boolean PASSWORD_PREHASH = fSystemConfiguration.getBoolean("Nirvana.sasl.client.enablePrehash", false);

	public static void setPasswordPrehash(boolean preHash) {
		PASSWORD_PREHASH = preHash;
	}

	/**
	 * Read once at class load and passed as the hash type when prehashing.
	 */
	private static final String HASH_TYPE = fSystemConfiguration.getProperty("Nirvana.sasl.client.prehashtype");

	private static String debugPrefix(SASLClientLoginContext logContext) {
		return "SASL-ClientLoginContext/" + logContext + ": [debug] ";
	}

	/**
	 * Callback handler given to each SaslClient this context creates; it reads the username back
	 * from this context.
	 */
	final CredentialsHolder creds;

	/**
	 * Set for each mechanism tried, so after the loop it matches the mechanism of the created
	 * client.
	 */
	private boolean isCramOrDigest = false;

	/**
	 * Returned by login; on REDIRECT_NOAUTH it holds the delegated simple login's response rather
	 * than one built by doLogin.
	 */
	private fLoginResponse response = null;

	public SASLClientLoginContext(String username, String password, String[] principals) {
		super(username, principals);
		creds = new CredentialsHolder(password, this);
	}

	/**
	 * Authenticates this user using the specified driver and principals.
	 * 
	 * @param driver the driver of the connection to the server
	 * @param input the stream to read server messages from
	 * @param output the stream to write client messages to
	 * @return the login response
	 * @throws IOException io exception
	 * @throws fAuthenticationException on error
	 */
	public fLoginResponse login(fDriver driver, fEventInputStream input, fEventOutputStream output) throws IOException, fAuthenticationException {
		updateSubject(driver);
		if (fAuthConstants.sDebug) {
			fConstants.logger.log(debugPrefix(this) + "Authenticating user=" + myUsername + " - driver="
					+ (driver == null ? null : driver.getClass().getName()));
		}
		// Failures are rethrown as the declared types; SaslException is an IOException and so
		// leaves unwrapped, while unchecked exceptions are wrapped in fAuthenticationException.
		try {
			doLogin(driver, input, output);
		}
		catch (Exception e) {
			if (fAuthConstants.sDebug) {
				fConstants.logger.log(debugPrefix(this) + "SASL negotiation failed - " + e);
			}
			if (e instanceof fAuthenticationException) {
				throw (fAuthenticationException)e;
			}
			else if (e instanceof IOException) {
				throw (IOException)e;
			}
			else {
				throw new fAuthenticationException(e);
			}
		}
		return response;
	}

	void doLogin(fDriver driver, fEventInputStream input, fEventOutputStream output) throws IOException, fAuthenticationException {
		// With an override of CRAM-MD5, mechs is just that one entry; without one, all four
		// preferences are tried in order.
		final String[] mechs = MECH_OVERRIDE == null ? MECHPREFS : new String[] { MECH_OVERRIDE };
		String host = driver.getConnectionDetails().getHost();
		if (SASL_LOCALHOST_REVERSE_RESOLVE) {
			host = com.zalvavio.foundation.security.login.Defs.checkAgainstLocalHostNames(host, host);
		}
		fConstants.logger.debug(debugPrefix(this) + "client using Digest URI for server: " + host);
		SaslClient client = null;
		for (String mech: mechs) {
			isCramOrDigest = mech.equalsIgnoreCase("DIGEST-MD5") || mech.equalsIgnoreCase("CRAM-MD5");
			// Creating one mechanism at a time keeps the preference order; a null result means no
			// provider could build it, and the loop moves on.
			client = Sasl.createSaslClient(new String[] { mech }, null,
					"NirvanaSASL", host, null, getCreds());
			if (client != null) {
				break;
			}
		}
		// Reached when no listed mechanism produced a client, for example when the override names
		// one no provider supports.
		if (client == null)
			throw new SaslException(new StringBuilder().append("Failed to create SASL client for mechs=").append(Arrays.asList(mechs))
					.append(", proto=").append("NirvanaSASL").toString());
		// Starts at MORE so the loop runs at least once; processChallengeResponse reads each
		// server status into this same object.
		final StatusEvent event = new StatusEvent(Status.MORE);
		try {
			byte[] token = null;
			// Mechanisms with an initial response build it now, so the first loop pass sends it in
			// the first SaslChallenge.
			if (client.hasInitialResponse()) {
				token = processChallenge(com.zalvavio.foundation.security.login.Defs.NULLMSG, client, event);
			}
			// The server learns the mechanism before any challenge bytes reach it.
			new SaslMechanism(client.getMechanismName()).writeExternal(output);
			output.flush();
			// Each pass sends the previous token and returns the next one, which becomes the
			// following pass's input.
			while (event.getStatus() == Status.MORE) {
				token = processChallengeResponse(token, event, client, driver, input, output);
			}
		}
		finally {
			// Dispose failures are only logged, so they cannot replace the negotiation's own
			// result or exception.
			try {
				client.dispose();
			}
			catch (Throwable t) {
				fConstants.logger.log(debugPrefix(this) + "Failed to dispose of " + client.getClass().getName()
						+ " for mech=" + client.getMechanismName() + " - " + t);
			}
		}
		// REDIRECT_NOAUTH leaves the delegated login's response untouched.
		if (event.getStatus() == Status.PASS) {
			response = new fDefaultResponse(true);
		}
		else if (event.getStatus() != Status.REDIRECT_NOAUTH) {
			response = new fDefaultResponse(false);
		}				
	}

	private byte[] processChallengeResponse(byte[] challenge, StatusEvent event, SaslClient client, fDriver driver, fEventInputStream input,
			fEventOutputStream output) throws IOException, fAuthenticationException {
		// A token is written while the client is incomplete or still has bytes to send; a complete
		// client with a null token sends nothing and only reads the status.
		if (!client.isComplete() || challenge != null) {
			new SaslChallenge(challenge).writeExternal(output);
			output.flush();
		}
		event.readExternal(input);
		switch (event.getStatus()) {
		// The next challenge is evaluated and its response returned for the following pass.
		case MORE: return processChallenge(readChallenge(input, event), client, event);
		case REDIRECT_NOAUTH:
			// The challenge that follows the status is read and discarded so the stream stays
			// aligned for what comes next.
			readChallenge(input, event);
			// On nhp and nhps drivers the redirect ends in an authentication exception instead of
			// a fallback.
			if (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp || 
					driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps) {
				throw new fAuthenticationException(1);
			}
			// Other protocols fall back to a subject exchange over the same streams with the same
			// username and principals; returning null ends the loop because the status is no
			// longer MORE.
			response = new SimpleClientLoginContext(getUsername(), myPrincipals).login(driver, input, output);
			return null; 		
		case PASS:
			// Final server data is still evaluated so the client can finish; if that yields bytes
			// to send, the two sides disagree about where the exchange stands.
			final byte[] msg = processChallenge(readChallenge(input, event), client, event);
			if (msg != null) {
				throw new SaslException("Protocol out of sync during SASL-" + client.getMechanismName() + " for user="
						+ myUsername + " - " + new String(msg));
			}
			return null;
		// Any other status ends the login as failed.
		default:
			throw new fAuthenticationException("Authentication failed during SASL-" + client.getMechanismName() + " for user="
					+ myUsername);
		}
	}

	/**
	 * A null challenge gives a null response without calling the client, so a PASS with no final
	 * data returns null.
	 */
	private byte[] processChallenge(byte[] challenge, SaslClient client, StatusEvent event) throws SaslException {
		byte[] response = null;
		if (challenge != null) {
			response = client.evaluateChallenge(challenge);
		}		
		if (fAuthConstants.sDebug) {
			// Only the length is logged, as the response may carry credentials
			fConstants.logger.log(debugPrefix(this) + "Constructed response=" +
					(response == null ? null : response.length) + " - state=" +
					event.getStatus() + ", complete=" + client.isComplete());
		}
		return response;
	}

	/**
	 * Reads one SaslChallenge event; its bytes may be null.
	 */
	private byte[] readChallenge(fEventInputStream input, StatusEvent event) throws IOException {
		final SaslChallenge challenge = new SaslChallenge();
		challenge.readExternal(input);
		byte[] c = challenge.getChallenge();
		if (fAuthConstants.sDebug) {
			fConstants.logger.log(debugPrefix(this) + "Received challenge=" +
					(c == null ? null : c.length + "/" + new String(c)) + " - state=" +
					event.getStatus());
		}
		return c;
	}

	CredentialsHolder getCreds() {
		return creds;
	}

	String getUsername() {
		return myUsername;
	}	

	/**
	 * Fills each callback it recognises; callbacks of any other type are skipped without an
	 * exception.
	 */
	static class CredentialsHolder implements CallbackHandler {

		final String password;

		private final SASLClientLoginContext loginContext;

		CredentialsHolder(String password, SASLClientLoginContext loginContext) {
			this.password = password;
			this.loginContext = loginContext;
		}

		@Override
		public void handle(Callback[] callbacks) {
			for (Callback c: callbacks) {
				if (fAuthConstants.sDebug) {
					fConstants.logger.log(debugPrefix(loginContext) + "Callback=" + c + "/" + callbacks.length);
				}
				if (c instanceof NameCallback) {
					NameCallback nc = (NameCallback)c;
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "NameCallback: Default="
								+ nc.getDefaultName() + ", Current=" + nc.getName());
					}
					nc.setName(loginContext.getUsername());
				}
				else if (c instanceof PasswordCallback) {
					PasswordCallback pc = (PasswordCallback)c;
					// Prehashing swaps in hashedPassword(username, password, HASH_TYPE) for
					// CRAM-MD5 and DIGEST-MD5 only; other mechanisms get the password unchanged.
					if (loginContext.isCramOrDigest && PASSWORD_PREHASH) {
						pc.setPassword(fSAGInternalUserRepositoryAdapter.hashedPassword(loginContext.getUsername(), password, HASH_TYPE).toCharArray());
					}
					else {
						pc.setPassword(password.toCharArray());
					}
				}
				else if (c instanceof RealmCallback) {
					RealmCallback rc = (RealmCallback)c;
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "RealmCallback: " + rc.getPrompt()
								+ " Default=" + rc.getDefaultText() + ", Current=" + rc.getText());
					}
					// The mechanism's default realm is accepted as is.
					rc.setText(rc.getDefaultText());
				}
				else if (c instanceof RealmChoiceCallback) {
					RealmChoiceCallback rcc = (RealmChoiceCallback)c;
					if (fAuthConstants.sDebug) {
						fConstants.logger.log(debugPrefix(loginContext) + "RealmChoiceCallback: "
								+ rcc.getPrompt() + " Choices=" + Arrays.asList(rcc.getChoices())
								+ "/Default=" + rcc.getDefaultChoice() + ", Selected="
								+ Collections.singletonList(rcc.getSelectedIndexes()) + "/allowmult="
								+ rcc.allowMultipleSelections());
					}
					// Only the single default index is selected, even when multiple selections are
					// allowed.
					rcc.setSelectedIndex(rcc.getDefaultChoice());
				}
			}
		}
	}
}
