package com.zalvavio.foundation.collections;

import com.zalvavio.foundation.collections.fast.Long2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;

import java.util.Collection;
import java.util.Iterator;

/**
 * A map of values indexed both by a long id and by a string id.
 * 
 * @param <V> type of value to store in hashmap
 */
public class StringLongLinkedHashMap<V extends StringLongIndexed>
{
    /**
     * Both maps hold the same values; size, contains, iteration and toArray read only the long
     * map.
     */
    private final Long2ObjectOpenAddressingHashMap<V> _longMap = new Long2ObjectOpenAddressingHashMap();

    private final String2ObjectOpenAddressingHashMap<V> _stringMap = new String2ObjectOpenAddressingHashMap();

    public int size()
    {
        return _longMap.size();
    }

    public boolean isEmpty()
    {
        return _longMap.isEmpty();
    }

    public boolean contains(Object o)
    {
        return _longMap.containsValue(o);
    }

    public Iterator<V> iterator()
    {
        return new StringLongIterator<V>(this, _longMap.values().iterator());
    }

    public Object[] toArray()
    {
        return _longMap.values().toArray();
    }

    public <T> T[] toArray(T[] a)
    {
        return _longMap.values().toArray(a);
    }

    /**
     * Adds the value under both its long and its string id
     * 
     * @param e value to add
     * @return always true
     */
    public boolean add(V e)
    {
        // Each map overwrites its own key independently: if another value already had this long id
        // but a different string id, its string entry stays behind.
        _longMap.put(e.getLong(), e);
        _stringMap.put(e.getString(), e);
        return true;
    }

    /**
     * Retrieve a value from the map based upon its long id
     * 
     * @param l id of the value to retrieve
     * @return value assigned to the id, null if it does not exist for that id
     */
    public V get(long l)
    {
        return _longMap.get(l);
    }

    /**
     * Retrieve a value from the map based upon its string id
     * 
     * @param s id of the value to retrieve
     * @return value assigned to the id, null if it does not exist for that id
     */
    public V get(String s)
    {
        return _stringMap.get(s);
    }

    /**
     * Removes the value under both of its ids
     * 
     * @param o value to remove
     * @return true if the value was found under both ids
     */
    public boolean remove(StringLongIndexed o)
    {
        // The string entry is removed first, and && skips the long removal when no string entry
        // was found. Entries are found by the value's ids, not by identity.
        return (_stringMap.remove(o.getString()) != null && _longMap.remove(o.getLong()) != null);
    }

    /**
     * Removes the value assigned to the long id
     * 
     * @param l value of the id to remove
     * @return true if the element was removed
     */
    public boolean remove(long l)
    {
        // The string entry is removed under the removed value's own string id.
        V val = _longMap.remove(l);
        if (val != null)
        {
            _stringMap.remove(val.getString());
            return true;
        }
        return false;
    }

    /**
     * Removes the value assigned to the string id
     * 
     * @param s value of the id to remove
     * @return returns the previous value associated with specified key, or null if there was no mapping for key. A null return can also indicate that the
     *         map previously associated null with key.
     */
    public V remove(String s)
    {
        // Mirror of remove(long): string map first, then the long id of the value it held.
        StringLongIndexed val = _stringMap.remove(s);
        if (val != null)
        {
            _longMap.remove(val.getLong());
            return (V) val;
        }
        return null;
    }

    public boolean addAll(Collection<V> c)
    {
        for (StringLongIndexed i : c)
        {
            add((V) i);
        }
        return true;
    }

    public boolean removeAll(Collection<V> c)
    {
        for (StringLongIndexed i : c)
        {
            remove(i);
        }
        return true;
    }

    public void clear()
    {
        _longMap.clear();
        _stringMap.clear();
    }

    /**
     * Removes the entry for the given string id from the string map only; used by the iterator after it has removed the long map entry.
     * 
     * @param strId id of the value to remove from the string map
     */
    void cleanStringMap(String strId)
    {
        // Touches only the string map; the caller must already have removed the long entry.
        _stringMap.remove(strId);
    }
}
