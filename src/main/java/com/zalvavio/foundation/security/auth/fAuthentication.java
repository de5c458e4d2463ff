/*
 * Decides whether a caller's name and password, or a credentials object, are accepted, and returns
 * the name the caller is then known by. Each authenticate overload first asks isNotExempt, which
 * checks the super users and an exempt list read from a file. A match returns the name without
 * checking the password. Otherwise a configured JAAS entry key sends the login to JAAS,
 * authentication by directory uses the directory adapter, and anything else fails. Settings are
 * read into static fields when the class loads, and reloadGetExemptUsers rereads the exempt file.
 */
package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.security.fDefaultSecureObject;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Set;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Utility class help external client callers to authenticate based on how the
 * server is configured.
 */
public class fAuthentication {

	// -----( authentication by directory )---------------------------------------------

	public static final boolean authenticationEnabled = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.enabled", "N"));
	/**
	 * Mandatory depends on enabled: with mandatory set to "Y" but enabled left at "N",
	 * authenticationMandatory is false.
	 */
	public static final boolean authenticationMandatory = "Y".equalsIgnoreCase(fSystemConfiguration.getProperty("Nirvana.auth.mandatory", "N")) && authenticationEnabled;

	// -----( authentication by external JAAS )-----------------------------------------

	public static String JAASKEY = fSystemConfiguration.getProperty("Nirvana.auth.server.jaaskey");

	// -----( authentication exempt users )---------------------------------------------

	private static ArrayList<fSubject> exemptUsers = getExemptUsers();
	static {
		// Static initialisers run in text order, so exemptUsers is already loaded here; "n/a" is
		// logged when no exempt file is configured or loading it failed.
		fConstants.logger.log("Server Authentication: Enabled="+authenticationEnabled+", Mandatory="+authenticationMandatory+", JAAS-key="+JAASKEY+", SuperUser="+fDefaultSecureObject.getDefaultSuperUser().getName()+", Exempt="+(exemptUsers == null ? "n/a" : exemptUsers.size()+"/"+exemptUsers));
	}

	public static final String REALM_EXEMPTION_STRING = "realm-";

	// -----( Public API )--------------------------------------------------------------

	public static boolean isEnabledDirectory(){
		// This and isJAASEnabled never both return true: when enabled, the presence of a JAAS key
		// picks JAAS over the directory.
		return authenticationEnabled && JAASKEY == null;
	}

	public static boolean isJAASEnabled(){
		return authenticationEnabled && JAASKEY != null;
	}

	static void reloadGetExemptUsers(){
		exemptUsers = getExemptUsers();
	}

	/**
	 * The returned name differs by path: exempt users get the name exactly as passed, while
	 * directory and JAAS logins return it lowercased.
	 */
	public static String authenticate(String username, String password, String host) throws fAuthenticationException, IOException {
		if (username == null || username.length() == 0) throw new fAuthenticationException("Authentication failure - no username supplied.");

		// Exemption is matched on the lowercased name, so "Admin" and "admin" match the same
		// entry.
		if (!isNotExempt(username.toLowerCase(), host)) {
			// -----( user is exempt from authentication )-----
			return username;
		}

		// This overload tests only JAASKEY, not authenticationEnabled, so a configured key routes
		// to JAAS even when authentication is not enabled; the credentials overload uses
		// isJAASEnabled instead.
		if (JAASKEY != null){
			final String user = verifyJAASAuth(username, password);
			if (user != null) return user.toLowerCase();
			throw new fAuthenticationException("Authentication failure - no authenticated user found.");
		}
		else if (isEnabledDirectory()) {
			try {
				if(fAdapterDirectory.getInstance().verifyPassword(username, password)){
					return username.toLowerCase();
				}
			} catch (NamingException e) {
				throw new fAuthenticationException(e);
			}
		} else {
			throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
		}
		// Reached only when verifyPassword returned false; a NamingException has already been
		// wrapped and rethrown above.
		throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
	}

	public static String authenticate(SagCredentials credentials) throws fAuthenticationException, IOException {
		if (credentials == null) throw new fAuthenticationException("Authentication failure - no credentials supplied.");

		final String username = credentials.getUserName();
		// The host comes from the credentials' extended property and is null when the client did
		// not set it.
		if (!isNotExempt(username.toLowerCase(), (String)credentials.getExtendedProperty(fAuthConstants.CLIENT_REMOTE_HOST_PROPERTY))) {
			// -----( user is exempt from authentication )-----
			return username;
		}

		if (isJAASEnabled()) {
			final String user = verifyJAASAuth(credentials);
			if (user != null) return user.toLowerCase();
			throw new fAuthenticationException("Authentication failure - no authenticated user found.");
		}

		if (isEnabledDirectory()) {
			try {
				final char[] password = credentials.getPassword();
				// A null password is passed on as a null string rather than an empty one.
				final String passwordStr = password == null ? null : new String(password);
				if(fAdapterDirectory.getInstance().verifyPassword(username, passwordStr)){
					return username.toLowerCase();
				}
			} catch (NamingException e) {
				throw new fAuthenticationException(e);
			}
		} else {
			throw new fAuthenticationException("Authentication failure - no authentication backend configured.");
		}
		throw new fAuthenticationException("Authentication failed - directory adapter rejected the username/password.");
    }

	// -----( internal methods )--------------------------------------------------------

	private static String verifyJAASAuth(String username, String password) throws fAuthenticationException {
		return verifyJAASAuth(constructCredentials(username, password));
	}

