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
 * This class represents an internal loop connection between two objects within
 * the same address space.
 */
public class fLoopConnection extends fConnection {
    /**
     * Each pair of loop connections shares two queues crosswise: one side's txQueue is the other
     * side's rxQueue. rxQueue is package-visible so the async read handler can lock it.
     */
    final fCircularQueue<fBaseEvent> rxQueue;
    // The contents of the outbound event queue.
    private final fCircularQueue<fBaseEvent> txQueue;
    private fLoopConnectionAsyncReadHandler myReadHandler;
    // The subject object
    private fSubject mySubject;
    // The remote consumer
    private fLoopConnection myRxConnection;
    // Is the queueing of transmitted events enabled.
    private boolean myEnableQueueing = true;

    /**
     * Creates a new fLoopConnection using the given subject and driver.
     *
     * @param aSubject
     *            The subject object.
     * @param aDriver
     *            The driver providing the connection details.
     * @param aFac
     *            The event factory for the loop event.
     */
    public fLoopConnection(fSubject aSubject, fDriver aDriver, fBaseEventFactory aFac) {
        // This side creates both queues but has no peer until the second constructor links one.
        // isAlive, write and read all use the peer, so this side cannot be used before pairing.
        super();
        // Mark the connection as alive.
        isAlive = true;
        mySubject = aSubject;
        // Create and initialize the outbound event queue.
        txQueue = new fCircularQueue<fBaseEvent>(8192);
        rxQueue = new fCircularQueue<fBaseEvent>(8192);
        myDriver = aDriver;
        myFactory = aFac;
        id = aDriver.getConnectionDetails().toString();
    }

    /**
     * Creates a new fLoopConnection paired with an existing fLoopConnection,
     * sharing its queues in the opposite direction.
     *
     * @param aSubject
     *            The subject object.
     * @param aRx
     *            The fLoopConnection of the publisher
     * @param aDriver
     *            The driver providing the connection details.
     * @param aFac
     *            The event factory for the loop event.
     *
     */
    public fLoopConnection(fSubject aSubject, fLoopConnection aRx, fDriver aDriver, fBaseEventFactory aFac) {
        myDriver = aDriver;
        isAlive = true;
        mySubject = aSubject;

        // Set the transmit queue as the other connections receive queue
        txQueue = aRx.rxQueue;
        // The queues are swapped so this side writes into what the first side reads, and reads
        // what the first side writes.
        rxQueue = aRx.txQueue;
        myFactory = aFac;
        myRxConnection = aRx;
        // Links the pair both ways, so closing either side also closes the other.
        myRxConnection.myRxConnection = this;
        id = aDriver.getConnectionDetails().toString();
    }

    /**
     * Registers an asynchronous connection handler.
     *
     * @param aHandler
     *            The asynchonous connection handler.
     */
    public void registerHandler(fConnectionHandler aHandler) {
        myHandler = aHandler;
        // Peers look for this handler when writing: if it is present they signal it with
        // dataReady, or hand events to it directly.
        myReadHandler = new fLoopConnectionAsyncReadHandler(this);
    }

    public fDriver getDriver() {
        return myDriver;
    }

    /**
     * To enable or disable the Queuing of events Disabling will mean events are
     * hand off to a calling thread
     *
     * @param aValue
     */
    public void setEnableQueueing(boolean aValue) {
        myEnableQueueing = aValue;
    }

    @Override
    public long getQueueSize() {
        return txQueue.size();
    }

    /**
     * This method returns the connection detail object.
     *
     * @return The connection detail object.
     */
    public fConnectionDetails getConnectionDetails() {
        return myDriver.getConnectionDetails();
    }

    /**
     * Returns the connected subject object.
     *
     * @return The connected subject object.
     */
    public fSubject getSubject() {
        return mySubject;
    }

    public void addCloseListener(fCloseListener aListener) {

    }

    public void setBufferSize(int size) {

    }

