package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Observable;
import java.util.Vector;

/**
 * The nChannelStatus Object keeps statistics about a channel and pass the statistics information as
 * a single status object.
 */
public class nChannelStatus extends Observable implements fExternalable {
    protected final Vector<String> myJoins = new Vector<String>();
    
    /**
     * Each constant is an index into myLongData and a position in the serialized long array. New
     * fields must be appended, and the array must grow to the last index plus one, currently 13.
     */
    public final static byte sId         = 0;
    public final static byte sCurCon     = 1;
    public final static byte sTotCon     = 2;
    public final static byte sEvtPub     = 3;
    public final static byte sNoEvt      = 4;
    public final static byte sUsedSpace  = 5;
    public final static byte sEvtCon     = 6;
    public final static byte sLastEID    = 7;
    public final static byte sACLChange  = 8;
    public final static byte sPrcent     = 9;
    public final static byte sRatio      = 10;
    public final static byte sFanout     = 11;
    public static final byte sMemUsage = 12;
    /**
     * Sized sMemUsage + 1. readExternal accepts streams with more or fewer longs than this.
     */
    public long[]             myLongData = new long[13];
    /**
     * Starts true, so the first setChanged(false) notifies observers.
     */
    private boolean hasChanged = true;

    public nChannelStatus() {}

    /**
     * Creates a new nChannelStatus Object from the supplied nChannelAttributes object
     * 
     * @param xCA
     *            which contains the attributes for this channel
     */
    public nChannelStatus(nChannelAttributes xCA) {
        // Only the id is set here; every other counter starts at zero.
        myLongData[sId] = xCA.getUniqueId();
    }

    /**
     * Returns the # of ACL updates to occur on this channel.
     * 
     * @return the number of ACL modifications to occur on this channel
     */
    public int getACLUpdateCount() {
        return (int)myLongData[sACLChange];
    }

    /**
     * Returns the percentage of storage still left available.
     * 
     * @return the percentage of storage still left available.
     */
    public int getPercentageFreeInStore() {
        return (int)myLongData[sPrcent];
    }

    /**
     * Returns the number of Current Incoming Connections.
     * 
     * @return the number of Current Incoming Connections.
     */

    public long getCurrentNoOfConnections() {
        return myLongData[sCurCon];
    }

    /**
     * Returns the number of Total Number of Incoming Connections.
     * 
     * @return the number of Total Number of Incoming Connections.
     */
    public long getTotalNoOfConnections() {
        return myLongData[sTotCon];
    }

    /**
     * The Unique ID for the channel
     * 
     * @return xID
     */
    public long getUniqueId() {
        return myLongData[sId];
    }

    /**
     * Returns the total number of events published to date.
     * 
     * @return the total number of events published to date.
     */
    public long getTotalPublished() {
        return myLongData[sEvtPub];
    }

    /**
     * Returns the amount (in bytes) of used storage.
     * 
     * @return the amount (in bytes) of used storage.
     */
    public long getUsedSpace() {
        return myLongData[sUsedSpace];
    }

    /**
     * Returns the total number of events consumed to date.
     * 
     * @return the total number of events consumed to date.
     */
    public long getTotalConsumed() {
        return myLongData[sEvtCon];
    }

    /**
     * Returns the last event ID.
     * 
     * @return the last event ID.
     */
    public long getLastEID() {
        return myLongData[sLastEID];
    }

    /**
     * Returns the number of events currently in storage.
     * 
     * @return the number of events currently in storage.
     */
    public long getCurrentNumberOfEvents() {
        return myLongData[sNoEvt];
    }

    /**
     * Return the percentage cache hit ratio.
     * 
     * @return the percentage cache hit ratio.
     */
    public float getCacheHitRatio() {
        // The ratio is held as raw float bits in a long slot, for example 1.0f is stored as
        // 1065353216.
        return Float.intBitsToFloat((int)myLongData[sRatio]);
    }

    /**
     * Returns the joins of this channel.
     * 
     * @return the joins of this channel.
     */
    public Vector<String> getJoins() { 
        return myJoins;
    }

    /**
     * Returns the amount of memory used, in bytes
     * 
     * @return amount of memory used, in bytes
     */
    public long getMemoryUsage() {
      return myLongData[sMemUsage];
    }

    /**
     * adds the supplied value to the events consumed member.
     * 
     * @param value
     *            the number of events consumed.
     */
    public synchronized void updateEventsConsumed(long value) {
        // Synchronized, unlike the other counters, so concurrent consumers do not lose additions.
        myLongData[sEvtCon] += value;
        setChanged(true);
    }

    /**
     * increments the internal ACL update count.
     */
    public void updateAclCount() {
        myLongData[sACLChange] ++;
        setChanged(true);
    }

    /**
     * increments the connection count by one.
     */
    public void incrementConnectionCount() {
        myLongData[sCurCon] ++;
        setChanged(true);
    }

    /**
     * decrements the connection count by one.
     */
    public void decrementConnectionCount() {
        // There is no floor, so the count can go below zero.
        myLongData[sCurCon] --;
        setChanged(true);
    }

    /**
     * increments the publish count by one.
     */
    public void incrementPublishCount() {
        myLongData[sEvtPub] ++;
        setChanged(true);
    }

    /**
     * increments the subscribe count by one.
     */
    public void incrementSubscribedCount() {
        myLongData[sEvtCon] ++;
        setChanged(true);
    }

