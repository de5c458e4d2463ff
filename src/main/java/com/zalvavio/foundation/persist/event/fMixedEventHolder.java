package com.zalvavio.foundation.persist.event;

/**
 * Holder of one event of a mixed store. A persistent event sits in the store file at its position
 * and may also be cached here; any other event exists only here, with position -1. TTL is the tick
 * at which the event expires, 0 for never; cacheTime is the tick the cached event was last used.
 */
public class fMixedEventHolder extends fBaseEventHolder {

    protected long KEY;
    /**
     * Position 0 counts as persistent. Only a negative position, such as -1, marks an event that
     * exists only in this holder.
     */
    protected long POS;
    protected int SIZE;
    protected long TTL;
    protected long cacheTime;

    public void setKey(long key) {
        this.KEY = key;
    }

    @Override
    public long getKey() {
        return KEY;
    }

    @Override
    public long getPos() {
        return POS;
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

    public long getTTL() {
        return TTL;
    }

    public void setTTL(long aTTL) {
        this.TTL = aTTL;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public boolean isPersistentEvent() {
        // Uses the same rule as the position field: zero and above is a file position.
        return POS >= 0;
    }
}
