/*
 * Keeps connections in insertion-ordered maps: one map for connections with no selector, plus one
 * map per non-empty selector string, held in the inherited myList. Mutators are synchronized and
 * set hasChanged. Iteration reads a snapshot of arrays built by createGroupIterator, with row 0
 * for the unfiltered map and then one row per selector map in myList order. The snapshot is
 * rebuilt only when hasChanged is set or no snapshot exists. OrderedConnectionIterator walks those
 * rows one after another, and rotate does nothing, so the order stays fixed.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A connection list which can return an ordered iteration. Connections are
 * grouped by selector, each group held in a LinkedHashMap which keeps
 * the connections in insertion order. The iterator can be used like a regular
 * iterator but will iterate over the contained maps in order.
 */
public class nOrderedConnectionList extends nConnectionList {
    /**
     * Create an instance of nOrderedConnectionList
     */
    public nOrderedConnectionList() {
        super();
        // Keyed by connection ID; holds connections that are not fFilterConnection or whose
        // selector is null or empty.
        this.myNonFiltered = new LinkedHashMap<String, Object>();
        hasChanged = false;
    }

    private LinkedHashMap<String, Object> myNonFiltered;
    /**
     * Cached total, recounted by size() only while hasChanged is true.
     */
    private int size = 0;
    /**
     * Snapshot rows built by createGroupIterator and replaced as a whole, never edited in place.
     */
    private fBaseConnection[][] myConArrays;
    /**
     * Last iterator built by getGroupIterator; its myMaps are handed out again while the snapshot
     * is unchanged.
     */
    private OrderedConnectionIterator myIterator;

    @Override
    public synchronized void clear() {
        for (Iterator<?> i = this.myList.values().iterator(); i.hasNext();) {
            LinkedHashMap<?, ?> r = (LinkedHashMap<?, ?>) i.next();
            r.clear();
        }
        this.myNonFiltered.clear();
        this.myList.clear();
        this.size = 0;
        // Forces the next size() call and the next iterator to rebuild from the now empty maps.
        hasChanged = true;

    }

    @Override
    public synchronized void put(fBaseConnection conn) {
        // Example: two connections with selector "a > 1" share one map, created on first use,
        // while one with selector "" goes to myNonFiltered.
        LinkedHashMap<String, Object> array = this.myNonFiltered;
        if (conn instanceof fFilterConnection) {
            String xpathFilter = ((fFilterConnection) conn).getSelector();
            if (xpathFilter != null && xpathFilter.length() != 0) {
                array = (LinkedHashMap<String, Object>) this.myList.get(xpathFilter);
                if (array == null) {
                    array = new LinkedHashMap<String, Object>();
                    this.myList.put(xpathFilter, array);
                }
            }
        }

        // Putting an ID already in the same map replaces its value but keeps its original position
        // in the iteration order.
        array.put(conn.getID(), conn);
        addToSubjectList(conn);
        hasChanged = true;
    }

    @Override
    public synchronized fBaseConnection remove(String connectionID, ByteArrayWrapper user) {
        // Searches the unfiltered map first, then each selector map in order, and stops at the
        // first hit; a selector map left empty is dropped so later snapshots carry no empty rows.
        fBaseConnection result = (fBaseConnection) this.myNonFiltered.remove(connectionID);
        if (result == null) {
            Iterator<?> i = this.myList.values().iterator();
            while (i.hasNext() && result == null) {
                LinkedHashMap<?,?> r = (LinkedHashMap<?,?>) i.next();
                result = (fBaseConnection) r.remove(connectionID);
                if (r.size() == 0) {
                    i.remove();
                }
            }
        }
        // hasChanged is set even when no connection matched the ID.
        if ( user != null) {
            removeUser(connectionID, user);
        }
        this.hasChanged = true;
        return result;
    }

