package com.zalvavio.foundation.persist.tasks;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.fMixedEventManager;

import java.util.Iterator;
import java.util.List;

/**
 * Manages the TimeToLive for mixed event. Events are grouped into TTL
 * buckets and expired buckets are purged. As entries get removed the
 * bucket is removed once empty.
 */
public class fMixedEventTTLManager
{
    /**
     * Buckets keyed by rounded TTL divided by bucket size, each holding the events that expire in
     * that slot.
     */
    private final Long2ObjectOpenAddressingHashMap<fMixedBucket> myEventList;
    private int myBucketSize;
    private fMixedEventManager myStore;
    
    public fMixedEventTTLManager(fMixedEventManager store) {
        this(store,5*1000);// 5 sec buckets
    }//end public fMixedEventTTLManager(fMixedEventManager store) 

    public fMixedEventTTLManager(fMixedEventManager store, int bucketSize) 
    {
        myStore = store;
        myBucketSize = bucketSize;
        myEventList = new Long2ObjectOpenAddressingHashMap<fMixedBucket>();
    }//end public fMixedEventTTLManager(fMixedEventManager store, int bucketSize) 

    /**
     * Add an event to the TTL control list 
     * @param evt the event holder to add
     */
    public void add(fMixedEventHolder evt)
    { 
        // TTL 0 means the event never expires and is not tracked.
        if (evt.getTTL() == 0) return;

        // Generate the hasMap key
        long ttl = (evt.getTTL() + myBucketSize/2)/myBucketSize;
        fMixedBucket bucket = myEventList.get(ttl);
        if (bucket ==null) {// New bucket for this range
            bucket = new fMixedBucket(ttl);
            try {
                myEventList.put(ttl, bucket);
            } catch (Exception e) {
               fConstants.logger.debug(e);
            }
        }

        // Add event bucket manager for removal when appropriate
        bucket.add(evt);
    }//end public void add(fMixedEventHolder evt)

    /**
     * Remove this event from the TTL control list
     * @param evt the event holder to remove
     */
    public void remove(fMixedEventHolder evt)
    {        
        // Must use the same key formula as add, so an event whose TTL changed after add will not
        // be found.
        if (evt.getTTL() == 0) return;

        // Generate the hasMap key
        long ttl = (evt.getTTL() + myBucketSize/2)/myBucketSize;
        fMixedBucket bucket = myEventList.get(ttl);
        if (bucket != null) {
            try {
                bucket.remove(evt);

                if (bucket.empty()) {
                    // Empty buckets are dropped so maintainStore does not keep scheduling for
                    // them.
                    myEventList.remove(ttl);
                }

            } catch (Exception e) {
              fConstants.logger.debug(e);
            }

        }

    }//end public void remove(fMixedEventHolder evt)

    /**
     * Go through event map and purge every bucket whose TTL is before now, then
     * find the lowest remaining bucket.
     * @param expiredEvents receives the keys of the purged events
     * @return the next schedule time, or -1 if no buckets remain
     */
    public long maintainStore(List<Long> expiredEvents)
    {
        if (myEventList.size() == 0) return -1;

        fMixedBucket bucket = null;
        // Current time rounded the same way as event TTLs, so a bucket is due once its id is below
        // this.
        long timeKey = (fTimer.getTicks() + myBucketSize/2)/myBucketSize;
        Iterator<fMixedBucket> iter = myEventList.iterator();
        fMixedBucket node;
        while (iter.hasNext()) 
        {
            node = iter.next();
            if (node.myBucketId < timeKey) 
            {
                // Expiry happens a whole bucket at a time, so an event can be purged up to about
                // half a bucket early or late.
                node.removeAll(expiredEvents);
            } else {
                if (bucket == null) {
                    bucket = node;
                } else {
                    if (bucket.myBucketId > node.myBucketId) {
                        bucket = node;
                    }
                }
            }
        }

        // Any remaining bucket keeps the check at the short interval; the lowest bucket found is
        // not used for the delay.
        if (bucket != null) return Constants.sMyMinScheduleTime;

        return -1;
    }//end public long maintainStore(List<Long> expiredEvents)

    public class fMixedBucket
    {
        private final Long2ObjectOpenAddressingHashMap<fMixedEventHolder> myList;
        private long myBucketId;
        
        public fMixedBucket(long ttl) {
            myList = new Long2ObjectOpenAddressingHashMap<fMixedEventHolder>();
            myBucketId = ttl;            
        }//end public fMixedBucket(long ttl)

        public void add(fMixedEventHolder evt) {
            try {
            	myList.put(evt.getKey(), evt);
            } catch (Exception e) { }
        }//end public void add(fMixedEventHolder evt)
        
        public void remove(fMixedEventHolder evt) {
        	myList.remove(evt.getKey());
        }//end public void remove(fMixedEventHolder evt)

        public void removeAll(List<Long> expiredEvents) {
            // Every event in the bucket is purged and its key reported; none are kept.
            Iterator<fMixedEventHolder> iter = myList.iterator();
            fMixedEventHolder node;
            while (iter.hasNext()) {
                node = iter.next();
                myStore.purgeEvents(node);
                expiredEvents.add(node.getKey());
            }

            myList.clear();
            if (empty()) {
                // Removes this bucket from the outer map while maintainStore is iterating it,
                // which depends on that map's iterator tolerating the removal.
                myEventList.remove(myBucketId);
            }
        }//end public void removeAll(List<Long> expiredEvents)
        
        public boolean empty()
        {
            return myList.size()==0;
        }//end 		public boolean empty()
    }//end public class fMixedBucket
}//end public class fMixedEventTTLManager