	private static String verifyJAASAuth(SagCredentials credentials) throws fAuthenticationException {
		try {
			// JAASKEY names the login configuration entry; the callback handler answers the login
			// modules' callbacks from the given credentials.
			final LoginContext loginContext = new LoginContext(JAASKEY, new SagCallbackHandler(credentials));
			loginContext.login();
			final Subject subject = loginContext.getSubject();
			if (fAuthConstants.sDebug) {
				fConstants.logger.log(Defs.JAASLoginContext2String(loginContext, credentials.getUserName()));
			}
			final String user = extractUser(subject);
			// Logout happens only after the user name is taken from the subject; a LoginException
			// from login or logout is logged and rethrown as fAuthenticationException.
			loginContext.logout();
			return user;
		} catch (LoginException e) {
			if (fConstants.logger.isErrorEnabled())
				fConstants.logger.error("JAAS-Authentication: Failed to authenticate user " + credentials.getUserName(), e);
			throw new fAuthenticationException("JAAS-Authentication failed on username="+credentials.getUserName(), e);
		}
	}

	private static String extractUser(Subject subject) {
		if (subject == null) {
			if (fAuthConstants.sDebug) fConstants.logger.log("Subject is null - unable to extract user principal.");
			return null;
		}

		if (fAuthConstants.sDebug) {
			final Set<Principal> principals = subject.getPrincipals();
			if (principals == null || principals.size() == 0) {
				fConstants.logger.log("Found no principals in the JAAS subject.");
			} else {
				fConstants.logger.log("Found the following principals in the JAAS subject:");
				for (Principal prin : principals) {
					fConstants.logger.log(" - " + prin.getName() + " : " + prin.getClass().getName());
				}
			}
		}

		// Only SagUserPrincipal entries count; with several, the first from the set's iterator is
		// used.
		final Set<SagUserPrincipal> userPrincipals = subject.getPrincipals(SagUserPrincipal.class);
		if (userPrincipals.size() == 0) {
			fConstants.logger.fatal("No user principals found in authentication result.");
			return null;
		} else if (userPrincipals.size() > 1) {
			fConstants.logger.warn("Multiple user principals [" + userPrincipals.size() + "] found in authentication result. Using the first one for authorization.");
		}
		final String name = userPrincipals.iterator().next().getName();
		// When extractCN gives an empty string, the whole principal name is returned instead.
		final String CN = fSubjectHelper.extractCN(name);
		return (CN.isEmpty()) ? name : CN;
	}

	public static SagCredentials constructCredentials(String username, String password) {
		SagCredentials credentials = new SagCredentials();
		credentials.setUserName(username);
		// The password must not be null, since toCharArray would throw a NullPointerException.
		credentials.setPassword(password.toCharArray());
		return credentials;
	}

	/**
	 * Returns false, meaning exempt, when username at host matches any super user or any loaded
	 * exempt entry under the wildcard rules of findUserWithWildcard.
	 */
	public static boolean isNotExempt(String username, String host) {
		// The super users are copied into a fresh ArrayList on every call, so changes to the super
		// user set are seen without a reload.
		ArrayList<fSubject> superUsers = new ArrayList<fSubject>();
		for (fSubject superUser : fDefaultSecureObject.getSuperUsers()) {
			superUsers.add(superUser);
		}
		if (fDefaultSecureObject.findUserWithWildcard(superUsers, username, host)) {
			return false;
		}

		// A null exemptUsers (no file, or a failed load) simply means nobody is exempt through the
		// file.
		if(exemptUsers != null && fDefaultSecureObject.findUserWithWildcard(exemptUsers, username, host)){
			return false;
		}

		return true;
	}

	/**
	 * Returns null when the property is unset or reading fails, and an empty list when the file
	 * holds no valid entry.
	 */
	static ArrayList<fSubject> getExemptUsers() {
		String exemptFileName = fSystemConfiguration.getProperty("Nirvana.auth.exempt");
		if (exemptFileName == null) return null;

		final String usernameAndHost = "([^@]+)@(.+)";
		String aLine ;
		ArrayList<fSubject> result = new ArrayList<fSubject>();
		try (FileInputStream inStream = new FileInputStream(exemptFileName);
			 InputStreamReader inStreamRdr = new InputStreamReader(inStream);
			 BufferedReader reader = new BufferedReader(inStreamRdr, 4096)) {

			while( (aLine = reader.readLine()) != null)
			{
				 // Each trimmed line needs a user part without '@' and a non-empty host, so
				 // "admin@*" is kept, "admin" is rejected and "a@b@c" splits into user "a" and
				 // host "b@c".
				 if(!aLine.trim().matches(usernameAndHost)){
					 fConstants.logger.report(fLogLevel.ERROR, "Invalid user@host entry.");
					 continue;
				 }
				 // A blanket "*@*" entry is refused because it would exempt every user on every
				 // host.
				 if(aLine.trim().equalsIgnoreCase("*@*")){
					 fConstants.logger.report(fLogLevel.ERROR, "User *@* is not a valid exempt entry.");
					 continue;
				 }
				result.add(new fSubject(aLine.trim()));
			}
		}
		catch(Throwable t)
		{
			// Any failure, including one partway through the file, drops every entry read so far,
			// so no one is exempt through the file.
			fConstants.logger.error("Failed to load exempt users from "+exemptFileName+" - "+t);
			result = null;
		}

		return result;
	}
}
