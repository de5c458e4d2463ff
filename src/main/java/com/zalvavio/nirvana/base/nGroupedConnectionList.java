/*
 * Keeps connections in groups: one group per selector for filtered connections, plus a default
 * group at index 0 for all the others. It also indexes every connection by its subject's user
 * wrapper and by its additional principal wrappers. The groups live in an array behind an
 * AtomicReference, which writers replace copy-on-write with compareAndSet, so readers such as get,
 * getConnection, size and getArray scan one snapshot without locking. The ticketed writers (the
 * connection put, remove and removeConnection, and clear) run one at a time in ticket order
 * through checkAndWait and the currentSequence update in their finally blocks. The subject map is
 * a plain LinkedHashMap guarded by this object's monitor in the synchronized methods.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.concurrent.Sequence;
import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fFilterConnection;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicReference;

public class nGroupedConnectionList implements nConnectionCollection
{
    /**
     * Shared zero-length result that getIterator returns for a wrapper with no entry.
     */
    private static final fBaseConnection[] EMPTY_ARRAY = new fBaseConnection[0];

    /**
     * Current group array; index 0 is the default group, created with a null filter. This class
     * never writes into an installed array, it only swaps in a new one.
     */
    private final AtomicReference<nConnectionArray[]> myGroupedArrayRef;
    /**
     * Maps a user or principal byte wrapper to the connections holding it; outside the constructor
     * it is touched only in synchronized methods.
     */
    private final LinkedHashMap<ByteArrayWrapper, nSubjectConnectionArray> mySubjectList;
    /**
     * nextSequence hands out writer tickets; currentSequence holds the ticket of the last writer
     * that finished.
     */
    private final Sequence nextSequence = new Sequence();
    private final Sequence currentSequence = new Sequence();

    /**
     * Starts with exactly one group, the default, so get(0) finds it.
     */
    public nGroupedConnectionList()
    {
        nConnectionArray[] myGroupedArray = { new nConnectionArray(null, false) };
        myGroupedArrayRef = new AtomicReference<nConnectionArray[]>(myGroupedArray);
        mySubjectList = new LinkedHashMap<ByteArrayWrapper, nSubjectConnectionArray>();
    }
    
    public nConnectionCollection getInstance()
    {
        return this;
    }

    /**
     * Draws the next ticket and spins until every earlier ticket has been published to
     * currentSequence. Each caller must then publish its own ticket with setOrdered, as the
     * callers here do in finally, or every later ticket spins forever. Example: with
     * currentSequence at 4, a call that draws 6 sees 6 - 4 = 2 and yields until the holder of 5
     * publishes 5, after which 6 - 5 = 1 lets it go.
     */
    public long checkAndWait()
    {
        final long incrementAndGet = nextSequence.incrementAndGet();
        while (incrementAndGet - currentSequence.get() > 1L) {
            Thread.yield();
        }
        return incrementAndGet;
    }

    /**
     * An fFilterConnection with a selector goes into the group whose filter equals that selector,
     * and the group is created and appended first if absent. Any other connection goes to group 0.
     * Both paths also register c in the subject map, and the result is that of the group's own
     * put.
     */
    public boolean put(fBaseConnection c)
    {
        final long seq = checkAndWait();
        try {
            nConnectionArray ar = null;
            if ((c instanceof fFilterConnection) && (c.getSelector() != null)) {
                ar = get(c.getSelector());
                if (ar == null) {
                    ar = new nConnectionArray(c.getSelector(), false);
                    // put(nConnectionArray) takes no ticket, so calling it while this method holds
                    // one does not make it wait on itself.
                    put(ar);
                }
                addToSubjectList(c);
                return ar.put(c);
            } else {
                addToSubjectList(c);
                ar = get(0);
                if (ar == null) {
                    nConstants.logger.debug("Unexpected problem with nGroupedConnectionList not having the required first element in the group, recreating");
                    ar = new nConnectionArray(null, false);
                    put(ar);
                }
                return ar.put(c);
            }
        } finally {
            // Publishing the ticket in finally lets the next writer proceed even if the body
            // throws.
            currentSequence.setOrdered(seq);
        }
    }

    /**
     * Appends the group, or returns false if that exact instance is already present.
     */
    public boolean put(nConnectionArray a)
    {
        return addAtEnd(a);
    }

    public void put(fBaseConnection[] c)
    {
        // Each nested put takes its own ticket, so no outer ticket is held here.
        for (int a = 0; a < c.length; a++) {
            put(c[a]);
        }
    }

    /**
     * Undoes addToSubjectList: it drops c from the user entry keyed by bw and from each principal
     * entry from index 1 up. Any entry that becomes empty is deleted, so getIterator returns
     * EMPTY_ARRAY for it.
     */
    public synchronized void removeSubjectConnection(String str, ByteArrayWrapper bw, fBaseConnection c)
    {
        nSubjectConnectionArray subjectCA = mySubjectList.get(bw);
        if (subjectCA != null) {
            subjectCA.removeConnection(str, bw, c);
            if (subjectCA.size() == 0) {
                mySubjectList.remove(bw);
            }
        }
        if (c.getSubject().getNumberOfPrincipals() > 1) {
            for (int i = 1; i < c.getSubject().getNumberOfPrincipals(); i++) {
                // As for the user entry, a missing principal entry is skipped.
                subjectCA = mySubjectList.get(c.getSubject().getPrincipalByteWrapper(i));
                if (subjectCA == null) {
                    continue;
                }
                subjectCA.remove(c);
                if (subjectCA.size() == 0) {
                    mySubjectList.remove(c.getSubject().getPrincipalByteWrapper(i));
                }
            }
        }
    }

    /**
     * Finds the group the same way put does. For a filtered connection whose group is missing, it
     * returns false and leaves the subject map as it is.
     */
    public boolean remove(fBaseConnection c)
    {
        final long seq = checkAndWait();
        try {
            if ((c instanceof fFilterConnection) && (c.getSelector() != null)) {
                nConnectionArray ar = get(c.getSelector());
                if (ar != null) {
                    boolean result = ar.remove(c);

                    if (ar.size() == 0) {
                        // Drops the now empty selector group; this takes no ticket, so it does not
                        // wait on the one held here.
                        remove(ar);
                    }
                    removeSubjectConnection(c.getID(), c.getSubject().getUserByteWrapper(), c);
                    return result;
                }
                return false;
            } else {
                nConnectionArray ar = get(0);
                // On this path the subject entry is removed before the group is checked, so it
                // goes even when group 0 is missing.
                removeSubjectConnection(c.getID(), c.getSubject().getUserByteWrapper(), c);
                if (ar != null) {
                    return ar.remove(c);
                } else {
                    nConstants.logger.debug("Unexpected problem with nGroupedConnectionList not having the required first element in the group");
                    return false;
                }
            }
        } finally {
            currentSequence.setOrdered(seq);
        }
    }

    /**
     * Removes, copy-on-write, the first entry that is the same instance as a. A failed
     * compareAndSet means another writer replaced the array, so the loop rebuilds from the new
     * snapshot. It returns false at once if a is the group at index 0.
     */
    public boolean remove(nConnectionArray a)
    {
        while (true) {
            nConnectionArray item = null;
            nConnectionArray[] prev = myGroupedArrayRef.get();
            final int prevSize = prev.length;
            final nConnectionArray[] next = new nConnectionArray[prevSize - 1];
            int j = 0;
            for (int i = 0; i < prevSize; i++) {
                final nConnectionArray current = prev[i];
                if (a == current && item == null) {
                    // the first (default) group is never removed
                    if (i == 0) {
                        return false;
                    }
                    item = prev[i];
                } else {
                    next[j++] = current;
                }
            }
            if (myGroupedArrayRef.compareAndSet(prev, next)) {
                return (item != null);
            }
        }
    }

    /**
     * Asks each group in index order and stops at the first that returns a connection, so at most
     * one group loses an entry. The subject map is updated whenever bw is non-null, even if no
     * group held the connection.
     */
    public fBaseConnection removeConnection(String str, ByteArrayWrapper bw, fBaseConnection c)
    {
        final long seq = checkAndWait();
        try {
            fBaseConnection connection = null;
            nConnectionArray[] array = myGroupedArrayRef.get();
            for (int i = 0; i < array.length; i++) {
                connection = array[i].removeConnection(str, bw, c);
                if (connection != null) {
                    break;
                }
            }
            if (bw != null) {
                removeSubjectConnection(str, bw, c);
            }
            return connection;
        } finally {
            currentSequence.setOrdered(seq);
        }
    }

    /**
     * Compares with key.equals(filter), so a null key throws NullPointerException. It returns the
     * first match in index order, or null.
     */
    public final nConnectionArray get(Object key)
    {
        nConnectionArray[] array = myGroupedArrayRef.get();
        for (int i = 0; i < array.length; i++) {
            if (key.equals(array[i].getFilter())) {
                return array[i];
            }
        }
        return null;
    }

    public final fBaseConnection getConnection(Object key)
    {
        nConnectionArray[] array = myGroupedArrayRef.get();
        for (int i = 0; i < array.length; i++) {
            final fBaseConnection connection = array[i].get(key);
            if (connection != null) {
                return connection;
            }
        }
        return null;
    }

    /**
     * An index past the end gives null, and a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public final nConnectionArray get(int i)
    {
        nConnectionArray[] array = myGroupedArrayRef.get();
        if (i < array.length) {
            return array[i];
        }
        return null;
    }

    public boolean contains(Object o)
    {
        return get(o) != null;
    }

    public final boolean containsConnection(Object o)
    {
        return getConnection(o) != null;
    }

    /**
     * Flattens one snapshot of the groups in index order. Example: groups returning 2 and 3
     * connections give a 5-element result, with group 0 at positions 0-1 and group 1 at positions
     * 2-4.
     */
    public fBaseConnection[] getArray()
    {
        int size = 0;
        nConnectionArray[] array = myGroupedArrayRef.get();
        fBaseConnection[][] values = new fBaseConnection[array.length][];
        // collect each group's connections first to know the total size
        int j = 0;
        for (nConnectionArray ar : array) {
            values[j] = ar.getArray();
            size += values[j].length;
            j++;
        }
        final fBaseConnection[] results = new fBaseConnection[size];
        for (int i = 0, n = 0; i < values.length; i++) {
            final int a = values[i].length;
            System.arraycopy(values[i], 0, results, n, a);
            n += a;
        }
        return results;
    }

    /**
     * Returns the connections registered under the user or principal wrapper bw, holding the same
     * monitor as the methods that change the subject map.
     */
    public final synchronized fBaseConnection[] getIterator(ByteArrayWrapper bw)
    {
        nSubjectConnectionArray subjectCA = mySubjectList.get(bw);
        if (subjectCA != null) {
            return subjectCA.getArray();
        } else {
            return EMPTY_ARRAY;
        }
    }

    @Override
    public nConnectionArray[] getConnectionArrays()
    {
        // Returns the snapshot array itself, not a copy. Because writers here replace the array
        // instead of editing it, the caller's array does not change on later writes.
        return myGroupedArrayRef.get();
    }

    /**
     * Installs a new array holding only a new default group, under a ticket so it cannot
     * interleave with the other ticketed writers.
     */
    public void clear()
    {
        final long seq = checkAndWait();
        try {
            nConnectionArray[] myGroupedArray = { new nConnectionArray(null, false) };
            myGroupedArrayRef.getAndSet(myGroupedArray);
        } finally {
            currentSequence.setOrdered(seq);
        }
    }

    /**
     * Adds up the group sizes from one snapshot of the group array.
     */
    public final int size()
    {
        int sz = 0;
        nConnectionArray[] array = myGroupedArrayRef.get();
        for (int i = 0; i < array.length; i++) {
            sz += array[i].size();
        }
        return sz;
    }


    /**
     * Appends copy-on-write: copies the snapshot into an array one longer with value last, and
     * retries when compareAndSet loses to another writer. Example: [default, A] plus B becomes
     * [default, A, B], while adding A again returns false and leaves the array as it is.
     */
    private boolean addAtEnd(nConnectionArray value)
    {
        boolean result = true;
        nConnectionArray[] prev = null;
        nConnectionArray[] next = null;
        do {
            prev = myGroupedArrayRef.get();
            final int prevSize = prev.length;
            next = new nConnectionArray[prevSize + 1];
            for (int a = 0; a < prev.length; a++) {
                if (prev[a] == value) { // already present, nothing to add
                    return false;
                }
                next[a] = prev[a];
            }
            next[next.length - 1] = value;
        } while (!myGroupedArrayRef.compareAndSet(prev, next));
        return result;
    }

    /**
     * Adds e under its user wrapper and under each principal wrapper from index 1 on, creating
     * entries on first use; removeSubjectConnection reverses exactly these additions.
     */
    public synchronized void addToSubjectList(fBaseConnection e)
    {
        nSubjectConnectionArray subjectCA = mySubjectList.get(e.getSubject().getUserByteWrapper());
        if (subjectCA == null) {
            subjectCA = new nSubjectConnectionArray(e.getSubject().getUserByteWrapper(), false);
            mySubjectList.put(e.getSubject().getUserByteWrapper(), subjectCA);
        }
        subjectCA.put(e);
        if (e.getSubject().getNumberOfPrincipals() > 1) {
            for (int i = 1; i < e.getSubject().getNumberOfPrincipals(); i++) {
                subjectCA = mySubjectList.get(e.getSubject().getPrincipalByteWrapper(i));
                if (subjectCA == null) {
                    subjectCA = new nSubjectConnectionArray(e.getSubject().getPrincipalByteWrapper(i), false);
                    mySubjectList.put(e.getSubject().getPrincipalByteWrapper(i), subjectCA);
                }
                subjectCA.put(e);
            }
        }
    }
}
