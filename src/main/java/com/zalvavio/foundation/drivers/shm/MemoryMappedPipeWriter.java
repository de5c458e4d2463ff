/*
 * Writes bytes into a ring buffer held in a memory-mapped file, which a reader in another process
 * drains. The file holds the power-of-two data area followed by a 256-byte trailer. The trailer
 * carries the reader's sequence, the writer's sequence and a reader-connected flag, each in its
 * own 64-byte slot. write copies into the ring and publishes the new write sequence with an
 * ordered store, asking waitForReader how far the reader has got. Long.MAX_VALUE in either
 * sequence slot marks that side as closed. close waits a bounded time for the reader to catch up,
 * then hands this object to FileCareTaker.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.NativeAccess;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

public final class MemoryMappedPipeWriter implements MappedBufferCloseable
{
		
	private final RandomAccessFile randomAccessFile;
	private final FileChannel channel;
	private final MappedByteBuffer mappedBuffer;
	/**
	 * Source of zeroes copied into the file in 1024-byte chunks to grow it to full length before
	 * mapping.
	 */
	private static final byte[] sZERO_BUFFER = new byte[1024];

	private boolean isClosed=false;
	private static final int CACHE_LINE_SIZE = 64;
	private static final int TRAILER_SIZE = 256;
	private final int bufferSize;
	/**
	 * Because bufferSize is a power of two, ANDing a sequence with this gives its ring offset,
	 * e.g. 1030 & 1023 = 6 for a 1024-byte ring.
	 */
	private final int mask;
    /**
     * Offsets past the data area: with bufferSize 1024 the reader sequence sits at 1088, the write
     * sequence at 1152 and the reader-connected flag at 1224.
     */
    private final int readerConnectedIndex;
    private final int readSequenceIndex;
    private final int writeSequenceIndex;
	
	/******
	 * cache line padding 1
	 */
	private long writePad1;
	/**
	 * Seven padding longs ahead of writileSequence, with a second block ahead of
	 * readSequenceCache.
	 */
	private long writePad2;
	private long writePad3;
	private long writePad4;
	private long writePad5;
	private long writePad6;
	private long writePad7;
	/**
	 * Total bytes ever written, updated only by the writing thread; masked, it gives the next
	 * write offset.
	 */
	private long writileSequence;
	/******
	 * end cache line 1
	 */

	/******
	 * cache line padding 2
	 */
	private long readPad1;
	private long readPad2;
	private long readPad3;
	private long readPad4;
	private long readPad5;
	private long readPad6;
	private long readPad7;
	/**
	 * Last reader sequence seen, so write can skip reading shared memory while the ring still has
	 * room.
	 */
	private long readSequenceCache;
	/******
	 * end cache line padding 2
	 */
	private final DirectBufferAccess directBufferAccess;
	
	
    public MemoryMappedPipeWriter(File f, int bufferSize) throws IOException
    {
        // The mask arithmetic only works for sizes with exactly one bit set.
        if (Integer.bitCount(bufferSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + bufferSize);
        }
        randomAccessFile = new RandomAccessFile(f, "rw");
        if(SHMConstants.sDebug)
        {
          fDriver.log("SHM> creating and zeroing file " + f);
        }
        // File length is ring plus trailer, e.g. 1024 + 256 = 1280 bytes.
        long size=(long)(bufferSize+TRAILER_SIZE);
        long sizeLeft = size;
        
        this.bufferSize = bufferSize;
        
        this.mask=bufferSize-1;
    	this.readSequenceIndex = bufferSize + CACHE_LINE_SIZE;
    	this.writeSequenceIndex = bufferSize + (2 * CACHE_LINE_SIZE);
		this.readerConnectedIndex =bufferSize+(3*CACHE_LINE_SIZE)+8;
		readSequenceCache=0;
		writileSequence=0;

       // Enlarge file by writing zeroes
        while (sizeLeft != 0)
        {
            // The final chunk shrinks to what is left, so 1280 bytes go out as 1024 then 256.
            final int writeSize = (int) Math.min(sZERO_BUFFER.length, sizeLeft);
            randomAccessFile.write(sZERO_BUFFER, 0, writeSize);
            sizeLeft -= writeSize;
        }
        randomAccessFile.setLength(size);
        randomAccessFile.getFD().sync();
        // Writes the long -1 into the eight bytes just past the write sequence slot through the
        // channel, and forces it to disk before the region is mapped.
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.asLongBuffer().put(-1);
        channel=randomAccessFile.getChannel();
        channel.position(this.writeSequenceIndex+8);
        channel.write(buf);
        channel.force(true);
        this.mappedBuffer = channel.map(java.nio.channels.FileChannel.MapMode.READ_WRITE, 0, size);
        mappedBuffer.load();
        // Native order makes the getLong and putLong calls on the trailer use the platform byte
        // order.
        mappedBuffer.order(ByteOrder.nativeOrder());
        directBufferAccess=new DirectBufferAccess(mappedBuffer);
        if(SHMConstants.sDebug)
        {
        	fDriver.log("SHM> Completed startup for writer "+f);
        }
    }

    /**
     * Polls the connected flag until it is non-zero or timeout milliseconds pass; a flag still
     * zero afterwards raises IOException.
     */
    public void waitForReaderToConnect(long timeout) throws IOException
    {
    	long endtime = System.currentTimeMillis()+timeout;
    	while ((0==this.mappedBuffer.getLong(this.readerConnectedIndex))&&(endtime>System.currentTimeMillis()))
    	{
    		LockSupport.parkNanos(1);
    	}
    	if ((0==this.mappedBuffer.getLong(this.readerConnectedIndex)))
    	{
    		throw new IOException("Client failed to connect in time");
    	}
	}
    
	/**
	 * Only the first call acts. It waits up to sTimeOutPoll fTimer ticks for the reader sequence
	 * to reach writileSequence, unless the reader has already written Long.MAX_VALUE. A reader
	 * that closes mid-wait ends the loop, because its sequence is then replaced with
	 * writileSequence.
	 */
	public void close()
	{
	    if(!isClosed)
	    {
	        isClosed=true;
	        long endtime = fTimer.getTicks()+SHMConstants.sTimeOutPoll;	        
	        long readerState = mappedBuffer.getLong(readSequenceIndex);
	        if(readerState!=Long.MAX_VALUE)
	        {
	            while(writileSequence!=readerState)
	            {
	                if(endtime>fTimer.getTicks())
	                {
	                    if(NativeAccess.isAvailable())
	                    {
	                        NativeAccess.pause();
	                    }
	                    else
	                    {
	                        Thread.yield();
	                    }
	                }
	                else
	                {
	                    break;
	                }
	                readerState = mappedBuffer.getLong(readSequenceIndex);
	                if(readerState==Long.MAX_VALUE)
	                {
	                    readerState = writileSequence;
	                }
	            }
	        }
	        // Long.MAX_VALUE in the write slot tells the reader this writer has gone.
	        mappedBuffer.putLong(writeSequenceIndex, Long.MAX_VALUE);
	        FileCareTaker.getsInstance().pushForDelete(this);
	    }
	}

	@Override
	public void closeMappedResource() throws IOException
	{
		// A failure closing the channel is logged, and the file close still runs.
		MemoryMap.unmap(channel, mappedBuffer);		
        try
        {
        	channel.close();
        }
		catch (Exception ex)
        {
            fConstants.logger.warn(ex);
        }
        try
        {        	
        	randomAccessFile.close();
        }
		catch (Exception ex)
        {
            fConstants.logger.warn(ex);
        }
	}
	
	public void write(final byte[] buffer) throws IOException
	{
		write(buffer,0,buffer.length);
	}
	
	/**
	 * Copies as much as fits before the ring end, publishes it, then recurses for the rest.
	 * Example with a 1024-byte ring, writileSequence 1020, reader at 500 and 100 bytes: available
	 * is 504 and bufferIndex 1020, so 4 bytes go at the end. The recursion puts the remaining 96
	 * at offset 0.
	 */
	public void write(final byte[] buffer, final int start, final int length) throws IOException
    {
		if(isClosed)
		{
			throw new IOException("SHM> has been closed");
		}
        final long currentTail = this.writileSequence;
        long readerIndex = waitForReader();        
        if(readerIndex==Long.MAX_VALUE)
        {
            throw new IOException("SHM> Remote client has closed the stream");
        }
        final int bufferIndex = (int)currentTail & mask;

        // When the ring is full, waitForReader has already blocked until the reader moved, so
        // available is normally at least one.
        final int available = (int)(bufferSize - (currentTail - readerIndex));
        final int copied = Math.min(length, available);
        
        int amount = Math.min(bufferSize-bufferIndex, copied);
        directBufferAccess.put(bufferIndex, buffer, start, amount);
        writileSequence+=amount;
        // The sequence is published only after the bytes are copied, with an ordered store.
        directBufferAccess.putOrderedLong(writeSequenceIndex, writileSequence);
        if (amount<length)
        {
        	this.write(buffer, start+amount, length-amount);
        }
    }
	
	public void flush()
	{
		// nothing to do as this is a memory mapped file
	}
	
	
	/**
	 * The ring is full when the reader sequence is at or below writileSequence - bufferSize. For
	 * example, 2048 written into a 1024-byte ring with the reader at 1024 blocks until the reader
	 * passes 1024. Long.MAX_VALUE from a closed reader ends the wait at once, and so does closing
	 * this writer.
	 */
	private long waitForReader()
    {
        long wrapPoint = writileSequence - bufferSize;
        long localCache = this.readSequenceCache;
        if (wrapPoint >= localCache)
        {
            while (wrapPoint >= (localCache = this.directBufferAccess.getLongVolatile(readSequenceIndex)))
            {
            	if (isClosed)
            	{
            	    break;
            	}
                LockSupport.parkNanos(Constants.LOCK_WAIT);
            }
        }
        this.readSequenceCache = localCache;

        return localCache;
    }
    
}
