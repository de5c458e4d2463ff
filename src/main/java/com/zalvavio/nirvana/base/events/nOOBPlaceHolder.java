/*
 * Defines an event of type OOB_PLACEHOLDER whose own read and write handle no payload and which
 * does not call the base class read or write either.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nOOBPlaceHolder extends nEvent {
	public nOOBPlaceHolder() {
		super(nEventFactory.OOB_PLACEHOLDER);
	}

	@Override
	public String getEventName() {
		return "Multicast OOB";
	}

	@Override
	protected void performWrite(fEventOutputStream eos) throws IOException {
		//nothing to write
	}

	@Override
	protected void performRead(fEventInputStream eis) throws IOException {
		//nothing to read
	}
}
