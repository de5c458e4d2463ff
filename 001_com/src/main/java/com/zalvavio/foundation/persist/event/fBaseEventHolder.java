package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Base class for Persistent event holder classes
 * 
 */
public abstract class fBaseEventHolder implements SortedObject {

    /**
     * May be null; hasEvent() reports which.
     */
    protected fBaseEvent anEvent;
    protected long TIME;

    public fBaseEventHolder() {}

    /**
     * Get the sequence ID
     * 
     * @return the sequence ID
     */
    public abstract long getKey();

    /**
     * Get the position for this event.
     * 
     * @return the position for this event
     */
    public abstract long getPos();

    /**
     * Get the event held by this class
     * 
     * @return the event held by this class
     */
    public fBaseEvent getEvent() {
        return anEvent;
    }

    /**
     * Set the event for this class to hold
     * 
     * @param aEvent
     */
    public void setEvent(fBaseEvent aEvent) {
        this.anEvent = aEvent;
    }

    /**
     * Get the time value of this holder
     * 
     * @return the time value of this holder
     */
    public long getTime() {
        return TIME;
    }

    /**
     * Set the time value of this holder
     * 
     * @param aTime
     */
    public void setTime(long aTime) {
        this.TIME = aTime;
    }

    /**
     * Does this object hold an event
     * 
     * @return true if this holder hold an event, false otherwise
     */
    public boolean hasEvent() {
        return anEvent != null;
    }

    @Override
    public boolean equals(long key) {
        return (this.getKey() == key);
    }

    @Override
    public boolean lessThan(long key) {
        return (this.getKey() < key);
    }

    /**
     * Equal means compare() returns 0; any object other than a holder or Long is never equal.
     */
    @Override
    public boolean equals(Object obj) {
        long compareValue = 0;
        compareValue = compare(obj);
        return (compareValue == 0 ? true : false);
    }

    @Override
    public boolean lessThan(Object obj) {
        long compareValue = -1;
        compareValue = compare(obj);
        return (compareValue < 0 ? true : false);
    }

    /**
     * Key subtraction can overflow for keys far apart, for example Long.MAX_VALUE minus -1 wraps
     * negative, so lessThan may invert; non-holder non-Long objects always compare as less.
     */
    private long compare(Object obj) {
        long compareValue;
        if (obj instanceof fBaseEventHolder) {
            compareValue = this.getKey() - ((fBaseEventHolder) obj).getKey();
        } else if (obj instanceof Long) {
            compareValue = this.getKey() - ((Long) obj).longValue();
        } else {
            compareValue = -1;
        }
        return compareValue;
    }

    /**
     * Truncates the key to its low 32 bits, so keys differing by 2^32 collide.
     */
    @Override
    public int hashCode() {
        return (int) this.getKey();
    }
}
