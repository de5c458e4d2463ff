package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * FOR RELIABLE EVENTS ONLY. This class is a holder for an event which has been converted from a Reliable Event to a
 * Multi Event. The holder has an event, the time value is set to now(). The Pointer value is irrelevant
 * 
 * 
 */
public final class fMultiFileReliableEventHolder extends fBaseEventHolder {

    /**
     * TIME is wall-clock milliseconds here, unlike the ticks used by the other holders.
     */
    public fMultiFileReliableEventHolder(fBaseEvent ev) {
        anEvent = ev;
        TIME = fTimer.currentTimeMillis();
    }

    @Override
    public long getKey() {
        // Throws if built with a null event.
        return anEvent.getKey();
    }

    @Override
    public long getPos() {
        // Always -1.
        return -1;
    }
}
