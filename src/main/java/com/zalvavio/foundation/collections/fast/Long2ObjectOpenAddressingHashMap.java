package com.zalvavio.foundation.collections.fast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Map keyed by a primitive long. Callers lock it themselves.
 * The long overloads make an int argument widen to a long key rather than box to an Integer.
 * iterator() walks the values of a copy taken when it is made, so the map may change while it is
 * walked (fMixedEventTTLManager drops buckets from inside its walk); its remove() removes the
 * entry last returned from the map.
 */
public class Long2ObjectOpenAddressingHashMap<V> extends HashMap<Long, V>
{
    public V get(long key)
    {
        // The long key is boxed to a Long for the HashMap lookup.
        return super.get(key);
    }

    public V put(long key, V value)
    {
        return super.put(key, value);
    }

    public V remove(long key)
    {
        return super.remove(key);
    }

    public boolean containsKey(long key)
    {
        return super.containsKey(key);
    }

    public Iterator<V> iterator()
    {
        // The entry set is copied up front, so later changes to the map do not change which
        // entries this walk returns.
        final Iterator<Map.Entry<Long, V>> copy = new ArrayList<Map.Entry<Long, V>>(entrySet()).iterator();
        return new Iterator<V>()
        {
            private Map.Entry<Long, V> myLast;

            public boolean hasNext()
            {
                return copy.hasNext();
            }

            public V next()
            {
                myLast = copy.next();
                return myLast.getValue();
            }

            public void remove()
            {
                // Throws without a preceding next, or on a second call, as the Iterator contract
                // requires.
                if (myLast == null)
                {
                    throw new IllegalStateException();
                }
                // Removes by key from the map itself. The copy is left unchanged, so the walk goes
                // on.
                Long2ObjectOpenAddressingHashMap.super.remove(myLast.getKey());
                myLast = null;
            }
        };
    }
}
