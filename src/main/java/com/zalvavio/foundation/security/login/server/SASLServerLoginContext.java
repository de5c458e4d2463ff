/*
 * Runs the server half of a SASL login on a driver's event streams: login reads the mechanism and
 * the client's first response, then either redirects to the simple login, checks PLAIN credentials
 * in one step, or loops a JDK SaslServer over further challenges. Each answer goes through reply,
 * a status plus a challenge, so the client reads the same pair every time. On success the driver's
 * subject becomes the authenticated user with the reverse-resolved remote host; on an I/O or
 * authentication failure the client is sent FAIL before the exception is rethrown.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAdapterDirectory;
import com.zalvavio.foundation.security.auth.fAttribute;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.auth.fFileDirectory;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.security.login.Status;
import com.zalvavio.foundation.security.login.events.sasl.SaslChallenge;
import com.zalvavio.foundation.security.login.events.sasl.SaslMechanism;
import com.zalvavio.foundation.security.login.events.sasl.StatusEvent;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

/**
 * Server side of the SASL login, the mirror of SASLClientLoginContext. The client names its
 * mechanism, then each client SaslChallenge is answered with a StatusEvent and a SaslChallenge
 * (MORE, PASS or FAIL). PLAIN is checked through fAuthentication (directory or JAAS); CRAM-MD5 and
 * DIGEST-MD5 run the JDK SASL server against the password the user directory stores (the client
 * must pre-hash its password). When authentication is not enabled the client is told
 * REDIRECT_NOAUTH and continues with the simple login.
 */
