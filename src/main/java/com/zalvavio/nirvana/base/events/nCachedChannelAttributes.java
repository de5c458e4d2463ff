/*
 * Refers to channel attributes by their long id instead of carrying the whole object. After the
 * superclass fields, the id is serialised through a protocol table indexed by the release
 * identifier's ordinal, and Version0Protocol writes and reads it as a single long.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

/**
 * Event that refers to a channel attributes object by its unique id
 * instead of carrying the full attributes.
 */
public abstract class nCachedChannelAttributes extends nSynchronous
{
    private static final nEventSerialization<nCachedChannelAttributes>[] serialization = EventShim.<nCachedChannelAttributes>loadProtocol(Collections.singletonList(new Version0Protocol()));
    /**
     * Package-visible; remains 0 unless given to the constructor or read from a stream.
     */
    long myChannelAttributeId;

	public nCachedChannelAttributes(int id)
	{
		super(id);
	}

	public nCachedChannelAttributes(int id, long chid)
	{
		this(id);
		myChannelAttributeId = chid;
	}

	public long getChannelAttributesId()
	{
		return myChannelAttributeId;
	}
    
	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}

	private static class Version0Protocol implements nEventSerialization<nCachedChannelAttributes>
	{
		@Override
		public void performWrite(fEventOutputStream out, nCachedChannelAttributes set) throws IOException
		{
		    out.writeLong(set.myChannelAttributeId);
		}

		@Override
		public void performRead(fEventInputStream in, nCachedChannelAttributes set) throws IOException
		{
            // Reading overwrites any id set by the constructor.
            set.myChannelAttributeId = in.readLong();
		}
	}
}
