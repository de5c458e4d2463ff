/*
 * Maps long keys to instance drivers; put, get, remove and toString are synchronized on this
 * object, while size and getDrivers are not.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;

import java.util.Iterator;

public class fClientDriverMap {
    private Long2ObjectOpenAddressingHashMap<fHTTPInstanceDriver> myList;

    public fClientDriverMap() {
        myList = new Long2ObjectOpenAddressingHashMap<fHTTPInstanceDriver>();
    }

    public int size() {
        return myList.size();
    }

    public synchronized fHTTPInstanceDriver put(long key, fHTTPInstanceDriver value) {
        return myList.put(key, value);
    }

    public synchronized fHTTPInstanceDriver get(long key) {
        return myList.get(key);
    }

    public synchronized fHTTPInstanceDriver remove(long key) {
        return myList.remove(key);
    }

    /**
     * Not synchronized, so iterating here is not guarded against a put or remove on another
     * thread.
     */
    public Iterator<fHTTPInstanceDriver> getDrivers() {
        return myList.values().iterator();
    }

    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        final Iterator<Long> iterator = myList.keySet().iterator();
        // Lists each key on its own line, e.g. keys 5 and 9 give "5\n9\n" in the map's iteration
        // order.
        while (iterator.hasNext()) {
            final long key = iterator.next().longValue();
            sb.append(key).append("\n");
        }
        return sb.toString();
    }
}
