/*
 * Carries a login Status, sent as the status identifier byte. readExternal maps that byte back to
 * a Status through Status.lookup.
 */
package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.Status;

import java.io.IOException;

public class StatusEvent implements fExternalable {

	private Status status;

	public StatusEvent(Status status) {
		this.status = status;
	}

	public Status getStatus() {
		return status;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		// Only the identifier crosses the wire, so both sides must agree on the byte assigned to
		// each status.
		os.writeByte(status.getIdentifier());

	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		this.status = Status.lookup(is.readByte());
	}
}
