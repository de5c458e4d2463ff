/*
 * Cancel-requests event with no fields of its own; reading and writing only delegate to
 * nSynchronous, so its wire form is the superclass fields alone.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nCancelRequests extends nSynchronous
{

	public nCancelRequests()
	{
		super(nEventFactory.CLIENT_CANCEL_REQUESTS);
	}

	public String getEventName()
	{
		return "Cancel Requests";
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
	}
}