    @Override
    public fBaseConnection get(String connectionID) {
        // Not synchronized; uses the same lookup order as remove.
        fBaseConnection conn = (fBaseConnection) this.myNonFiltered.get(connectionID);

        if (conn == null) {
            Iterator<?> i = this.myList.values().iterator();
            while (i.hasNext() && conn == null) {
                LinkedHashMap<?,?> r = (LinkedHashMap<?,?>) i.next();
                conn = (fBaseConnection) r.get(connectionID);
            }
        }
        return conn;
    }

    @Override
    public boolean contains(String connectionID) {
        return get(connectionID) != null;
    }

    @Override
    public int size() {
        // size() does not clear hasChanged, so it keeps recounting until a snapshot rebuild resets
        // the flag.
        if (hasChanged) {
            size = this.myNonFiltered.size();
            for (Iterator<?> i = this.myList.values().iterator(); i.hasNext();) {
                LinkedHashMap<?,?> r = (LinkedHashMap<?,?>) i.next();
                size += r.size();
            }
        }
        return size;
    }

    @Override
    public ConnectionIterator[] getGroupIterator() {
        // When nothing has changed, the iterators built last time are returned again rather than
        // new ones. getIterator may have rebuilt the snapshot since, so they must still wrap it.
        if (hasChanged || myConArrays == null || myIterator == null
                || myIterator.myMaps[0].myCons != myConArrays[0]) {
            myIterator = (OrderedConnectionIterator) getIterator();
        }
        return myIterator.myMaps;
    }

    /**
     * The rebuild check runs outside the lock, while the rebuild itself runs inside it. Example:
     * two selector groups give myList.size() of 2, so the snapshot has 3 rows.
     */
    private ConnectionIterator[] createGroupIterator() {
        if (hasChanged || myConArrays == null) {
            synchronized (this) {
                myConArrays = new fBaseConnection[this.myList.size() + 1][];
                myConArrays[0] = toConnectionArray(myNonFiltered);

                if (this.myList.size() > 0) {
                    Iterator<?> i = this.myList.values().iterator();
                    int count = 1;
                    while (i.hasNext()) {
                        LinkedHashMap<String, Object> r = (LinkedHashMap<String, Object>) i.next();
                        myConArrays[count] = toConnectionArray(r);
                        count++;
                    }
                }
                hasChanged = false;
            }
        }
        // The field is read once so that every iterator below wraps the same snapshot.
        fBaseConnection[][] conArrays = myConArrays;
        if (conArrays == null || conArrays.length <= 0)
            return new ConnectionIterator[0];
        // Each call creates new ConnectionIterators, giving independent cursors over the shared
        // arrays.
        ConnectionIterator[] iterators = new ConnectionIterator[conArrays.length];

        fBaseConnection[] nonFilterArray = conArrays[0];
        iterators[0] = new ConnectionIterator(nonFilterArray);
        for (int i = 0; i < conArrays.length - 1; i++) {
            fBaseConnection[] filterArray = conArrays[i+1];
            iterators[i + 1] = new ConnectionIterator(filterArray);
        }

        return iterators;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Iterator getIterator() {
        // Each call builds a new iterator, which may rebuild the snapshot.
        return new OrderedConnectionIterator();
    }

    @Override
    public void rotate() {
        // Do nothing ordering has been switched on
    }

    /**
     * Yields every connection of row 0, then row 1, and so on; myIndx marks the current row.
     */
    class OrderedConnectionIterator implements Iterator {
        ConnectionIterator[] myMaps;
        int myIndx = 0;

        public OrderedConnectionIterator() {
            myMaps = nOrderedConnectionList.this.createGroupIterator();
        }

        public boolean hasNext() {
            if (myMaps.length == 0 || myIndx > myMaps.length) {
                return false;
            }
            // Skips exhausted rows, and after the last row resets myIndx to 0 and returns false;
            // call hasNext before next so that next reads from the right row.
            while (!(myMaps[myIndx].hasNext())) {
                myIndx++;
                if (myIndx == myMaps.length) {
                    myIndx = 0;
                    return false;
                }
            }
            return true;
        }

        public Object next() {
            return myMaps[myIndx].next();
        }

        public void remove() {
            // Acts on the row at myIndx, the row that the last next call read from.
            myMaps[myIndx].remove();
        }
    }
}
