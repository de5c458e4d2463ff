package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;

/**
 * Implementation of a client side authenticator.
 */
public class SimpleClientLoginContext extends AbstractClientLoginContext {

	public SimpleClientLoginContext(String username, String[] principals) {
		super(username, principals);
	}

	/**
	 * Authenticates this user using the specified driver and principals.
	 * 
	 * @param driver the driver of the connection to the server
	 * @param input the stream to read the server response from
	 * @param output the stream to write the subject request to
	 * @return the server's login response
	 * @throws IOException io exception
	 * @throws fAuthenticationException on error
	 */
	public fLoginResponse login(fDriver driver, fEventInputStream input, fEventOutputStream output) throws IOException, fAuthenticationException {
		final fSubject subject = updateSubject(driver);
		if (fConstants.logger.isDebugEnabled()) {
			fConstants.logger.debug("Security: " + getClass().getSimpleName() +
					" Sending subject request to the server - " + subject);
		}
		subject.writeExternal(output);
		// Flush before reading, or the request can stay buffered while the server still waits for
		// it and the read below blocks.
		output.flush();

		// Read in server response 
		fDefaultResponse response = new fDefaultResponse();
		// The reply is read only after the whole subject has been sent, on the same connection.
		response.readExternal(input);
		if (fConstants.logger.isDebugEnabled()) fConstants.logger.debug("Security: Server response : Authenticated = "+response.authenticated());
		// A rejected login is returned here, not thrown, so callers must check authenticated().
		return response;
	}
}