    /**
     * This method will close the connection completely releasing threads and
     * resources used.
     */
    public void close() {
        try {
            // The early return also stops the mutual close between peers from recursing. isAlive
            // is cleared before the peer is closed, so the peer's call back into this method
            // returns at once. Any Throwable from the listener, handler or peer is swallowed.
            if (!isAlive) {
                return;
            }
            //
            // Mark the connection as not being alive.

            isAlive = false;
            // Fire any close listeners
            if (myCloseListener != null) {
                myCloseListener.closed();
            }
            if (myHandler != null) {
                myHandler.closeHandler();
            }
            if (myRxConnection != null)
                myRxConnection.close();

        } catch (Throwable e) {

        }
    }

    public void addReconnectionHandler(fReconnectionHandler aDisconnectedList) {
        synchronized (disconnectedList) {
            disconnectedList.add(aDisconnectedList);
        }
    }

    /**
     * Takes the next event from the receive queue, firing the peer's pending
     * reconnection handlers once the queue has drained below 10 events.
     */
    protected fBaseEvent popFromQueue() {
        // The peer's reconnection handlers are fired only after the lock is released, so they
        // never run while rxQueue is held.
        boolean L_checkConnections = false;
        fBaseEvent L_evt;
        synchronized (rxQueue) {
            L_evt = (fBaseEvent) rxQueue.get();
            if (rxQueue.size() < 10) {
                L_checkConnections = true;
            }
        }
        if (L_checkConnections) {
            myRxConnection.fireReconnectList();
        }
        return L_evt;
    }

    /**
     * Checks if this Connection is alive or not
     *
     * @return true if this connection is alive or false if not
     */
    public boolean isAlive() {
        // Alive only while both sides are alive.
        return isAlive && myRxConnection.isAlive;
    }

    /**
     * Method write write.
     *
     * @param anEvent
     * @throws IOException
     * @see com.zalvavio.foundation.io.fBaseConnection#write(fBaseEvent)
     */
    public boolean write(fBaseEvent anEvent) throws IOException {
        // Increment the transmitted events counter.
        myEventTxCount++;
        myLastTxTime = fTimer.currentTimeMillis();
        // The counter and time are updated even if the write then throws.
        if (!myRxConnection.isAlive) {
            throw new IOException("Loop connection has been closed");
        }

        // Ensure the connection is open.
        if (isAlive) {
            // Add the incoming event to the outbound queue.
            if (!myEnableQueueing) {
                // With queueing off, the event goes straight to the peer's read handler on the
                // calling thread, without the loopback clone. The peer must have registered a
                // handler.
                myRxConnection.myReadHandler.process(anEvent);
            } else {
                synchronized (txQueue) {
                    // Queues a loopback clone rather than the caller's own object.
                    txQueue.put(checkEvent(anEvent));
                    if (myRxConnection.myReadHandler != null) {
                        myRxConnection.myReadHandler.dataReady();
                    } else {
                        // There is no incoming connection handler, so just
                        // notify any one waiting for a read.
                        txQueue.notifyAll();
                    }
                }
            }
            return true;
        } else {
            throw new IOException("Connection closed");
        }
    }

