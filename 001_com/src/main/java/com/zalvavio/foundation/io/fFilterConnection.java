package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A filter connection is used to wrap an fConnection with a fFilter
 *
 *
 */
public class fFilterConnection implements fBaseConnection {
    /**
     * Wraps another connection and forwards every call to it, except for these: the three write
     * methods drop events the filter rejects, and the selector and time-outs are kept here.
     */
    private fFilter myFilter;
    private fBaseConnection myCon;
    private String mySelector;
    /**
     * Both time-outs start at 300000. They are held only in this wrapper and are never passed to
     * the wrapped connection.
     */
    private long rxTimeOut = 300000;
    private long txTimeOut = 300000;


    /**
     * Creates an fFilterConnection from an fConnection and an fFilter. Events
     * written through this connection are checked against the filter; if the
     * filter does not match, the event is not transmitted.
     *
     * @param aC
     *            The fConnection to wrap
     * @param aFilter
     *            The fFilter to use when sending messages
     * @param selector
     *            The selector expression of the filter
     */
    public fFilterConnection(fBaseConnection aC, fFilter aFilter, String selector) {
        myCon = aC;
        myFilter = aFilter;
        mySelector = selector;
    }

    /**
     * Leaves the wrapped connection null, so readExternal must run before any forwarding method is
     * called.
     */
    public fFilterConnection() {

    }

    @Override
    public void addCloseListener(fCloseListener listener) {
        myCon.addCloseListener(listener);
    }

    @Override
    public void setBufferSize(int size) {
        myCon.setBufferSize(size);
    }

