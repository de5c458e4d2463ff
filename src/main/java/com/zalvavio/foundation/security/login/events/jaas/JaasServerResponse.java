/*
 * Server reply to a JAAS login, sent on the wire as a single boolean that is true when
 * authentication succeeded.
 */
package com.zalvavio.foundation.security.login.events.jaas;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class JaasServerResponse implements fExternalable {

	private boolean isAuthenticated;

	public JaasServerResponse(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		os.writeBoolean(isAuthenticated);
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		// Overwrites the value set by the constructor, so an instance built with any flag can be
		// reused for reading.
		isAuthenticated = is.readBoolean();
	}
}
