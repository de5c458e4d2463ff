/*
 * Gives indexed access to an event manager's index, returning keys or events by position and
 * loading events not held in a holder through the manager. For an fMultiFileStoreManager, the
 * constructor registers a listener that adds and removes holders in that same index as the store
 * changes, so close() must be called to unregister it.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;

import java.io.Closeable;

public class fEventIterator implements Closeable {
    private final SynchronizedSkipList<fBaseEventHolder> myVector;
    private final fEventManager mgr;
    private final StoreListener listener;

    public fEventIterator(fEventManager mgr) {
        super();
        this.mgr = mgr;
        this.myVector = this.mgr.getIndex();
        if (this.mgr instanceof fMultiFileStoreManager) {
            this.listener = new StoreListener();
            ((fMultiFileStoreManager) this.mgr).addListener(this.listener);
        } else {
            this.listener = null;
        }
    }

    public int size() {
        if (this.mgr instanceof fMultiFileStoreManager) {
            this.mgr.getSize();
        }
        return (this.myVector != null) ? this.myVector.size() : 0;
    }

    public long keyAt(int index) {
        // An index outside the skip list's range is not checked here; it fails inside elementAt.
        fBaseEventHolder teh = this.myVector.elementAt(index);
        return teh.getKey();
    }

    public fBaseEvent elementAt(int index) {
        final fBaseEventHolder teh = this.myVector.elementAt(index);
        fBaseEvent pEvent = teh.getEvent();
        if (pEvent == null) {
            pEvent = this.mgr.getEvent(teh.getKey());
            // do not keep the reloaded event cached in the holder
            teh.setEvent(null);
        }
        return pEvent;
    }

    public int indexOf(long key) {
        // Any exception from the lookup is logged and reported as -1.
        try {
            return this.myVector.findNextNearest(key);
        } catch (Exception e) {
            fConstants.logger.error(e);
        }
        return -1;
    }

    @Override
    public void close() {
        // The listener exists only for a multi-file store, so other managers need no cleanup.
        if ((this.listener != null) && (this.mgr instanceof fMultiFileStoreManager)) {
            ((fMultiFileStoreManager) this.mgr).delListener(this.listener);
        }
    }

    private final class StoreListener implements fMultiFileStoreListener {
        @Override
        public void addEvent(fBaseEventHolder event) {
            try {
                // A failed add is logged only at debug level, leaving the index without that
                // holder.
                myVector.add(event);
            } catch (Exception ex) {
                fConstants.logger.debug(ex);
            }
        }

        @Override
        public void delEvent(long eid) {
            myVector.remove(eid);
        }

    }
}
