/*
 * Carries a bare key, so the base holder's equality, ordering and hashing use that key alone. No
 * event is set and the position is always zero.
 */
package com.zalvavio.foundation.persist.event;

/**
 * 
 * Holder carrying only a key and no event.
 * 
 * 
 */
public class fMultiFileStoreTempEventHolder extends fBaseEventHolder {

    private long key;

    public fMultiFileStoreTempEventHolder(long keyNo) {
        super();
        this.key = keyNo;
    }

    @Override
    public long getKey() {
        return key;
    }

    @Override
    public long getPos() {
        return 0;
    }

}
