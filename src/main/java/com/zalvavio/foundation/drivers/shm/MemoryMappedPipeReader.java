/*
 * Consumer end of a ring buffer held in a memory-mapped file of bufferSize data bytes followed by
 * a 256-byte trailer. The constructor waits for the file to reach its exact length, maps it, waits
 * for the writer's flag in the trailer, then sets its own reader-started flag. read copies the
 * bytes between its private readSequence and the writer's published sequence, spinning while they
 * are equal, then publishes the new readSequence so the writer can reuse the space. close writes
 * Long.MAX_VALUE as the read sequence and hands the mapping to FileCareTaker, which later unmaps
 * it and closes the file through closeMappedResource.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.LockSupport;

public final class MemoryMappedPipeReader implements MappedBufferCloseable
{
    private final static int CACHE_LINE_SIZE = 64;

    // The trailer holds the read and write sequences plus flags used to
    // indicate to the other side that this side is up and running
    private static final int TRAILER_SIZE = 4 * CACHE_LINE_SIZE;

    private final RandomAccessFile randomAccessFile;
    private final FileChannel channel;
    private final MappedByteBuffer mappedBuffer;
    private final DirectBufferAccess directBufferAccess;
    /**
     * Works as a modulo because bufferSize is a power of two, e.g. 1024 gives mask 1023 and
     * sequence 1500 maps to index 476.
     */
    private final int mask;
    private final int bufferSize;
    /**
     * Trailer offsets: read sequence at bufferSize+64, write sequence at +128, writer flag at
     * +136, reader-started flag at +200; with bufferSize 1024 these are 1088, 1152, 1160 and 1224.
     */
    private final int readSequenceIndex;
    private final int writeSequenceIndex;
    private boolean isClosed;
    // Padding keeps readSequence on its own cache line
    private long padA1, padA2, padA3, padA4, padA5, padA6, padA7; 
    /**
     * Total bytes consumed since start, never wrapped; only its low bits select the buffer index.
     */
    private long readSequence;
    private long padB1, padB2, padB3, padB4, padB5, padB6, padB7;
    
    /**
     * The readSequence value seen at the last hasTimedOut call that found progress.
     */
    private long timeOutSequence;
    private long timeoutStart; 
    
    /**
     * @param mappingFile
     * @param bufferSize
     * @param timeout
     * @throws IOException
     */
    public MemoryMappedPipeReader(final File mappingFile, final int bufferSize, long timeout) throws IOException
    {
    	isClosed = false;
    	// A bit count of one rejects zero and sizes like 1000, on which the mask arithmetic would
    	// break.
    	if (Integer.bitCount(bufferSize) != 1)
        {
            throw new IllegalArgumentException("bufferSize must be a power of 2 in size: bufferSize=" + bufferSize);
        }
    	this.timeoutStart = fTimer.currentTimeMillis();
        if (!mappingFile.exists())
        {
            throw new IllegalStateException("mapping file does not exist: " + mappingFile);
        }
        long requiredMappedFileLength = bufferSize + TRAILER_SIZE;
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Opening Random Access File to "+mappingFile+" Expected length : "+requiredMappedFileLength);
        }
        this.randomAccessFile = new RandomAccessFile(mappingFile, "rw");
        
        long maxDelay = (fTimer.getTicks() + timeout);
        
        // The length must match exactly, so a file of any other size, even a larger one, ends in
        // the timeout below.
        while ( randomAccessFile.length() != requiredMappedFileLength &&  maxDelay > fTimer.getTicks())
        {
        	LockSupport.parkNanos(1);        	
        }
        if ( randomAccessFile.length() != requiredMappedFileLength)
        {
            if (SHMConstants.sDebug)
            {
                fDriver.log("SHM> Timed out waiting for file to be created");
            }
        	throw new IOException("SHM> Timed out waiting for mapped file to be created");	
        }
        
        this.bufferSize = bufferSize;
        this.channel = randomAccessFile.getChannel();
        if (channel.isOpen() == false) throw new IOException("Random access channel not open");
        this.mappedBuffer = MemoryMap.map(channel, requiredMappedFileLength);
        this.mappedBuffer.load();
        // getLong and putLong below now use the machine's own byte order, the same one the unsafe
        // accesses use.
        this.mappedBuffer.order(ByteOrder.nativeOrder());
        
        try
        {
            this.directBufferAccess = new DirectBufferAccess(mappedBuffer);
        }
        catch (RuntimeException ex)
        {
            // If the address cannot be obtained, the mapping and the already opened file are
            // queued for release before the error propagates.
            FileCareTaker.getsInstance().pushForDelete(this);
            IOException wrapper = new IOException("Unable to access buffer address");
            wrapper.initCause(ex);
            throw wrapper;
        }
        this.mask = bufferSize - 1;
        this.readSequenceIndex = bufferSize + CACHE_LINE_SIZE;
        this.writeSequenceIndex = bufferSize + (2 * CACHE_LINE_SIZE);
        int readerStartedIndex = bufferSize + (CACHE_LINE_SIZE * 3) + 8;

        //Wait for the writer to first set the existence flag
        long maxWriterDelay = fTimer.currentTimeMillis() + timeout;
        int sharedMemFileFlagIndex = writeSequenceIndex + 8;
        // The writer's flag is polled with one-millisecond sleeps until it is non-zero or the
        // deadline passes.
        while (mappedBuffer.getLong(sharedMemFileFlagIndex) == 0)        //offset to first 64 bit slot
        {
            if (maxWriterDelay > fTimer.currentTimeMillis())
            {
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e){}
            }
            else
            {
                break;
            }
        }
        if (mappedBuffer.getLong(sharedMemFileFlagIndex) == 0)
        {
            throw new IOException("Timed out waiting for writer to complete");
        }
        
        // Set last, so the flag is only seen once the reader is fully mapped.
        this.mappedBuffer.putLong(readerStartedIndex, 1);  //Set to 1
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Successful start up for Reader");
        }
        // Starts at 0, so a first hasTimedOut with nothing read measures from the constructor's
        // timestamp.
        timeOutSequence = 0;
    }

    /**
     * Marks the stream closed and hands the map and the file to the care
     * taker for release
     * 
     * @throws IOException
     * @see java.io.Closeable#close()
     */
    public void close() throws IOException
    {
        if (!this.isClosed)
        {
            this.isClosed = true;
            
            //Set the read sequence so that if waiting on the writer they will get kicked and exit
            mappedBuffer.putLong(readSequenceIndex,Long.MAX_VALUE);
            // After this, writes through directBufferAccess are dropped and a fallback
            // spinWhileEqual in progress throws.
            this.directBufferAccess.close();
            
            //The care taker closes both the channel and the file.
            FileCareTaker.getsInstance().pushForDelete(this);
        }
    }
    
    @Override
    public void closeMappedResource() throws IOException
    {
        // Called by FileCareTaker on its own thread; each close step catches its own failure, so
        // the file is still closed if the channel close fails.
        MemoryMap.unmap(this.channel, this.mappedBuffer);
        try
        {
            channel.close();
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
        try
        {
            randomAccessFile.close();
        }
        catch (Exception e)
        {
            fConstants.logger.warn(e);
        }
    }
    /**
     * Checks whether the read sequence has not moved since the last check
     * and more than 20 seconds have passed since then
     * 
     * @return timedOut
     */
    boolean hasTimedOut()
    {
        // timeoutStart resets on every call, so polling every 5 seconds never times out; only a
        // gap of more than 20 s between two calls with no progress returns true.
        boolean timedOut = timeOutSequence == readSequence;
        if (timedOut)
        {
            //No progress since the last check, so compare the elapsed time
            timedOut = ((fTimer.currentTimeMillis() - this.timeoutStart) > 20 * 1000);   
        }
        else
        {
            timeOutSequence = readSequence;
        }
        this.timeoutStart = fTimer.currentTimeMillis();
        return timedOut;
    }
    
    /**
     * Does the pipe have any data available
     * 
     * @return int
     */
    public int available()
    {
        // Bytes written but not yet consumed: the writer's sequence is read volatile, while
        // readSequence is local to this reader.
        return (int) (directBufferAccess.getLongVolatile(writeSequenceIndex) - readSequence);
    }

    public int read(byte[] b) throws IOException
    {        
        return read(b, 0, b.length);
    }

    public int read(byte[] szBuffer, int offset, int size) throws IOException
    {
        if (isClosed) throw new IOException("SHM> Stream has been closed");
        long currentWriteCursor = directBufferAccess.getLongVolatile(writeSequenceIndex);
        // Long.MAX_VALUE in the write sequence marks a closed writer, so the wait is skipped and
        // the close check below fires.
        if (readSequence == currentWriteCursor && currentWriteCursor != Long.MAX_VALUE)
        {
            do
            {
                // Re-spins until the value differs; spinWhileEqual throws if this reader is closed
                // in the meantime.
                currentWriteCursor = directBufferAccess.spinWhileEqual(writeSequenceIndex, readSequence,Constants.SPIN_COUNT);
            }
            while (readSequence == currentWriteCursor);
        }
        if (currentWriteCursor == Long.MAX_VALUE)
        {
            throw new IOException("SHM> Remote connection has closed stream");
        }
        long available = currentWriteCursor - readSequence;
        int readIdx = (int) (readSequence & mask);
        // Stops at the buffer end so a copy never wraps; e.g. bufferSize 1024, readIdx 1000, 100
        // available and size 200 gives 24 bytes, and the next call continues from index 0.
        final int bytesToRead = (int) Math.min(bufferSize - readIdx, Math.min(size, available));
        directBufferAccess.get(readIdx, szBuffer, offset, bytesToRead);
        readSequence += bytesToRead;
        // Published after the copy, and ordered after it, so the writer only reuses that space
        // once the bytes have been taken out.
        directBufferAccess.putOrderedLong(readSequenceIndex, readSequence);

        return bytesToRead;
    }
}
