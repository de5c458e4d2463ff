/*
 * Server-side JAAS login: it reads client credentials in one of two wire formats, authenticates
 * them when authentication is enabled, always answers with a JaasServerResponse, and then attaches
 * an fSubject to the driver. COMPATMODE, the uppercased first character of a system property,
 * selects the format. 'F' forces the compat reader, 'N' forces the SAG reader, and any other
 * value, including the default 'Y', sniffs the first bytes of the stream to decide.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.events.jaas.JaasClientMessage;
import com.zalvavio.foundation.security.login.events.jaas.JaasServerResponse;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCredentials;

public class DeprecatedJAASServerLoginContext extends SimpleServerLoginContext
{
	private static final char COMPATMODE = fSystemConfiguration.getProperty(
		"Nirvana.auth.server.jaascompat",
		"Y").toUpperCase().charAt(0);
	private static final int COMPAT_JAASTYPE_SERVER = 0;
	private static final int COMPAT_JAASTYPE_MUTUAL = 1;
	
	private static final byte STREAM_MAGIC1 = (byte)0xac; // see ObjectStreamConstants.STREAM_MAGIC
	private static final byte STREAM_MAGIC2 = (byte)0xed; // see ObjectStreamConstants.STREAM_MAGIC
	
	/**
	 * Including this object's string form lets debug lines from concurrent sessions be told apart.
	 */
	private String debugPrefix()
	{
		return "JAAS-ServerLoginContext/" + this + ": [debug] ";
	}

	public fLoginResponse login(
		fDriver				  driver, 
		fEventInputStream	  is, 
		fEventOutputStream	  os) 
		throws 
			java.io.IOException, fAuthenticationException
	{
		boolean authok = false;
		SagCredentials creds = null;
		String uid = null;
		
		try
		{
			if (fAuthConstants.sDebug)
				fConstants.logger.log(debugPrefix() + "New session with driver=" + (driver == null ? null : driver.getClass().getName()) + ", compat=" + COMPATMODE);
				
			creds = receiveCredentials(is);
			if (fAuthConstants.sDebug) 
				fConstants.logger.log(debugPrefix() + "Authenticating SAG-JAAS credentials=" + (creds == null ? null : (creds.getClass().getName() + "/" + creds)));
			
			Util.extractDriverCredentials(creds, driver);
			// When authentication is disabled, uid stays null and falls back to the credentials'
			// user name below.
			if ( fAuthentication.authenticationEnabled )
				uid = fAuthentication.authenticate(creds);
			
			// Reached only if nothing above threw. Any exception, including an
			// fAuthenticationException from authenticate, leaves authok false.
			authok = true;
		} 
		catch (java.io.IOException e)
		{
			if (fAuthConstants.sDebug) 
				fConstants.logger.log(debugPrefix() + "Authentication failed - " + e);
			throw e;
		} 
		catch (ClassNotFoundException e)
		{
			if (fAuthConstants.sDebug) 
				fConstants.logger.log(debugPrefix() + "Authentication failed - " + e);
			throw new fAuthenticationException(e);
		}
		finally
		{
			// The finally block always sends the result before any exception propagates, so a
			// failed login still receives a false response.
			new JaasServerResponse(authok).writeExternal(os);
			os.flush();
		}
		
		// Without an authenticated id, the lowercased user name from the credentials is used, or
		// "" when there are no credentials.
		if (uid == null)
			uid = creds != null ? creds.getUserName().toLowerCase() : "";
			
		String clientHost = driver == null ? "localhost" : Util.getRemoteAddress(driver);
		fSubject s = new fSubject(uid, clientHost, fAuthentication.authenticationEnabled);
		if (fAuthConstants.sDebug) 
			fConstants.logger.log(debugPrefix() + "Authenticated user=" + uid + " as " + s);
		if (driver != null) 
			driver.setSubject(s);
		
		// Failures surface as exceptions, so a response returned here is always successful.
		return new fDefaultResponse(true);
	}

	/**
	 * Receive JAAS credentials from client, handling multiple protocol compatability modes.
	 */
	private SagCredentials receiveCredentials(fEventInputStream is) throws java.io.IOException, ClassNotFoundException
	{
		if (COMPATMODE == 'F')
			return receiveCredentialsCompat(is);
		else if (COMPATMODE == 'N')
			return receiveCredentialsSAG(is);

		// Auto mode peeks at six bytes and then rolls them back, so whichever reader is chosen
		// sees the stream from its start.
		byte buf[] = new byte[6];
		int n = is.read(buf); 
		// A short read throws an unchecked IllegalArgumentException. It escapes login after the
		// false response has been written.
		if (n != buf.length)
			throw new IllegalArgumentException("Insufficient credentials data for any compat mode - read=" + n);
		
		is.rollback(buf, 0, buf.length);
		// SAG format is chosen only when byte 0 equals COMPAT_JAASTYPE_SERVER (0) and bytes 4 and
		// 5 hold the serialization stream magic. For example, a leading byte of 1 goes to the
		// compat reader, which then sees type 1 and continues in SAG format.
		if (buf[0] != COMPAT_JAASTYPE_SERVER)
			return receiveCredentialsCompat(is);
		if (buf[4] != STREAM_MAGIC1 || buf[5] != STREAM_MAGIC2)
			return receiveCredentialsCompat(is);
		
		return receiveCredentialsSAG(is);
	}

	private SagCredentials receiveCredentialsSAG(final fEventInputStream is) throws java.io.IOException
	{
		JaasClientMessage m = new JaasClientMessage();
		m.readExternal(is);
		return m.getCredentials();
	}

	private SagCredentials receiveCredentialsCompat(final fEventInputStream is) throws java.io.IOException
	{
		// The compat format starts with a type byte. Type 1 means SAG-format data follows, type 0
		// means two strings follow, and any other value is rejected.
		byte jaastype = is.readByte();
		
		if (fAuthConstants.sDebug)
			fConstants.logger.log(debugPrefix() + "Receiving credentials in compat-mode=" + jaastype);

		if (jaastype == COMPAT_JAASTYPE_MUTUAL)
			return receiveCredentialsSAG(is);
		else if (jaastype != COMPAT_JAASTYPE_SERVER)
			throw new IllegalArgumentException("Invalid JAAS-type compat-mode=" + jaastype);

        // Java evaluates arguments left to right, so the first string read becomes the first
        // argument.
        return fAuthentication.constructCredentials(is.readString(), is.readString());
	}
}
