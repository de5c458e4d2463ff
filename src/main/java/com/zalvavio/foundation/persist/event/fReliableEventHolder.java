package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * FOR RELIABLE EVENTS ONLY. Holds an event together with its size; the time value is set to the ticks at creation.
 * 
 * 
 */
public class fReliableEventHolder extends fBaseEventHolder {

    protected int mySize;

    /**
     * Fixed per-holder size estimate in bytes.
     */
    public static final int SIZE_ESTIMATE = 32;

    /**
     * Size is captured at construction; ev must be non-null.
     */
    public fReliableEventHolder(fBaseEvent ev) {
        TIME = fTimer.getTicks();
        anEvent = ev;
        mySize = ev.getSize();
    }

    public int getSize() {
        return mySize;
    }

    @Override
    public long getKey() {
        return anEvent.getKey();
    }

    @Override
    public long getPos() {
        return 0;
    }

}