public class SASLServerLoginContext extends AbstractServerLoginContext
{
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out) throws IOException, fAuthenticationException
	{
		final SaslMechanism mechanism = new SaslMechanism(null);
		mechanism.readExternal(in);
		final String mech = mechanism.getMechanismName();
		// The first response is read before the enabled check so the stream is past both client
		// events when the simple login takes over.
		byte[] response = readChallenge(in);

		if (!fAuthentication.authenticationEnabled)
		{
			reply(out, Status.REDIRECT_NOAUTH, null);
			return new SimpleServerLoginContext().login(driver, in, out);
		}

		String user;
		try
		{
			if (Defs.MECHNAME_PLAIN.equalsIgnoreCase(mech))
			{
				user = checkPlain(driver, response);
				reply(out, Status.PASS, null);
			}
			else
			{
				// A SaslException from the JDK server is an IOException, so it also lands in the
				// catch below.
				user = runSaslServer(mech, response, in, out);
			}
		}
		catch (IOException | fAuthenticationException e)
		{
			if (fAuthConstants.sDebug)
				fConstants.logger.log("SASL-ServerLoginContext: " + mech + " login refused - " + e);
			reply(out, Status.FAIL, null);
			// Authentication exceptions keep their own reason; I/O failures are wrapped so callers
			// see a single exception type.
			throw (e instanceof fAuthenticationException) ? (fAuthenticationException) e : new fAuthenticationException("SASL-" + mech + " authentication failed", e);
		}

		// Reached only after PASS was sent; the user name comes from fAuthentication or from the
		// SASL authorization id.
		final String host = fReverseDNSUtility.resolveAddress(Util.getRemoteAddress(driver));
		driver.setSubject(new fSubject(user, host, true));
		return new fDefaultResponse(true);
	}

	/**
	 * PLAIN carries "authzid NUL authcid NUL password" (RFC 4616).
	 */
	private String checkPlain(fDriver driver, byte[] message) throws fAuthenticationException, IOException
	{
		// The -1 limit keeps trailing empty fields, so "\0bob\0" splits into three fields (empty
		// authzid, bob, empty password) instead of two; a missing message is treated as
		// Defs.NULLMSG.
		final String[] fields = new String(message == null ? Defs.NULLMSG : message, StandardCharsets.UTF_8).split("\0", -1);
		if (fields.length != 3)
			throw new fAuthenticationException("Malformed SASL-PLAIN message");
		final SagCredentials creds = new SagCredentials();
		creds.setUserName(fields[1]);
		creds.setPassword(fields[2].toCharArray());
		// An empty authzid means the user acts as itself, so no authorization id is passed on.
		if (!fields[0].isEmpty())
			creds.setExtendedProperty(fAuthConstants.SASL_AUTHORIZATION_ID_KEY, fields[0]);
		Util.extractDriverCredentials(creds, driver);
		return fAuthentication.authenticate(creds);
	}

	private String runSaslServer(String mech, byte[] response, fEventInputStream in, fEventOutputStream out) throws IOException, fAuthenticationException
	{
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("com.sun.security.sasl.digest.realm", Defs.DIGESTMD5_REALM);
		// DIGEST-MD5 runs unbound (null server name), so the client may name this host as it likes.
		final String serverName = Defs.MECHNAME_DIGESTMD5.equalsIgnoreCase(mech) ? null : "localhost";
		// Holds the name from the NameCallback so the later PasswordCallback in the same pass can
		// look up its stored password; if no name was seen it stays null and storedPassword
		// throws.
		final String[] userName = new String[1];
		final SaslServer server = Sasl.createSaslServer(mech, Defs.PROTONAME, serverName, props, callbacks -> {
			for (Callback c : callbacks)
			{
				if (c instanceof NameCallback)
				{
					userName[0] = ((NameCallback) c).getDefaultName();
				}
				else if (c instanceof PasswordCallback)
				{
					((PasswordCallback) c).setPassword(storedPassword(userName[0]));
				}
				else if (c instanceof RealmCallback)
				{
					((RealmCallback) c).setText(((RealmCallback) c).getDefaultText());
				}
				else if (c instanceof AuthorizeCallback)
				{
					AuthorizeCallback ac = (AuthorizeCallback) c;
					// Only lets a user act as itself: the authorization id must equal the
					// authenticated id.
					ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
					if (ac.isAuthorized())
						ac.setAuthorizedID(ac.getAuthorizationID());
				}
			}
		});
		// createSaslServer gives null when no installed factory offers the named mechanism.
		if (server == null)
			throw new fAuthenticationException("SASL mechanism " + mech + " is not supported");
		try
		{
			while (true)
			{
				final byte[] challenge = server.evaluateResponse(response == null ? Defs.NULLMSG : response);
				if (server.isComplete())
				{
					reply(out, Status.PASS, challenge);
					return server.getAuthorizationID();
				}
				// Not complete yet: send the server challenge with MORE and wait for the client's
				// next response; the loop ends on completion or when evaluateResponse throws.
				reply(out, Status.MORE, challenge);
				response = readChallenge(in);
			}
		}
		finally
		{
			// Released on every exit, including a failed evaluation.
			server.dispose();
		}
	}

	/**
	 * The password as the user directory stores it, which a pre-hashing client sends as its
	 * password.
	 */
	private static char[] storedPassword(String userName) throws IOException
	{
		final fAdapterDirectory directory = fAdapterDirectory.getInstance();
		// Only a file-backed directory can hand out the stored password; other directories give
		// none.
		if (userName == null || !(directory instanceof fFileDirectory))
			throw new IOException("No stored password available");
		final fAttribute attribute = ((fFileDirectory) directory).lookup(userName, "PASSWORD");
		if (attribute == null || !(attribute.getValue() instanceof String))
			throw new IOException("Unknown user " + userName);
		return ((String) attribute.getValue()).toCharArray();
	}

	private static byte[] readChallenge(fEventInputStream in) throws IOException
	{
		final SaslChallenge challenge = new SaslChallenge();
		challenge.readExternal(in);
		return challenge.getChallenge();
	}

	private static void reply(fEventOutputStream out, Status status, byte[] challenge) throws IOException
	{
		// Status first, then the challenge (possibly null), then flush, the pair order the client
		// reads in.
		new StatusEvent(status).writeExternal(out);
		new SaslChallenge(challenge).writeExternal(out);
		out.flush();
	}
}
