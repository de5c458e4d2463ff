package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.drivers.fNIOManager;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;

import java.nio.ByteBuffer;

/**
 * The fBufferManager is a simple implementation of a buffer pool.
 * An implementation of the <code>fBufferManagement</code> interface.
 *
 */
public class fBufferManager implements fBufferManagement
{
    private Queue                myQueue;
    private int                  myQueueSize;
    private int                  myBufSize;
    private long                 myBufReused    = 0L;
    private long                 myBufCreated   = 0L;



    /**
     * Create a new fBufferManager with default values from fNIOManager
     *
     */
    public fBufferManager()
    {
        this(fNIOManager.getBufferCount(), fNIOManager.getBufferSize());
    }



    /**
     * Create a new buffer manager given the queue size and the size of the queue buffers
     * to create.
     *
     * @param aSize The number of buffers to create.
     * @param aBufferSize The amount of memory each buffer occupies.
     */
    public fBufferManager(int aSize, int aBufferSize)
    {

        // Capacity is twice the pool limit. release() only re-queues while size is below
        // myQueueSize, so this leaves room for setBufferCount growth.
        myQueue           = new Queue(aSize * 2);
        myQueueSize       = aSize;
        myBufSize         = aBufferSize;
        // With reuse disabled the pool starts empty, and allocate() always creates a fresh buffer.
        if( fNIOManager.allowBufferReuse() ){
            for (int i = 0; i < myQueueSize; i++)
            {
                ByteBuffer buf = allocateBuffer(aBufferSize);
                myQueue.put(buf);//This queue should be empty
                myBufCreated++;
            }
        }
    }

    /**
     * Close the buffer manager, release all references.
     *
     */
    public void close()
    {
        // Drains the pool and clears the reference; any later allocate or release on this manager
        // would fail on the null queue.
        while(myQueue.size() != 0)
        {
            myQueue.pop();
        }
        myQueue = null;
    }
    public int getBufferSize(){
        return myBufSize;
    }
    /**
     * Allocate a ByteBuffer from the manager. This will remove a buffer from the
     * pool or return a new ByteBuffer if none are available.
     *
     * @return The ByteBuffer from the pool
     */
    public ByteBuffer allocate()
    {
        ByteBuffer buf = null;
        synchronized( myQueue )
        {
            // Only the pop is synchronized, and pop returns null on empty. The counters below are
            // updated without a lock, so they are approximate under concurrency.
            buf = (ByteBuffer) myQueue.pop();
        }
        if (buf == null)
        {
            buf = allocateBuffer(myBufSize);
            myBufCreated++;
        }
        else
        {
            myBufReused++;
        }
        return buf;
    }

    /**
     * Release a buffer. This is likely to be called by the thread which call did not allocate
     * the buffer.
     *
     * @param aBuf The ByteBuffer to release.
     */
    public void release(ByteBuffer aBuf)
    {
        int size = aBuf.capacity();
        // Buffers of a different capacity are dropped, for example ones allocated before
        // setBufferSize changed the size. This keeps every pooled buffer at myBufSize.
        if (size != myBufSize)
        {
            return;
        }
        // Resets position and limit so the next allocate() gets an empty buffer of full capacity.
        aBuf.clear();
        // The size check happens outside the lock, so concurrent releases may push the pool
        // slightly past myQueueSize.
        if( ( myQueue.size() < myQueueSize ) && fNIOManager.allowBufferReuse() )
        {
            synchronized( myQueue )
            {
                myQueue.put(aBuf);
            }
        }
    }

    /**
     * Get the number of buffers created
     *
     * @return the number of buffers created
     */
    public long buffersCreated()
    {
        return myBufCreated;
    }

    /**
     * Get the number of times a buffer was reused
     *
     * @return the number of times a buffer was reused
     */
    public long buffersReused()
    {
        return myBufReused;
    }

    /**
     * Trigger a configuration update event. This should reset configuration if needed.
     */
    public void setBufferCount(int aCount)
    {
        if (myQueueSize == aCount)
        {
            return;
        }
        myQueueSize = aCount;
        //Create additional buffers on the fly. We don't trim the current buffers here.
        while(myQueueSize > myQueue.size())
        {
            ByteBuffer buf = allocateBuffer(myBufSize);
            myQueue.put(buf);
            myBufCreated++;
        }
    }

    /**
     * Trigger a configuration update event. This should reset configuration if needed.
     * This is an expensive operation since it will empty the queue and start again.
     *
     * @param aSize The new buffer size
     */
    public void setBufferSize(int aSize)
    {
        if (aSize == myBufSize)
        {
            return;
        }
        synchronized( myQueue )
        {
            myBufSize = aSize;

            // Old buffers are discarded because their capacity no longer matches. release() will
            // also reject any that are still in use.
            while(myQueue.size() != 0)
            {
                myQueue.pop();
            }
            // A new queue replaces the one being synchronized on, so threads that locked the old
            // object are not excluded from the new one.
            myQueue = new Queue(myQueueSize * 2);
            if( fNIOManager.allowBufferReuse() ){
                for (int i = 0; i < myQueueSize; i++)
                {
                    ByteBuffer buf = allocateBuffer(myBufSize);
                    buf.clear();
                    myQueue.put(buf);
                    myBufCreated++;
                }
            }
        }
    }

    private ByteBuffer allocateBuffer(int size)
    {
        if(fNIOManager.useDirectByteBuffers())
        {
            return ByteBuffer.allocateDirect(size);
        }
        else
        {
            return ByteBuffer.allocate(size);
        }
    }
}
