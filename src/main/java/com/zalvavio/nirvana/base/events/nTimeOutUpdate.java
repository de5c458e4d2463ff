/*
 * Carries a set of client timeout and limit values: four long waits and five int values, two of
 * which are water marks. They travel as a fixed sequence of four longs followed by five ints, with
 * no release-based protocol table. toBytes and fromBytes wrap the same write and read around a
 * byte array. Every field defaults to zero when the no-arg constructor is used.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.nirvana.base.nConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class nTimeOutUpdate extends nEvent
{
    private long myEventWait = 0;
    private long myDiscWait = 0;
    private long myTxPubWait = 0;
    private long myKaWait = 0;
    private int myLowWater = 0;
    private int myHighWater = 0;
    private int myBlockWait = 0;
    private int myAccessWait = 0;
    private int myPushWait = 0;
    
    public nTimeOutUpdate()
    {
        super(nEventFactory.TIMEOUT_VALUES);
    }
    
    public nTimeOutUpdate(long eventWait, long discWait, long txPubWait, long kaWait, int lowWater, int highWater, int blockWait, int accessWait, int pushWaitLimit)
    {
        this();
        myEventWait = eventWait;
        myDiscWait = discWait;
        myTxPubWait = txPubWait;
        myKaWait = kaWait;
        myLowWater = lowWater;
        myHighWater = highWater;
        myBlockWait = blockWait;
        myAccessWait = accessWait;
        myPushWait = pushWaitLimit;
        
    }
    
    public long getEventWait()
    {
        return myEventWait;
    }

    public long getTxPubWait()
    {
        return myTxPubWait;
    }
    
    public long getKaWait()
    {
        return myKaWait;
    }
    
    public int getLowWater()
    {
        return myLowWater;
    }
    
    public int getHighWater()
    {
        return myHighWater;
    }
    
    public int getPushWaitLimit()
    {
        return myPushWait;
    }

    public int getAccessWaitLimit()
    {
        return myAccessWait;
    }
    
    public int getBlockLimit()
    {
        return myBlockWait;
    }


	@Override
	public String getEventName()
	{
		return "Client Timeout values";
	}


	@Override
	protected void performWrite(fEventOutputStream aWriteStream)
			throws IOException
	{
        // The field order here is the wire format; performRead reads the same nine values in the
        // same order, so both methods must change together.
        aWriteStream.writeLong(myEventWait);
        aWriteStream.writeLong(myDiscWait);
        aWriteStream.writeLong(myTxPubWait);
        aWriteStream.writeLong(myKaWait);
        aWriteStream.writeInt(myLowWater);
        aWriteStream.writeInt(myHighWater);
        aWriteStream.writeInt(myBlockWait);
        aWriteStream.writeInt(myAccessWait);
        aWriteStream.writeInt(myPushWait);		
	}


	@Override
	protected void performRead(fEventInputStream aReadStream)
			throws IOException
	{
        myEventWait = aReadStream.readLong();
        myDiscWait = aReadStream.readLong();
        myTxPubWait = aReadStream.readLong();
        myKaWait = aReadStream.readLong();
        myLowWater = aReadStream.readInt();
        myHighWater = aReadStream.readInt();
        myBlockWait = aReadStream.readInt();
        myAccessWait = aReadStream.readInt();
        myPushWait = aReadStream.readInt();
		
	}
	
	/**
	 * Any exception is logged and swallowed, so the caller gets no signal and must not assume the
	 * values changed.
	 */
	public void fromBytes(byte[] aBuffer)
	{
		
		try{
			ByteArrayInputStream inputStream = new ByteArrayInputStream(aBuffer);
			fEventInputStream eventReadstream = fStreamFactory.createInputStream(inputStream);
			this.readExternal(eventReadstream);
		}catch(Exception e)
		{
			nConstants.logger.error("nTimeoutUpdate error :"+e.toString());
		}
	}
	public byte[] toBytes(){
		try{
			// 100 is only the starting buffer size; the stream grows as needed.
			ByteArrayOutputStream byteArrayOutStream = new ByteArrayOutputStream(100);
			fEventOutputStream eventStream = new fEventOutputStream(byteArrayOutStream);
			this.writeExternal(eventStream);
			// Flushing before toByteArray makes sure any data buffered in the event stream reaches
			// the byte array.
			eventStream.flush();
			return byteArrayOutStream.toByteArray();
		}catch(Exception e)
		{
			// A null return is the only failure signal; nothing is logged on this path.
			return null;
		}
	}
	
}
