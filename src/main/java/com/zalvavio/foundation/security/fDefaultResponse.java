/*
 * Login response carrying an authenticated flag and an intercepted flag, with release and
 * connection mode always reported as unknown. Only the authenticated flag is serialized, as the
 * single byte 1 or 0. A response read from a stream therefore always has intercepted false.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class fDefaultResponse implements fLoginResponse, fExternalable {
	/**
	 * Shared one-byte arrays written for true and false.
	 */
	private static final byte[] sSuccess = new byte[] { (byte) 1 };
	private static final byte[] sFailed = new byte[] { (byte) 0 };
	private boolean myResponse;
	private final boolean isIntercepted;

	public fDefaultResponse(boolean authenticated) {
		this(authenticated, false);
	}
	
	public fDefaultResponse(boolean authenticated, boolean intercepted) {
        myResponse = authenticated;
        isIntercepted = intercepted;
    }

    public fDefaultResponse() {
		this(false);
	}

	public void readExternal(fEventInputStream eis) throws IOException {
		// Reads back the single byte written by writeExternal; the intercepted flag keeps its
		// constructor value.
		myResponse = eis.readBoolean();
	}

	public void writeExternal(fEventOutputStream eos) throws IOException {
		eos.write(myResponse ? sSuccess : sFailed);
	}

	public boolean authenticated() {
		return myResponse;
	}

    public boolean isIntercepted() {
        return isIntercepted;
    }

    public ReleaseIdentifiers getRelease() {
        return ReleaseIdentifiers.UNKNOWN;
    }

    public ConnectionMode getConnectionMode() {
        return ConnectionMode.UNKNOWN;
    }

	public ReleaseIdentifier getRemoteRelease() {
		return ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
	}

    
}
