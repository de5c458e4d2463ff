/*
 * Connects two in-process endpoints. Each event written on one end is cloned, passed through
 * processLoopback, and queued for the other end to read. The second constructor builds the peer by
 * swapping the first end's queues, so one end's tx queue is the other's rx queue, and it links the
 * myRxConnection field on both ends. With only the first constructor run, myRxConnection stays
 * null, so the write, read, isAlive and popFromQueue methods need the peer to be built first.
 * Writers either queue the event and signal the peer's read handler, or hand it straight to that
 * handler when queueing is off. Readers block on the rx queue, and reconnection handlers
 * registered on the peer run when reads happen.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fCircularQueue;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fQueueFullException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Loop Connection
 * 
 * 
 */
public class fLoopConnection extends fConnection
{

    /**
     * Package-visible so that the peer constructor can take this queue as its tx queue; the
     * capacity is 8192 events.
     */
    final fCircularQueue<fBaseEvent> rxQueue;

    private final fCircularQueue<fBaseEvent> txQueue;
    private fLoopConnectionAsyncReadHandler myReadHandler;
    private final fSubject mySubject;
    /**
     * The other end of the loop; the second constructor sets it on both ends.
     */
    private fLoopConnection myRxConnection;
    private boolean myEnableQueueing=true;

    /**
     * Constructor
     * 
     * @param mySubject
     *            the subject
     * @param myDriver
     *            the driver
     * @param aFactory
     *            the class factory
     */
    public fLoopConnection(fSubject mySubject, fDriver myDriver, fBaseEventFactory aFactory)
    {
        isAlive = true;
        this.mySubject = mySubject;
        txQueue = new fCircularQueue<fBaseEvent>(8192);
        rxQueue = new fCircularQueue<fBaseEvent>(8192);
        this.myDriver = myDriver;
        myFactory = aFactory;
        id = myDriver.getConnectionDetails().toString();
    }

    /**
     * Constructor
     *
     * @param mySubject
     * @param myRxConnection
     * @param myDriver
     * @param aFactory
     */
    public fLoopConnection(fSubject mySubject, fLoopConnection myRxConnection, fDriver myDriver, fBaseEventFactory aFactory)
    {
        this.myDriver = myDriver;
        isAlive = true;
        this.mySubject = mySubject;
        // The queues are crossed, so events this end puts on txQueue are the ones the peer gets
        // from its rxQueue, and the reverse.
        txQueue = myRxConnection.rxQueue;
        rxQueue = myRxConnection.txQueue;
        myFactory = aFactory;
        this.myRxConnection = myRxConnection;
        // Back-link, so the first end can reach its peer's isAlive, read handler and reconnection
        // list.
        this.myRxConnection.myRxConnection = this;
        id = myDriver.getConnectionDetails().toString();
    }

    @Override
    public void registerHandler(fConnectionHandler myHandler)
    {
        this.myHandler = myHandler;
        // The peer's write paths test this field for null to choose between calling dataReady and
        // plain notifyAll.
        myReadHandler = new fLoopConnectionAsyncReadHandler(this);

    }

    @Override
    public fDriver getDriver()
    {
        return myDriver;
    }
    /**
     * Enables or disables queueing; when disabled, events are handed
     * directly to the peer's read handler.
     * @param aBoolean 
     */
    public void setEnableQueueing(boolean aBoolean)
    {
    	myEnableQueueing=aBoolean;
    }

	@Override
	public void addCloseListener(fCloseListener aListener)
	{
	}
	
    @Override
    public long getQueueSize() {
        return txQueue.size();
    }
    @Override
    public void setBufferSize(int aSize)
    {
    }
    public fConnectionDetails getConnectionDetails()
    {
        return myDriver.getConnectionDetails();
    }
    /**
     * Return the subject
     * 
     * @return the subject
     */
    public fSubject getSubject()
    {
        return mySubject;
    }

    @Override
    public void close()
    {
    	try
    	{
	        // Clearing isAlive before closing the peer ends the recursion: the peer's close calls
	        // back here, and this end returns at once.
	        if (!isAlive)
	            return;
	        isAlive = false;
	        if(myCloseListener != null)
	        	myCloseListener.closed();
	        if(myHandler != null)
	        	myHandler.closeHandler();
	        if(myRxConnection != null)
	        	myRxConnection.close();
    	}
    	catch (Throwable aT)
    	{
		}
    }

    /**
     * Register an interest in reconnect events
     * 
     * @param h
     *            the handler
     */
    public void addReconnectionHandler(fReconnectionHandler h)
    {
        synchronized (disconnectedList)
        {
            disconnectedList.add(h);
        }
    }

    protected fBaseEvent popFromQueue()
    {
        fBaseEvent retVal;
        boolean fireReconnect = false;
        synchronized (rxQueue)
        {
            retVal = rxQueue.get();
            // The size is checked after the get, so draining below 10 events runs the peer's
            // reconnection handlers outside the queue lock.
            if (rxQueue.size() < 10)
            {
                fireReconnect = true;
            }

        }
        if (fireReconnect)
        {
            myRxConnection.fireReconnectList();
        }
        return retVal;
    }

    @Override
    public boolean isAlive()
    {
        // Both ends must be open, so closing either end makes both report dead.
        return isAlive && myRxConnection.isAlive;
    }

