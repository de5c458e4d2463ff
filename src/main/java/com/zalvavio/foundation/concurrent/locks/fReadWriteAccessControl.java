/*
 * Coordinates readers and writers with three counters: readers holding access, the write holder,
 * and writers waiting to get in. A reader waits while any write is requested, registers, then
 * waits for any current writer to finish. A writer announces its request, waits for readers to
 * drain, and takes access only when it moves the write counter from 0 to 1 with no reader
 * registered. Each wait busy-spins when sEnableSpin is set, otherwise parks sLockParkTime
 * nanoseconds per pass; nothing is reentrant.
 */
package com.zalvavio.foundation.concurrent.locks;

import com.zalvavio.foundation.concurrent.Sequence;

import java.util.concurrent.locks.LockSupport;

/**
 * A non-reentrant read/write access control.
 */
public final class fReadWriteAccessControl
{
    private final Sequence myReadSequence = new Sequence(0L);
    private final Sequence myWriteSequence = new Sequence(0L);
    private final Sequence myWriteRequestSequence = new Sequence(0L);
    /**
     * Once set, writers stop waiting for readers and for the write counter and return from
     * allocateWriteAccess.
     */
    private boolean closed = false;
    public void close(){closed = true;}

    /**
     * acquire a read lock
     */
    public void allocateReadAccess()
    {
        // Pending writers take priority: a new reader does not register while any write is
        // requested, so a stream of readers cannot keep a writer out.
        while (myWriteRequestSequence.get() != 0L)
        {
            if(!fAccessControlConstants.sEnableSpin)
            {
                LockSupport.parkNanos(fAccessControlConstants.sLockParkTime);
            }
        }

        // Registering before checking the write counter makes this reader visible to a writer's
        // check, so at most one side proceeds.
        myReadSequence.addAndGet(1L);

        while (myWriteSequence.get() != 0L)
        {
            if(!fAccessControlConstants. sEnableSpin)
            {
                LockSupport.parkNanos(fAccessControlConstants.sLockParkTime);
            }
        }
    }

    /**
     * release a read lock
     */
    public void deallocateReadAccess()
    {
        myReadSequence.subAndGet(1L);
    }

    /**
     *
     * @return true if there is a write lock
     */
    public boolean isWriteLocked()
    {
        return myWriteSequence.get() != 0L;
    }
    /**
     * @return true if there is a read lock
     */
    public boolean isReadLocked()
    {
        return myReadSequence.get() != 0L;
    }

    /**
     * Acquire a Write lock.
     */
    public void allocateWriteAccess()
    {
        // Announcing first stops new readers at the first loop of allocateReadAccess, so the
        // reader count can only fall from here.
        myWriteRequestSequence.addAndGet(1L);

        while (myReadSequence.get() != 0L && !closed)
        {
            if(!fAccessControlConstants.sEnableSpin)
            {
                LockSupport.parkNanos(fAccessControlConstants.sLockParkTime);
            }
        }

        boolean holdingLock = false;

        while (!holdingLock && !closed)
        {
            // Only the thread that moves the counter from 0 to 1 wins; e.g. two writers add
            // together, one sees 1 and the other sees 2 and subtracts back to 1.
            if (myWriteSequence.addAndGet(1L) != 1L)
            {
                myWriteSequence.subAndGet(1L);

                if(!fAccessControlConstants.sEnableSpin)
                {
                    LockSupport.parkNanos(fAccessControlConstants.sLockParkTime);
                }
            }
            else
            {
                // A reader may have registered after the drain wait, so the claim is undone and
                // the writer waits for readers again.
                if (myReadSequence.get() == 0L)
                {
                    holdingLock = true;
                }
                else
                {
                    myWriteSequence.subAndGet(1L);

                    while (myReadSequence.get() != 0L && !closed)
                    {
                        if(!fAccessControlConstants.sEnableSpin)
                        {
                            LockSupport.parkNanos(fAccessControlConstants.sLockParkTime);
                        }
                    }
                }
            }
        }

        // Withdrawn once the write is held, letting new readers register and then wait on the
        // write counter.
        myWriteRequestSequence.subAndGet(1L);
    }

    /**
     * Release the Write lock
     */
    public void deallocateWriteAccess()
    {
        myWriteSequence.subAndGet(1L);
    }
}