    /**
     * sets the last event ID.
     * 
     * @param xValue
     *            to set the value to
     */
    public void setLastEid(long xValue) {
        // Setters of this kind flag a change only when the value differs, which avoids needless
        // observer notifications.
        if (myLongData[sLastEID] != xValue) {
            myLongData[sLastEID] = xValue;
            setChanged(true);
        }
    }

    /**
     * sets the unique ID for the channel.
     * 
     * @param xValue
     *            to set the value to
     */
    public void setUniqueID(long xValue) {
        // Neither this nor setTotalNoOfConnections flags a change.
        myLongData[sId] = xValue;
    }

    /**
     * Set the total number of connections
     * 
     * @param xValue
     */
    public void setTotalNoOfConnections(long xValue) {
        myLongData[sTotCon] = xValue;
    }

    /**
     * Set the current number of connections
     * 
     * @param xValue
     */
    public void setCurrentQueueRequests(long xValue) {
        // Writes the same sCurCon slot used by the connection counters.
        if (myLongData[sCurCon] != xValue) {
            myLongData[sCurCon] = xValue;
            setChanged(true);
        }
    }

    /**
     * Set the used space.
     * 
     * @param xValue
     *            to set the value to
     */
    public void setUsedSpace(long xValue) {
        if (myLongData[sUsedSpace] != xValue) {
            myLongData[sUsedSpace] = xValue;
            setChanged(true);
        }
    }

    /**
     * set the cache hit ratio.
     * 
     * @param xValue
     *            to set the value to
     */
    public void setCacheHit(float xValue) {
        // The comparison is on bit patterns, so repeated NaN counts as unchanged while 0.0 and
        // -0.0 count as different.
        if (myLongData[sRatio] != Float.floatToIntBits(xValue)) {
            myLongData[sRatio] = Float.floatToIntBits(xValue);
            setChanged(true);
        }
    }

    /**
     * set the free space
     * 
     * @param xValue
     *            to set the value to
     */
    public void setFree(long xValue) {
        if (myLongData[sPrcent] != xValue) {
            myLongData[sPrcent] = xValue;
            setChanged(true);
        }
    }

    /**
     * Set the number of events.
     * 
     * @param xValue
     *            to set the value to
     */
    public void setNumberOfEvents(long xValue) {
        if (myLongData[sNoEvt] != xValue) {
            myLongData[sNoEvt] = xValue;
            setChanged(true);
        }
    }

    /**
     * Set the fanout latency.
     * @param xValue
     *            to set the value to
     */
    public void setFanoutLatency(long xValue) {
        if (myLongData[sFanout] != xValue) {
            myLongData[sFanout] = xValue;
            setChanged(true);
        }
    }

    /**
     * Set the memmory used.
     * @param value
     *            to set the value to
     */
    public void setMemoryUsage(long value) {
      if (myLongData[sMemUsage] != value) {
        myLongData[sMemUsage] = value;
        setChanged(true);
      }
    }

    /**
     * Returns the fanout latency.
     * 
     * @return the fanout latency.
     */
    public long getFanoutLatency() {
        return myLongData[sFanout];
    }
    
    /**
     * read the object state from a stream.
     * 
     * @param xIn
     * 
     * @throws IOException
     */
    public void readExternal(fEventInputStream xIn) throws IOException {
        // Older writers may send fewer longs and newer ones more. The extra values are read and
        // dropped so the join list that follows stays aligned.
        byte numLongs = xIn.readByte();
        int actualReadCt;
        if (numLongs > myLongData.length) {
            actualReadCt = myLongData.length;
            for (int i=0;i<actualReadCt;i++) {
                myLongData[i] = xIn.readLong();
            }
            // skip over the extra fields this version does not know
            for (int i=actualReadCt;i<numLongs;i++) { xIn.readLong(); }
        } else {
            actualReadCt = numLongs;
            for (int i=0;i<actualReadCt;i++) {
                myLongData[i] = xIn.readLong();
            }
            // the remaining fields will be zero-filled which is good.
        }
        // Joins are appended to any already held; the list is not cleared first.
        int joins = xIn.readInt();
        for (int i = 0; i < joins; i++) {
            myJoins.addElement(xIn.readString());
        }
    }

    /**
     * save the object state to a stream.
     * 
     * @param xOut
     * 
     * @throws IOException
     */
    public void writeExternal(fEventOutputStream xOut) throws IOException {
        // The length is written as a byte, so the array must stay under 128 entries.
        xOut.writeByte((byte)myLongData.length);
        for (long o : myLongData) {
            xOut.writeLong(o);
        }
        xOut.writeInt(myJoins.size());
        for (int i = 0; i < myJoins.size(); i++) {
            xOut.writeString(myJoins.elementAt(i));
        }
    }

    /**
     * Always 1, regardless of the number of joins.
     */
    public int getSize() {
        return 1;
    }

    /**
     * returns an empty string for this object
     * 
     * @return an empty string
     */
    public String toString() {
        return "";
    }
    
    /**
     * returns the hasChanged
     * @return hasChanged
     */
    public boolean hasChanged () {
        return hasChanged;
    }
    
    /** 
    * set the hasChanged flag
    * @param newhasChanged
    */
    public void setChanged(boolean newhasChanged) {
        // Observers are notified only when a pending change is cleared. For example,
        // setChanged(true) then setChanged(false) notifies once, and a second false does not
        // notify again.
        if (hasChanged && !newhasChanged)
        {
            super.setChanged();
            super.notifyObservers();
        }
        hasChanged = newhasChanged;
    }
}
