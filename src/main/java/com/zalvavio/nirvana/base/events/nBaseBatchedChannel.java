/*
 * Base for synchronous events that carry a batch of request attributes and a batch of typed
 * results. Subclasses supply the empty request element and a typed request array, while each
 * result is written with a one-byte type tag so performRead can rebuild the right class. Each
 * batch is preceded by a presence flag and a count, and an absent batch is sent as just a false
 * flag.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class nBaseBatchedChannel extends nSynchronous
{
	fExternalable[] myRequestAttributes;
	private fExternalable[] myResponseAttributes;
	/**
	 * Type tags written before each result; the values are part of the wire format, so reader and
	 * writer must agree on them.
	 */
	private final static byte CHANNEL = 0;
	private final static byte SECURITY = 1;
	private final static byte EXCEPTION = 2;
	private final static byte MAKE = 3;
	private final static byte DELETE = 4;
	private final static byte CHANNEL_NOT_FOUND_EXCEPTION = 5;

	nBaseBatchedChannel(int eventId)
	{
		super(eventId);
	}

	public void setRequestAttributes(fExternalable[] nCA)
	{
		myRequestAttributes = nCA;
	}

	public void setResponseAttributes(fExternalable[] nCA)
	{
		myResponseAttributes = nCA;
		// A null entry only prints a stack trace; the array is kept as given.
		for(fExternalable ext : nCA)
		{
			if( ext == null)
			{
				new Exception().printStackTrace();
			}
		}
	}

	abstract public fExternalable[] getRequestAttributes(int size);

	abstract public fExternalable getRequestAttribute();

	public fExternalable[] getResults()
	{
		return myResponseAttributes;
	}

	public fExternalable[] getRequestAttributes()
	{
		return myRequestAttributes;
	}

	public nChannelAttributes[] getAttributes()
	{
		// The result has one slot per response; entries that are not channel attributes stay null,
		// so [channel, security] gives [channel, null].
		nChannelAttributes[] responses = new nChannelAttributes[myResponseAttributes.length];
		for (int i = 0; i < myResponseAttributes.length; i++)
		{
			if( myResponseAttributes[i] instanceof nChannelAttributes)
			{
				responses[i] = (nChannelAttributes) myResponseAttributes[i];
			}
		}
		return responses;
	}

	private fExternalable getResponseAttribute(byte i)
	{
		switch (i)
		{
			case CHANNEL:
				return new nChannelAttributes();
			case SECURITY:
				return new nSecurity();
			case EXCEPTION:
				return new nExceptionEvent();
			case CHANNEL_NOT_FOUND_EXCEPTION:
				return new nChannelNotFoundExceptionEvent();
			case MAKE:
				return new nMakeChannel();
			case DELETE:
				return new nDeleteChannel();
			
		}
		return null;
	}

	private byte getResponseAttributeType(fExternalable ext)
	{
		if (ext instanceof nChannelAttributes)
		{
			return CHANNEL;
		}
		if (ext instanceof nSecurity)
		{
			return SECURITY;
		}
		// checked before nExceptionEvent so the more specific type is kept
		if (ext instanceof nChannelNotFoundExceptionEvent)
		{
			return CHANNEL_NOT_FOUND_EXCEPTION;
		}
		if (ext instanceof nExceptionEvent)
		{
			return EXCEPTION;
		}
		if (ext instanceof nMakeChannel)
		{
			return MAKE;
		}
		if(ext instanceof nDeleteChannel)
		{
			return DELETE;
		}

		// An unmapped type yields -1, which performRead rejects as an unknown type with an
		// IOException.
		return -1;
	}

	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		boolean readRequest = aStream.readBoolean();
		if (readRequest == true)
		{
			int numAtts = aStream.readInt();
			if (numAtts < 0)
			{
				throw new IOException("Invalid request attribute count " + numAtts);
			}
			// Requests are collected first and then copied into the subclass's typed array of
			// numAtts length.
			List<fExternalable> requests = new ArrayList<fExternalable>();
			for (int i = 0; i < numAtts; i++)
			{
				// Each request element comes from the subclass, since request entries carry no
				// type tag.
				fExternalable nca = getRequestAttribute();
				nca.readExternal(aStream);
				requests.add(nca);
			}
			myRequestAttributes = getRequestAttributes(numAtts);
			for (int i = 0; i < myRequestAttributes.length; i++)
			{
				myRequestAttributes[i] = requests.get(i);
			}
		}
		readRequest = aStream.readBoolean();
		if (readRequest == true)
		{
			int numAtts = aStream.readInt();
			if (numAtts < 0)
			{
				throw new IOException("Invalid response attribute count " + numAtts);
			}
			List<fExternalable> responses = new ArrayList<fExternalable>();
			for (int i = 0; i < numAtts; i++)
			{
				byte ii = aStream.readByte();
				fExternalable nca = getResponseAttribute(ii);
				if (nca == null)
				{
					throw new IOException("Unknown response attribute type " + ii);
				}
				nca.readExternal(aStream);
				responses.add(nca);
			}
			// A count of 0 gives an empty array rather than null, so an empty batch stays distinct
			// from an absent one.
			myResponseAttributes = responses.toArray(new fExternalable[responses.size()]);
		}
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeBoolean((myRequestAttributes != null));
		if (myRequestAttributes != null)
		{
			aStream.writeInt(myRequestAttributes.length);
			for (fExternalable nCA : myRequestAttributes)
			{
				nCA.writeExternal(aStream);
			}
		}
		aStream.writeBoolean((myResponseAttributes != null));
		if (myResponseAttributes != null)
		{
			aStream.writeInt(myResponseAttributes.length);
			for (fExternalable nca : myResponseAttributes)
			{
				// The tag precedes each result so the reader can pick its class before reading its
				// fields.
				aStream.writeByte(getResponseAttributeType(nca));
				nca.writeExternal(aStream);
			}
		}
	}
}
