package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 *  A base object for holding and byte references to manage storage
 */
public abstract class fBaseEventHolder {

    protected long TIME;
    protected fBaseEvent anEvent;
    
    /**
     * Returns the key for this event
     * @return the key for this event
     */
    public abstract long getKey();
    
    /**
     * Returns the store position for this event
     * @return the store position for this event
     */
    public abstract long getPos();
    
    /**
     * Returns the event for this holder
     * @return the event for this holder
     */
    public fBaseEvent getEvent() {
        return anEvent;
    }

    /**
     * Sets the event for this holder
     * @param anEvent the event for this holder
     */
    public void setEvent(fBaseEvent anEvent) {
        this.anEvent = anEvent;
    }
    
    /**
     * Returns the time for this holder
     * @return the time for this holder
     */
    public long getTime() {
        return TIME;
    }

    public void setTime(long time) {
        TIME = time;
    }
    
    public boolean hasEvent(){
        return anEvent != null;
    }
    
    /**
     * Equality depends only on the key. This method and hashCode are final, so subclasses cannot
     * make them disagree.
     */
    public final boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof fBaseEventHolder))
            return false;
        return (getKey() == ((fBaseEventHolder)o).getKey());
    }
    
    /**
     * The hash is the low 32 bits of the key, so for example keys 1 and 4294967297 both hash to 1.
     */
    public final int hashCode(){
        return (int)getKey();        
    }

}