    /**
     * Returns the fConnection that the filter is wrapped around
     *
     * @return The fConnection that the filter is wrapped around
     */
    public fBaseConnection getConnection() {
        return myCon;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getSockInputStream()
     */
    @Override
    public InputStream getSockInputStream() throws fException {
        return myCon.getSockInputStream();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getSockOutputStream()
     */
    @Override
    public OutputStream getSockOutputStream() throws fException {
        return myCon.getSockOutputStream();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getInputStream()
     */
    @Override
    public fEventInputStream getInputStream() {
        return myCon.getInputStream();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getOutputStream()
     */
    @Override
    public fEventOutputStream getOutputStream() {
        return myCon.getOutputStream();
    }

    /* (non-Javadoc)
         * @see com.zalvavio.foundation.io.fBaseConnection#writeDelay(com.zalvavio.foundation.io.fBaseEvent)
         */
    @Override
    public boolean writeDelay(fBaseEvent event) throws IOException {
        return myCon.writeDelay(event);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getSubject()
     */

    @Override
    public fSubject getSubject() {
        return myCon.getSubject();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getID()
     */
    @Override
    public String getID() {
        return myCon.getID();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getLocalID()
     */
    @Override
    public String getLocalID() {
        return myCon.getLocalID();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#setUniqueId(long)
     */
    @Override
    public void setUniqueId(long aId) {
        myCon.setUniqueId(aId);
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getUniqueId()
     */
    @Override
    public long getUniqueId() {
        return myCon.getUniqueId();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#close()
     */

    @Override
    public void close() {
        myCon.close();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getEventTxCount()
     */
    @Override
    public long getEventTxCount() {
        return myCon.getEventTxCount();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getOutputByteCount()
     */
    @Override
    public long getOutputByteCount() {
        return myCon.getOutputByteCount();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getInputByteCount()
     */
    @Override
    public long getInputByteCount() {
        return myCon.getInputByteCount();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getLastOutputByteCount()
     */
    @Override
    public long getLastOutputByteCount() {
        return myCon.getLastOutputByteCount();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getLastInputByteCount()
     */
    @Override
    public long getLastInputByteCount() {
        return myCon.getLastInputByteCount();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getEventRxCount()
     */
    @Override
    public long getEventRxCount() {
        return myCon.getEventRxCount();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getLastTxTime()
     */
    @Override
    public long getLastTxTime() {
        return myCon.getLastTxTime();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getLastRxTime()
     */
    @Override
    public long getLastRxTime() {
        return myCon.getLastRxTime();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getTxTimeOut()
     */
    @Override
    public long getTxTimeOut() {
        return this.txTimeOut;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getRxTimeOut()
     */
    @Override
    public long getRxTimeOut() {
        return this.rxTimeOut;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#setTxTimeOut(long)
     */
    @Override
    public void setTxTimeOut(long rxTimeOut) {
        // Sets the transmit time-out, whatever the parameter is called.
        this.txTimeOut = rxTimeOut;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#setRxTimeOut(long)
     */
    @Override
    public void setRxTimeOut(long rxTimeOut) {
        this.rxTimeOut = rxTimeOut;
    }

    @Override
    public int getLastTxEventId() {
        return myCon.getLastTxEventId();
    }

    @Override
    public int getLastRxEventId() {
        return myCon.getLastRxEventId();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#isAlive()
     */

    @Override
    public boolean isAlive() {
        return myCon.isAlive();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#wouldBlock()
     */
    @Override
    public boolean wouldBlock() {
        return myCon.wouldBlock();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent)
     */
    @Override
    public synchronized boolean write(fBaseEvent event) throws Exception {
        // When the filter rejects the event this returns false without an error, and the wrapped
        // connection never sees the event. Filtered writes through this wrapper run one at a time.
        if (checkEvent(event)) {
            myCon.write(event);
            return true;
        }
        return false;
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent, boolean)
     */
    @Override
    public synchronized boolean write(fBaseEvent event, boolean block) throws Exception {
        if (checkEvent(event)) {
            myCon.write(event, block);
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#write(com.zalvavio.foundation.io.fBaseEvent, boolean, boolean)
     */
    @Override
    public synchronized boolean write(fBaseEvent event, boolean block, boolean aPrefixLength) throws Exception {
        if (checkEvent(event)) {
            myCon.write(event, block, aPrefixLength);
            return true;
        }
        return false;
    }

    /**
     * Returns the size in bytes of the object when written
     *
     * @return The size in bytes of the object when written
     */
    public int getSize() {
        // Derived from the wrapped connection's ID: an ID of 10 characters gives 4 + 10 + 1 = 15.
        return (4 + myCon.getID().length() + 1);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getQueueSize()
     */
    @Override
    public long getQueueSize() {
        return myCon.getQueueSize();
    }


    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#read()
     */
    @Override
    public fBaseEvent read() throws Exception {
        return myCon.read();
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#addReconnectionHandler(com.zalvavio.foundation.io.fReconnectionHandler)
     */
    @Override
    public void addReconnectionHandler(fReconnectionHandler aDisconnectedList) {
        myCon.addReconnectionHandler(aDisconnectedList);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#removeReconnectionHandler(com.zalvavio.foundation.io.fReconnectionHandler)
     */
    @Override
    public void removeReconnectionHandler(fReconnectionHandler aDisconnectedList) {
        myCon.removeReconnectionHandler(aDisconnectedList);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getDisconnectedList(java.lang.Object)
     */
    @Override
    public Object getDisconnectedList(Object aList) {
        return myCon.getDisconnectedList(aList);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#getSelector()
     */
    @Override
    public String getSelector() {
        // Returns the selector held by this wrapper, not the wrapped connection's.
        return mySelector;
    }

    /**
     * Returns a string representation of this object
     *
     * @return A string representation of this object
     */
    public String toString() {
        return myCon.toString();
    }

    /**
     * Read this object from the given data input
     *
     * @param in
     *            The input to read from
     *
     * @throws IOException
     *             Thrown when the source stream raises an IO error
     */
    public void readExternal(fEventInputStream in) throws java.io.IOException {
        // Always rebuilds the wrapped connection as a plain fConnection, whatever type was
        // written. Fields are read in the order writeExternal writes them: the connection, then
        // the selector.
        myCon = new fConnection();
        myCon.readExternal(in);
        // The filter itself is not read back. On a new instance it stays null, so every event
        // passes until setFilter is called.
        mySelector = in.readString();
    }

    /**
     * Write this object to the given data output
     *
     * @param out
     *            The output to write to
     *
     * @throws IOException
     *             Thrown when the destination stream raises an IO error
     */
    public void writeExternal(fEventOutputStream out) throws java.io.IOException {
        myCon.writeExternal(out);
        out.writeString(mySelector);
    }

    /**
     * Changes the filter and the selector expression used
     *
     * @param aFil
     *            The filter to use
     * @param aSelector
     *            The selector expression to use
     */
    public void setFilter(fFilter aFil, String aSelector) {
        // The filter and selector are replaced together, but nothing checks that the selector
        // matches the filter.
        myFilter = aFil;
        mySelector = aSelector;
    }

    /**
     * Checks an event against the filter - if a match returns true if no filter
     * is set or its not filtered returns true
     *
     * @param event
     *            The event to check
     *
     * @return True or False depending on if the event matches the filter or not
     */
    public boolean checkEvent(fBaseEvent event) {
        // With no filter every event passes, and events that report themselves as not filterable
        // always pass. The event is only dereferenced when a filter is set.
        if ((myFilter == null) || (!event.isFilterableEvent())) {
            return true;
        }
        return myFilter.isMatch(event);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com.zalvavio.foundation.io.fConnectionQueueListener)
     */
    @Override
    public void addConnectionQueueListener(fConnectionQueueListener aL) {
        myCon.addConnectionQueueListener(aL);
    }

    /* (non-Javadoc)
     * @see com.zalvavio.foundation.io.fBaseConnection#addConnectionQueueListener(com.zalvavio.foundation.io.fConnectionQueueListener, boolean, boolean, boolean, boolean, boolean)
     */
    @Override
    public void addConnectionQueueListener(fConnectionQueueListener aL, boolean aCheckInbound, boolean aCheckOutbound, boolean aStopping, boolean aOverflow, boolean aClosing) {

        myCon.addConnectionQueueListener(aL, aCheckInbound, aCheckOutbound, aStopping, aOverflow, aClosing);
    }

    /**
     * Returns the filter object the wrapper is using for this session
     *
     * @return The filter object the wrapper is using for this session
     */
    public fFilter getFilter() {
        return myFilter;
    }

}
