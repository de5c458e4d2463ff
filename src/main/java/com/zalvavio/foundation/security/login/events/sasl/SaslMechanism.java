/*
 * SASL message naming one mechanism, serialized as a single string through the event streams.
 */
package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class SaslMechanism implements fExternalable {

	private String mechanismName;

	public SaslMechanism(String mechanismName) {
		this.mechanismName = mechanismName;
	}

	public String getMechanismName() {
		return mechanismName;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		os.writeString(mechanismName);

	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		// Replaces the name given to the constructor with the value read from the stream.
		this.mechanismName = is.readString();
	}
}
