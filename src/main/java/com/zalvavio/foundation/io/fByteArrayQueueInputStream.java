package com.zalvavio.foundation.io;

import com.zalvavio.foundation.memory.fMemoryManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * Class is a way to use a List&lt;byte[]&gt; in a way that users can treat is
 * as a stream. The list is not circular so won't re-use the byte[] in any
 * capacity. It basically just provides a Iterator over the list. When a
 * byte[] is exhausted by a bulk read or skip it is released to the memory
 * manager. There is methods to add a byte[] to the queue and also close
 * the queue. Both the addition and consumption of byte[]s are
 * synchronized.
 *
 * Remove on close - remove all from list.
 */
public class fByteArrayQueueInputStream extends InputStream
{
    static final String STREAM_CLOSED_ERROR = "Input Stream has been closed";

    private final LinkedList<byte[]> myInputQueue = new LinkedList<>();
    /**
     * The limit is static, so one call to setMaxSizeBytes changes the back-pressure threshold for
     * every instance, including producers already blocked in push.
     */
    private static long inputQueueLimit = Long.MAX_VALUE;

    /**
     * Counts bytes of queued arrays only; the working buffer is subtracted when it is taken, so
     * this never includes bytes already being read.
     */
    private long inputQueueSizeBytes;
    private byte[] myWorkingBuffer = null;
    private int pos = 0;
    private volatile boolean isClosed = false;

    static final int BLOCK_WAIT = 100;
    
    /**
     * Get the current size of the queue.
     *
     * @return the input queue size.
     */
    public synchronized int getQueueSize()
    {
        return myInputQueue.size();
    }

    /**
     * Closes the InputStream.
     */
    @Override
    public synchronized void close() throws IOException
    {
        super.close();

        isClosed = true;
        // Queued arrays are dropped here without being released to the memory manager; only arrays
        // consumed through consumeBuffer are released.
        myInputQueue.clear();
        inputQueueSizeBytes = 0;
        // Wakes one waiter so it can see isClosed; others still wake within BLOCK_WAIT because
        // every wait is timed.
        notify();
    }

    /**
     * Overrides the supper class read() method. This method always return
     * one byte off the next available byte[] in the input queue, blocking
     * until one is available.
     *
     * @return the byte that is read.
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public synchronized int read() throws IOException
    {
        setupBuffer();

        // setupBuffer guarantees a non-null working buffer with pos below its length, so this
        // index is in range.
        byte rtn = myWorkingBuffer[pos++];

        // A buffer emptied by single-byte reads is dropped without release to the memory manager,
        // unlike the bulk read and skip path.
        if (myWorkingBuffer.length == pos)
        {
            myWorkingBuffer = null;
            pos = 0;
        }
        return rtn & 0xFF;
    }

    /**
     * Reads some bytes from the input queue.
     * 
     * @param buffer the buffer into which the data is read.
     * @return the total number of bytes read into the buffer.
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public int read(byte[] buffer) throws IOException
    {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Reads some bytes from the current working buffer of the input queue.
     * Called within a synchronized block.
     *
     * @param buff the buffer to read bytes into.
     * @param off  the offset indicating where to start writing data into the buffer.
     * @param len  how many bytes are being read
     * @return the total number of bytes read into the buffer.
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public synchronized int read(byte[] buff, int off, int len) throws IOException
    {
        // Blocks before argument checks, so a null or bad buffer is reported only once data has
        // arrived or the stream is closed.
        setupBuffer();

        if (buff == null)
        {
            throw new NullPointerException();
        }

        if (off < 0 || off > buff.length
                || len < 0 || off + len > buff.length || off + len < 0)
        {
            throw new IndexOutOfBoundsException();
        }

        // Reads from the current array only and never spans arrays, so the result can be shorter
        // than len even with more data queued. A len of 0 returns 0.
        int toRead = Math.min(len, (myWorkingBuffer.length - pos));

        System.arraycopy(myWorkingBuffer, pos, buff, off, toRead);

        consumeBuffer(toRead);

        return toRead;
    }

    /**
     * Skips some bytes from the input queue. Called within a synchronized
     * block.
     *
     * @param numBytesToSkip the data to be skipped.
     * @return the total number of bytes skipped which may be less than the number of bytes to be skipped;
     *         the skip will stop if the queue runs out of buffers.
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public synchronized long skip(long numBytesToSkip) throws IOException
    {
        setupBuffer();

        // setupBuffer has already run, so even a zero or negative skip blocks until data arrives.
        if (numBytesToSkip <= 0)
        {
            return 0;
        }
        long num = numBytesToSkip;
        // Unlike read, skip crosses array boundaries, but stops without blocking once the queue is
        // empty. Example: arrays of 3 and 4 bytes queued, skip(10) returns 7.
        do
        {
            long toSkip = Math.min(num, (myWorkingBuffer.length - pos));
            consumeBuffer(toSkip);
            num -= toSkip;
        } while ((num > 0) && switchToNextBuffer());
        return numBytesToSkip - num;
    }

    /**
     * Returns how many bytes can be read from the working buffer, or the number
     * of queued buffers if there is no working buffer left.
     *
     * @return the number of bytes that can be read.
     * @throws java.io.IOException if the stream has been closed
     */
    @Override
    public synchronized int available() throws IOException
    {
        checkClosed();

        if ((myWorkingBuffer != null) && (myWorkingBuffer.length > pos))
        {
            return myWorkingBuffer.length - pos;
        }
        // Returns a count of queued arrays, not bytes, when the working buffer is empty; callers
        // get a non-zero hint, not an exact byte total.
        return myInputQueue.size();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }

