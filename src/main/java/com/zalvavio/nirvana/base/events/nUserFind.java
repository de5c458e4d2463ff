/*
 * Asks for a channel by its attributes. Every field it sends comes from the base user event, since
 * its own protocol writes and reads nothing.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.Collections;

public class nUserFind extends nBaseUser
{
	private static final nEventSerialization<nUserFind>[] serialization = EventShim.loadProtocol(Collections.singletonList(new Version5Protocol()));

	/**
	 * This constructor is package-private, so only code in this package can make an instance
	 * without attributes.
	 */
	nUserFind()
	{
		super(nEventFactory.USER_FIND);
	}

	public nUserFind(nChannelAttributes attributes)
	{
        super(nEventFactory.USER_FIND, attributes);
	}
	public String getEventName()
	{
		return "Find Channel";
	}

    protected void performRead(fEventInputStream stream) throws IOException
    {
        super.performRead(stream);
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performRead(stream, this);
    }
	
	protected void performWrite(fEventOutputStream stream) throws IOException
	{
	    super.performWrite(stream);
        serialization[stream.getFactory().getReleaseIdentifier().ordinal()].performWrite(stream, this);
	}

	/**
	 * This protocol is an empty step that still gives the release-indexed table an entry to call
	 * after the superclass fields. Any field added here must be written and read in the same order
	 * in both methods.
	 */
	private static class Version5Protocol implements nEventSerialization<nUserFind>
	{
		public void performWrite(fEventOutputStream stream, nUserFind to) throws IOException
		{
			// Nothing to write
		}

		public void performRead(fEventInputStream stream, nUserFind to) throws IOException
		{
			// Nothing to read
		}		
	}
}