    /**
     * Gives the receiver its own copy with processLoopback applied. If cloning or processing
     * fails, the original event is passed on instead.
     */
    private fBaseEvent checkEvent(fBaseEvent anEvent) {
        try {
            fBaseEvent L_lb = anEvent.getClone();
            L_lb.processLoopback();
            return L_lb;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return anEvent;
    }

    public long getLastOutputByteCount() {
        // No bytes cross a loop connection, so all byte counts are zero.
        return 0;
    }

    public long getLastInputByteCount() {
        return 0;
    }

    public long getOutputByteCount() {
        return 0;
    }

    public long getInputByteCount() {
        return 0;
    }

    /**
     * Returns true if the current thread would block if the write method was
     * called.
     *
     * @return A boolean indicating of the current thread would block.
     *
     * @see com.zalvavio.foundation.io.fConnection#wouldBlock()
     */
    public boolean wouldBlock() {
        // More than 100 events waiting for the peer counts as full.
        return txQueue.size() > 100;
    }

    /**
     * Not used
     */
    public String getSelector() {
        return null;
    }

    public boolean write(fBaseEvent event, boolean block, boolean prefix) throws IOException, fQueueFullException {
        return this.write(event, block);
    }

    public boolean write(fBaseEvent anEvent, boolean block) throws IOException, fQueueFullException {

        // Increment the transmitted events counter.
        myEventTxCount++;
        myLastTxTime = fTimer.currentTimeMillis();
        if (!myRxConnection.isAlive) {
            throw new IOException("Loop connection has been closed");
        }

        // Ensure the connection is open.
        if (isAlive) {
            // Events are handed off directly only when the peer has a read handler and queueing is
            // off. With no peer handler they are queued even if queueing is disabled.
            if (!(myRxConnection.myReadHandler != null && !myEnableQueueing)) {
                synchronized (txQueue) {
                    // Without blocking, the size is checked before the event is queued, so a
                    // caller that gets fQueueFullException knows its event was not queued.
                    if (!block && wouldBlock()) {
                        throw new fQueueFullException("Full Queue");
                    }
                    // Add the incoming event to the outbound queue.
                    txQueue.put(checkEvent(anEvent));
                    if (myRxConnection.myReadHandler != null) {
                        myRxConnection.myReadHandler.dataReady();
                    }
                    if (block && wouldBlock()) {
                        // wait releases txQueue, which is the peer's rxQueue, so the peer can
                        // drain it. Waiting repeats in 1 ms slices until 100 or fewer events
                        // remain or this side closes.
                        while (wouldBlock() && isAlive) {
                            try {
                                txQueue.wait(1L);
                            } catch (Exception E) {
                            }
                        }
                    }
                    // Notify any one waiting for a read.
                    txQueue.notifyAll();
                }
            } else {
                myRxConnection.myReadHandler.process(checkEvent(anEvent));
            }
        } else {
            throw new IOException("Connection closed");
        }
        return true;
    }

    /**
     * This method is used to read an event from the receive queue. This method
     * will block until an event is received.
     *
     * @return The event object read from the receive queue.
     * @throws IOException
     *             If the peer connection has been closed.
     *
     * @see com.zalvavio.foundation.io.fConnection#read()
     */
    public fBaseEvent read() throws IOException {
        fBaseEvent L_event;
        // The counter and time are updated before any event arrives, even if the read then throws.
        myEventRxCount++;
        myLastRxTime = fTimer.currentTimeMillis();
        if (!myRxConnection.isAlive) {
            throw new IOException("Loop connection has been closed");
        }

        // Pending reconnection handlers on the peer run before waiting.
        if (myRxConnection.disconnectedList.size() != 0) {
            myRxConnection.fireReconnectList();
        }

        // Synchronize on the receive queue.
        synchronized (rxQueue) {
            // While the receive queue is empty.
            while (rxQueue.size() == 0) {

                // Attempt to wait for an object.
                try {
                    // Waits in 100 ms slices so that closure of the peer is noticed. Interrupts
                    // are ignored and waiting continues.
                    rxQueue.wait(100);
                }
                // Catch the exception when we are interrupted.
                catch (InterruptedException e) {
                }

                // Quit waiting is the connection is no longer open.
                if (!myRxConnection.isAlive) {
                    throw new IOException("Loop connection has been closed");
                }

            }
            // Take the first event from the receive queue.
            L_event = (fBaseEvent) rxQueue.get();
        }

        return L_event;
    }

    private void fireReconnectList() {
        // Each handler is removed under the lock but called outside it, and receives this
        // connection. A failing handler is logged and the remaining ones still run.
        while (disconnectedList.size() != 0) {
            fReconnectionHandler L_disCon;
            synchronized (disconnectedList) {
                L_disCon = (fReconnectionHandler) disconnectedList.remove(0);
            }
            try {
                if (L_disCon != null) {
                    L_disCon.reconnect(this);
                }
            } catch (Exception e) {
                fConstants.logger.error(e);
            }
        }

    }

    /**
     * This method is used to process the object upon an asynchronous read
     * event.
     *
     * @param anObject
     *            The object that has been read
     */

    public void processObject(Object anObject, long aTiming) {

        return;

    }

    public InputStream getSockInputStream() throws fException {
        return null;
    }

    public OutputStream getSockOutputStream() throws fException {
        return null;
    }

    @Override
    public void readExternal(fEventInputStream in) throws IOException {

    }

    @Override
    public void writeExternal(fEventOutputStream out) throws IOException {

    }

}
