/*
 * Consumes a data stream publish from releases before R10_15_0_0 and discards its whole content;
 * writing always throws.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class nDataStreamPublish extends nSynchronous
{
	private static final byte sStream = 0x1;
	private static final byte sOneToOne = 0x10;

	nDataStreamPublish() {
		super(nEventFactory.DATA_STREAM_PUBLISH);
	}

	@Override
	public boolean isSupported(ReleaseIdentifiers aVersion){
		return aVersion.isReleaseLessThan(ReleaseIdentifiers.R10_15_0_0);
	}

	@Override
	public String getEventName(){
		return "Data Stream Publish";
	}

	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		throw new IOException("Unsupported event attempted to be serialized "+getEventName());
	}
	
	@Override
	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);

		byte aFlags = aStream.readByte();
		// Without sOneToOne it reads a count of publish requests, then a count of identifiers.
		// Those identifiers are strings when sStream is set and longs otherwise, so flags 0x01
		// give strings. With sOneToOne it reads an int, one request, an int and a long.
		if ((aFlags & sOneToOne) == 0)
		{
			int aStreamLen = aStream.readInt();
			for (int i = 0; i < aStreamLen; i++)
			{
				// Each request is decoded into a factory-made event that is then dropped.
				aStream.getFactory().getEvent(nEventFactory.PUBLISH_REQUEST).readExternal(aStream);
			}

			int aIdentifierLen = aStream.readInt();
			if ((aFlags & sStream) != 0)
			{
				for (int i = 0; i < aIdentifierLen; i++)
				{
					aStream.readString();
				}
			} else
			{
				for (int i = 0; i < aIdentifierLen; i++)
				{
					aStream.readLong();
				}
			}
		} else {
			aStream.readInt();
			aStream.getFactory().getEvent(nEventFactory.PUBLISH_REQUEST).readExternal(aStream);
			aStream.readInt();
			aStream.readLong();
		}
	}
}
