/*
 * Holds a persisted event's key, position and size, which callers set explicitly, plus the tick at
 * which an event was last attached. Attaching an event records the current tick; clearing it
 * resets that time to zero.
 */
package com.zalvavio.foundation.persist.event;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.io.fBaseEvent;

public class fPersistentEventHolder extends fBaseEventHolder {

    protected long KEY;
    protected long POS;
    protected int SIZE;
    protected long cacheTime;

    public static final int SIZE_ESTIMATE = 56;

    public void setKey(long key) {
        this.KEY = key;
    }

    @Override
    public long getKey() {
        return KEY;
    }

    @Override
    public long getPos() {
        return this.POS;
    }

    public void setPos(long aPos) {
        this.POS = aPos;
    }

    public int getSize() {
        return SIZE;
    }

    public void setSize(int aSize) {
        this.SIZE = aSize;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    /**
     * cacheTime changes only here or through setCacheTime, so it reflects the last attach unless
     * set directly.
     */
    @Override
    public void setEvent(fBaseEvent aEvent) {
        super.setEvent(aEvent);
        if (aEvent == null) {
            cacheTime = 0;
        } else {
            cacheTime = fTimer.getTicks();
        }
    }
}
