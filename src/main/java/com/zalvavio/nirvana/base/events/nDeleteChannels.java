/*
 * Batch of channel delete requests, where this subclass only supplies the element type the batch
 * base works with.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;

public class nDeleteChannels extends nBaseBatchedChannel
{
	public nDeleteChannels() {
	    super(nEventFactory.DEL_CHANNELS);
    }

	public nDeleteChannels( nDeleteChannel[] userAttribs)
	{
	    this();
        setRequestAttributes(userAttribs);
	}

	/**
	 * Returns the name of the event
	 *
	 * @return the event name
	 */
    @Override
    public String getEventName()
	{
		return "Delete Channels";
	}

    @Override
    public fExternalable[] getRequestAttributes(int count)
    {
        // Typed array of the requested size, so the batch holds nDeleteChannel elements.
        return new nDeleteChannel[count];
    }

    @Override
    public fExternalable getRequestAttribute()
    {
        // Empty element, filled only by whoever reads into it.
        return new nDeleteChannel();
    }
}
