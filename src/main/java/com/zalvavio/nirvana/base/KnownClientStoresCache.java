/*
 * Process-wide registry of client channels, iterated by the trace logger context so setting
 * changes reach every known channel. Channels are weak keys, so a channel no longer referenced
 * elsewhere drops out without explicit removal; only the keys carry meaning.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class KnownClientStoresCache implements Iterable<nChannelImpl>{
    
   private static final KnownClientStoresCache instance = new KnownClientStoresCache();
   
   private final Map<nChannelImpl, Boolean> storesCache = Collections.synchronizedMap(new WeakHashMap<nChannelImpl, Boolean>());
    
    public static KnownClientStoresCache getInstance(){
        return instance;
    }

    private KnownClientStoresCache()
    {
    }

    public void addStore(nChannelImpl f)
    {
         storesCache.put(f, null);
    }
    
    @Override
    public Iterator<nChannelImpl> iterator() 
    {
        synchronized (storesCache)
        {
            // Copies the keys while holding the map lock, so callers can loop over the snapshot
            // without holding the lock while channels are added or collected.
            return new ArrayList<nChannelImpl>(storesCache.keySet()).iterator();
        }
    }
}