    public boolean write(fBaseEvent aEvent) throws IOException
    {
        myEventTxCount++;
        myLastTxTime=fTimer.currentTimeMillis();
        if (!myRxConnection.isAlive)
        {
            throw new IOException("Loop connection has been closed");
        }
        if (isAlive)
        {
        	// With queueing off, the event goes to the peer handler as it is, without the clone
        	// made by checkEvent.
        	if(myEnableQueueing == false)
        	{
        		myRxConnection.myReadHandler.process(aEvent);
        	}
        	else
        	{
	            synchronized (txQueue)
	            {
	                txQueue.put(checkEvent(aEvent));
	                // With no read handler, a reader blocked in read() is waiting on this same
	                // object as the peer's rxQueue, so notifyAll wakes it.
	                if (myRxConnection.myReadHandler != null)
	                {
	                    myRxConnection.myReadHandler.dataReady();
	                }
	                else
	                    txQueue.notifyAll();
	            }
        	}
            return true;
        }
        throw new IOException("Connection closed");
    }

    /**
     * The reader gets a separate copy, so later changes by the writer do not reach it; if cloning
     * or processLoopback throws, the original event is returned instead.
     */
    private fBaseEvent checkEvent(fBaseEvent aOriginal)
    {
        try
        {
        	fBaseEvent aC = aOriginal.getClone();
            aC.processLoopback();
            return aC;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        return aOriginal;
    }

    public long getLastOutputByteCount()
    {
        return 0;
    }
    public long getLastInputByteCount()
    {
        return 0;
    }

    public long getOutputByteCount()
    {
        return 0;
    }
    public long getInputByteCount()
    {
        return 0;
    }

	@Override
	public boolean wouldBlock() {
		// The threshold of 100 queued events is far below the 8192 capacity, so it is used as a
		// soft backpressure limit.
		return txQueue.size() > 100;
	}

	@Override
	public InputStream getSockInputStream() throws fException {
		return null;
	}

	@Override
	public OutputStream getSockOutputStream() throws fException {
		return null;
	}

	@Override
	public String getSelector() {
		return null;
	}

	@Override
	public boolean write(fBaseEvent aEvent, boolean enableWorkerThread,
			boolean immediate) throws IOException, fQueueFullException {
		return write(aEvent,enableWorkerThread);
	}

	@Override
	public boolean write(fBaseEvent aEvent, boolean enableWorkerThread)
			throws IOException, fQueueFullException {
        myEventTxCount++;
        myLastTxTime=fTimer.currentTimeMillis();
        if (!myRxConnection.isAlive)
        {
            throw new IOException("Loop connection has been closed");
        }
        if (!isAlive)
        	throw new IOException("Connection closed");
        else
        {
        	// Direct delivery happens only when the peer has a read handler and queueing is
        	// disabled; in every other case the event is queued.
        	if(myRxConnection.myReadHandler == null || myEnableQueueing == true)
        	{
	            synchronized (txQueue)
	            {
	                // Without a worker thread, the full check runs before the event is queued, so
	                // a caller that gets fQueueFullException knows its event was not queued.
	                if(wouldBlock() && enableWorkerThread == false)
	                {
	                	throw new fQueueFullException("Full Queue");
	                }
	                txQueue.put(checkEvent(aEvent));
	                if (myRxConnection.myReadHandler != null)
	                {
	                    myRxConnection.myReadHandler.dataReady();
	                }
	                // With a worker thread, the event is queued first and then the caller is held
	                // back. For example, at 101 queued events it waits in 1 ms slices, releasing
	                // the lock, until the reader brings the size down to 100 or this end closes.
	                if(wouldBlock() && enableWorkerThread)
	                {
	                		while(wouldBlock() == true && isAlive)
	                		{
	                			try {
									txQueue.wait(1);
								} catch (Exception e) {
								}
	                		}
	                }
	                txQueue.notifyAll();
	            }
        	}
        	else
        	{
        		myRxConnection.myReadHandler.process(checkEvent(aEvent));
        	}
            return true;
        }
	}

	@Override
	public fBaseEvent read() throws IOException {
		myEventRxCount++;
		myLastRxTime=fTimer.currentTimeMillis(); 
        if (!myRxConnection.isAlive)
        {
            throw new IOException("Loop connection has been closed");
        }
        // Pending reconnection handlers on the peer run before this read blocks.
        if (myRxConnection.disconnectedList.size() != 0)
        {
            myRxConnection.fireReconnectList();
        }
        synchronized (rxQueue)
        {
            while (rxQueue.size() == 0)
            {
                try
                {
                    // The timed wait makes the loop recheck the peer every 100 ms, so a peer that
                    // closes without notifying still ends the wait with an IOException.
                    rxQueue.wait(100);
                }
                catch (InterruptedException ie)
                {
                }
                if (!myRxConnection.isAlive)
                {
                    throw new IOException("Loop connection has been closed");
                }

            }
            return rxQueue.get();
        }
	}
    /**
     * Each handler is removed under the lock but run outside it, so a handler can register itself
     * again; any exception is logged and the loop goes on to the next handler.
     */
    private void fireReconnectList()
    {
        while (disconnectedList.size() != 0)
        {
            fReconnectionHandler h = null;
            synchronized (disconnectedList)
            {
                h = disconnectedList.remove(0);
            }
            try
            {
                if (h != null)
                    h.reconnect(this);
            }
            catch (Exception e)
            {
                fConstants.logger.error(e);
            }
        }
    }

	@Override
	public void readExternal(fEventInputStream aIn) throws IOException {
	}

	@Override
	public void writeExternal(fEventOutputStream aIn) throws IOException {
	}
}
