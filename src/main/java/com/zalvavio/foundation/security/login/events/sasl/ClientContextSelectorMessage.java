/*
 * SASL login message carrying a single context selector byte from the client. Its wire form is
 * exactly that one byte, written by writeExternal and read back by readExternal.
 */
package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class ClientContextSelectorMessage implements fExternalable {

	private byte contextSelector;

	public ClientContextSelectorMessage(byte contextSelector) {
		this.contextSelector = contextSelector;
	}

	public byte getContextSelector() {
		return contextSelector;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		os.writeByte(contextSelector);
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		this.contextSelector = is.readByte();
	}
}
