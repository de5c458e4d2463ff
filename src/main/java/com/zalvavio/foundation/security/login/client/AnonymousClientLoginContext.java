/*
 * Accepts a login without exchanging anything with the peer: login ignores its streams and always
 * returns an authenticated response, and no username or flags are set.
 */
package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;

public class AnonymousClientLoginContext extends AbstractClientLoginContext
{

	public AnonymousClientLoginContext() {
		super(null,null);
	}

	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream input,
			fEventOutputStream output) {
		return new fDefaultResponse(true);
	}

}
