package com.zalvavio.foundation.collections;

import java.util.Iterator;

/**
 * Iterator over a StringLongLinkedHashMap. 
 *
 * @param <V> - value stored in the map
 */
class StringLongIterator<V extends StringLongIndexed> implements Iterator<V>
{
    private final Iterator<V> _baseIterator;
    private final StringLongLinkedHashMap<V> _map;
    /**
     * Last value returned by next; null until next is first called, so remove does nothing before
     * that.
     */
    private V _current;

    StringLongIterator(StringLongLinkedHashMap<V> map, Iterator<V> baseIterator)
    {
        this._map = map;
        this._baseIterator = baseIterator;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext()
    {
        return _baseIterator.hasNext();
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public V next()
    {
        _current = _baseIterator.next();
        return _current;
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#remove()
     */
    public void remove()
    {
        if (_current != null)
        {
            _baseIterator.remove();
            // The base iterator drops the long map entry; the string entry is removed by the
            // value's own string id so both maps stay matched.
            _map.cleanStringMap(_current.getString());
        }
    }

}
