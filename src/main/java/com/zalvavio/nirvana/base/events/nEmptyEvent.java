/*
 * Placeholder for an event ID with no known type. It keeps the ID and reads or writes no body, so
 * only nEvent's frame int passes on the wire.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nEmptyEvent extends nEvent
{
	public nEmptyEvent(int aId)
	{
	    super(aId);
	}

    /**
     * Overload with no release argument; the inherited isSupported(ReleaseIdentifiers) still
     * returns true.
     */
    public boolean isSupported()
	{
	    return false;
	}

	@Override
	public String getEventName()
	{
		return "Unknown Event";
	}

	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
	}
	
	@Override
	protected void performRead(fEventInputStream aStream) throws IOException
	{
	}
}
