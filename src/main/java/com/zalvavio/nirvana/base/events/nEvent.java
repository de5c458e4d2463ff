/*
 * Base for all events. It holds the ID, dictionary, callback, source and flags for deletion, reply
 * and ACL bypass. writeExternal and readExternal wrap each subclass body with a trailing zero int
 * used as a frame marker. On read a non-zero marker is logged and thrown as an IOException,
 * together with a text and hex dump of up to 100 following bytes. Most fBaseEvent accessors return
 * fixed defaults such as no data, size 0, key 0, TTL 0, persistent and priority 4.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRequestCallback;

import java.io.IOException;

public abstract class nEvent implements fBaseEvent
{
	private nRequestCallback myCallback;
	protected int myId;
	protected fEventDictionary myDictionary;
	/**
	 * Volatile so that a deletion flagged on one thread is seen by threads reading isDeleted.
	 */
	private volatile boolean isDeleted;
	private boolean sendReply = true;
	private boolean ignoreACL = false;
	private nSource mySource = null;

	public nEvent(int anId)
	{
		myId = anId;
	}

	public nRequestCallback getCallback()
	{
		return myCallback;
	}

	public void setCallback(nRequestCallback aCallback)
	{
		myCallback = aCallback;
	}

	@Override
	public boolean isDeleted()
	{
		return isDeleted;
	}

	public void setDeleted(boolean aDeleted)
	{
		isDeleted = aDeleted;
	}

	@Override
    public boolean isProducerEvent()
	{
		return false;
	}

	@Override
    public boolean isFilterableEvent()
	{
		// Filterable exactly when the event is a producer event, which by default it is not.
		return isProducerEvent();
	}
	
	public nSource getEventSource()
	{
	    return mySource;
	}
	
	public void setEventSource(nSource source)
	{
	    mySource = source;
	}

    @Override
    public byte[] getData()
    {
        return null;
    }

    @Override
    public int getSize()
    {
        return 0;
    }

    @Override
    public long getHeapUsageEstimate()
    {
        // Equals getSize, so it is zero unless a subclass overrides getSize.
        return getSize();
    }

    /**
	 * Is this a synchronous event
	 *
	 * @return synchronous state
	 */
	@Override
	public boolean isSynchronous()
	{
		return false;
	}

	@Override
	public fEventDictionary getDictionary()
	{
		return myDictionary;
	}
	
	@Override
	public fEventDictionary getHeaderDictionary()
	{
	    return null;
	}

	@Override
	public int getId()
	{
		return myId;
	}

	@Override
    public int getId(ReleaseIdentifiers anOldVersion)
	{
		// The ID is the same for every release unless a subclass overrides this.
		return myId;
	}

    public void setId(int anId)
    {
        myId = anId;
    }

    @Override
    public long getKey()
    {
        return 0;
    }

    /**
     * The key is discarded, and getKey always returns 0 here.
     */
    @Override
    public void setKey(long anId)
    {
    }

    @Override
    public long getTTL()
    {
        return 0;
    }

    /**
     * The TTL is discarded, and getTTL always returns 0 here.
     */
    public void setTTL(long aTTL)
    {
    }

	@Override
	public boolean isPersistant()
	{
		return true;
	}

	@Override
    public String getIndentifier()
	{
		return null;
	}

	/**
	 * If this is a request serverside and multiple-reply is enabled then as a
	 * publisher this event can choose whether or not to send a reply.
	 * Additionally this could be used to refrain from sending notifications to
	 * singular subscribers.
	 */
	public void setReply(boolean aReply)
	{
		sendReply = aReply;
	}

	/**
	 * Does this notification require the channelReply nodal event to fire?
	 * 
	 * @return reply State
	 */
	public boolean sendReply()
	{
		return sendReply;
	}

	@Override
	public void readExternal(fEventInputStream aStream) throws IOException
	{
		performRead(aStream);
		// writeExternal places a zero here, so a non-zero value means the body read consumed the
		// wrong number of bytes.
		int myFrame = aStream.readInt();
		if (myFrame != 0)
		{
			// Negative values are remapped before hex formatting, so -1 becomes 128 and -5 becomes
			// 132.
			if (myFrame < 0)
				myFrame = (-1 * myFrame) + Byte.MAX_VALUE;
			StringBuilder myBuilder = new StringBuilder();
			myBuilder.append("Stream corruption detected. ");
			myBuilder.append("Expected frame byte 0x00 received but received ").append(Integer.toHexString(myFrame));
			myBuilder.append(" while processing ").append(this.getClass().toString());
			myBuilder.append("\n");

			int aLen = 100;
			byte[] aBuf = new byte[aLen];
			try
			{
				// Reads up to 100 following bytes for the dump, with aLen set to the count
				// actually read. If that read fails, the message is logged and thrown without a
				// dump.
				aLen = aStream.read(aBuf, 0, aLen);
			} catch (Throwable aThr)
			{
				nConstants.logger.info(myBuilder.toString());
				throw new IOException(myBuilder.toString());
			}

			myBuilder.append("*************************\n").append(fStringByteConverter.convertSafe(aBuf, aLen)).append("\n");
			myBuilder.append("\nHEX\n");
			for (int i = 0; i < aLen; i++)
			{
				int aByte = (int) aBuf[i];
				// Same remap per byte, so byte -1 prints as 0x80.
				if (aByte < 0)
					aByte = (-1 * aByte) + Byte.MAX_VALUE;
				myBuilder.append(", 0x").append(Integer.toHexString(aByte));
			}
			myBuilder.append("\n*************************");
			nConstants.logger.info(myBuilder.toString());
			throw new IOException(myBuilder.toString());
		}
	}

	@Override
	public void writeExternal(fEventOutputStream aStream) throws IOException
	{
		// The marker follows the body and must stay in step with the check in readExternal.
		performWrite(aStream);
		aStream.writeInt(0);
	}

	@Override
	public fBaseEvent getClone()
	{
		try
		{
			// If clone throws, the exception is logged at debug and null is returned, so callers
			// must handle null.
			return ((fBaseEvent) this.clone());
		} catch (Exception e)
		{
			nConstants.logger.debug(e);
		}
		return null;
	}

	@Override
	public void setDictionary(fEventDictionary aDict)
	{
		myDictionary = aDict;
	}	
	
	@Override
	public void processLoopback()
	{
		
	}

	@Override
    public int getPriority()
	{
		// Fixed priority shared by every event that does not override it.
		return 4;
	}
	
	/**
	 * @param anIgnoreACL ignore ACL checks please
	 */
	public void setIgnoreACL(boolean anIgnoreACL){
		ignoreACL = anIgnoreACL;
	}

	/**
	 * @return do you want to ignore ACL checks?
     */
	public boolean getIgnoreACL(){
		return ignoreACL;
	}

    public nEvent getClientVersion()
    {
        return this;
    }
	
	public abstract String getEventName();

	protected abstract void performWrite(fEventOutputStream aStream) throws IOException;

	protected abstract void performRead(fEventInputStream aStream) throws IOException;

    @Override
	public boolean isSupported(ReleaseIdentifiers aOldVersion)
	{
		// Supported on any release by default; nDataGroupAdmin and nDataStreamPublish narrow this.
		return true;
	}
}