    @Override
    public void mark(int readlimit)
    {
    }

    @Override
    public synchronized void reset()
    {
    }

    /**
     * Adds events to the input queue.
     * This will block if the buffer amount is above the limit.
     *
     * @param buffer the buffer to add.
     */
    public synchronized void push(byte[] buffer)
    {
        // This could block if the consumer isn't consumer fast enough. There is no mechanism of managing the input
        // queue limit. Could pause any supplying threads
        while (inputQueueSizeBytes >= inputQueueLimit)
        {
            try
            {
                wait(BLOCK_WAIT);
            }
            catch (InterruptedException e)
            {
                // Ignore
            }
        }

        // A single array larger than the remaining room is still accepted, so the byte total can
        // exceed the limit by up to one array.
        inputQueueSizeBytes += buffer.length;
        myInputQueue.add(buffer);
        notify();
    }

    /**
     * Method to assign new valid byte[] to the working buffer. Throws an IOException
     * if the stream has been closed. Else when there
     * is no currently active working buffer and none in the input queue then
     * the method will block. If the stream is closed after this method is called it will
     * throw an error as soon as it wakes up.
     * @throws IOException
     */
    private synchronized void setupBuffer() throws IOException
    {
        checkClosed();

        if (myWorkingBuffer == null)
        {
            // Polls with a timed wait and rechecks isClosed each round, so close is noticed within
            // about BLOCK_WAIT ms.
            while (myInputQueue.size() == 0)
            {
                checkClosed();
                try
                {
                    wait(BLOCK_WAIT);
                }
                catch (InterruptedException e)
                {
                    //Ignore
                }
            }
            switchToNextBuffer();
        }
    }

    /**
     * Attempts to get a new buffer from the queue. If there are no more left
     * in the queue then the working buffer will be set to null.
     * If one is taken it will also check to see if the stream was previously
     * full and wake a waiting producer.
     */
    private boolean switchToNextBuffer()
    {
        boolean rtn = false;
        if (myInputQueue.size() != 0)
        {
            // Notes the over-limit state before removal so a blocked producer is woken only on the
            // transition back under the limit.
            boolean waitingInput = inputQueueSizeBytes >= inputQueueLimit;

            myWorkingBuffer = myInputQueue.removeFirst();
            pos = 0;
            inputQueueSizeBytes -= myWorkingBuffer.length;
            if (waitingInput && inputQueueSizeBytes < inputQueueLimit)
            {
                notify();
            }
            rtn = true;
        }
        else
        {
            myWorkingBuffer = null;
            pos = 0;
        }
        return rtn;
    }

    /**
     * Updates the position in the working buffer, called within a synchronized block. When the working buffer is
     * consumed the buffer is released and the variable set to null.
     *
     * @param numRead the number to read from the working buffer.
     */
    private void consumeBuffer(long numRead)
    {
        pos += numRead;

        if (myWorkingBuffer.length == pos)
        {
            fMemoryManager.getInstance().release(myWorkingBuffer);
            myWorkingBuffer = null;
            pos = 0;
        }
    }

    /**
     * Checks if the stream has been closed, throwing an IOException if it
     * has been.
     *
     * @throws java.io.IOException
     */
    private void checkClosed() throws IOException
    {
        if (isClosed)
        {
            throw new IOException(STREAM_CLOSED_ERROR);
        }
    }
    
    /**
     * Returns whether the inputStream has been closed
     * 
     * @return true if closed, otherwise false
     */
    public boolean isClosed()
    {
    	return isClosed;
    }

    /**
     * Static method to set the input queue limit in bytes. This limit is shared
     * over all ByteArrayQueueInputStream instances.
     *
     * @param size the number of bytes
     */
    public static void setMaxSizeBytes(long size)
    {
        inputQueueLimit = size;
    }
}
