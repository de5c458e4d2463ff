package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Class which represents an array of connection objects associated with a subject in Nirvana.
 */
public class nSubjectConnectionArray implements nConnectionCollection{

    /**
     * Readers take the current array without locking; every change replaces the whole array by
     * compare-and-set, so a published array is never modified afterwards.
     */
    private final AtomicReference<fBaseConnection[]> myArrayRef = new AtomicReference<>(new fBaseConnection[0]);
    private final boolean isReversed;
    protected final ByteArrayWrapper mySubject;

	/**
	 * Constructor.
	 *
	 * @param subject
	 *            name of this subject
	 *
	 * @param isReversed
	 *            whether new connections are prepended to the list rather than appended.
	 */
	public nSubjectConnectionArray(ByteArrayWrapper subject, boolean isReversed)
	{
	    this.isReversed = isReversed;
	    mySubject = subject;
	}

    public nSubjectConnectionArray(nSubjectConnectionArray array) {
        // The copy shares the same array instance; this is harmless because arrays are replaced,
        // not changed in place.
        myArrayRef.lazySet(array.myArrayRef.get());
        this.isReversed = array.isReversed;
        this.mySubject = array.mySubject;
    }

    /**
     * @return object of the collection.
     */
    @Override
    public nConnectionCollection getInstance() {
        return this;
	}

    /**
     * @return The subject of this array.
     */
    public ByteArrayWrapper getSubject()
    {
        return mySubject;
    }

    /**
     * @return an iterator for the contents of the array
     */
    public final Iterator<fBaseConnection> iterator() {
		// The iterator walks a snapshot, so later puts or removals are not seen and cannot break
		// iteration.
		return new fConnectionIterator(getArray());
    }

    @Override
    public fBaseConnection[] getIterator(ByteArrayWrapper eid) {
        return new fBaseConnection[0];
    }

    @Override
    public void removeSubjectConnection(String clientId, ByteArrayWrapper associatedEid, fBaseConnection conn) {

    }

    @Override
    public synchronized void addToSubjectList(fBaseConnection fBaseConnection) {

    }

    /**
     * @return number of connections held within the array.
     */
    @Override
    public int size() {
        return myArrayRef.get().length;
	}

    /**
     * Puts a connection into a array, if the array is configured as reversed the newly added connection is set as the
     * first element in the array. If isReversed is false the connection is set as last position.
     *
     * @param item
     *            the connection to add
     * @return <b>true</b> if the operation was successful, <b>false</b> otherwise.
     */
    @Override
    public boolean put(fBaseConnection item) {
        if(isReversed)
        {
            return addAtStart(item);
        }
        else
        {
            return addAtEnd(item);
        }
	}

	/**
	 * Puts array of connections into a array, each one added as by {@link #put(fBaseConnection)}.
	 *
	 * @param conns
	 *            the connections to add
	 */
	@Override
    public void put(fBaseConnection[] conns) {
		for (fBaseConnection connToAdd : conns) {
            put(connToAdd);
		}
	}

    /**
     * Removes a connection from the array.
     *
     * @param item
     *            the connection to remove.
     * @return <b>true</b> if the operation was successful, <b>false</b> otherwise
     */
    @Override
    public boolean remove(fBaseConnection item) {
        // Matching is by ID only, so a different connection object with the same ID is removed as
        // well.
        return removeConnection(item.getID(), null, item) != null;
    }

    /**
     * Remove a connection from the collection, returns the one with the corresponding ID, or null if none found.
     *
     * @param id  the id to search for
     * @param associatedEid associated EID of the connection to be removed. This is not used.
     * @param item the connection to be removed. This is not used.
     * @return  The connection with the corresponding ID, null if none was found
     */
    @Override
    public fBaseConnection removeConnection(String id, ByteArrayWrapper associatedEid, fBaseConnection item) {
        fBaseConnection match = null;
        fBaseConnection[] expect;
        fBaseConnection[] update;

        // Each attempt rebuilds from a fresh snapshot; if another thread swapped the array in
        // between, the compare-and-set fails and the loop retries.
        do {
            expect = myArrayRef.get();
            int len = expect.length;
            match = null;

            if (len == 0) {
                return null;
            }

            // The new array is one shorter, which assumes IDs are unique; the put methods refuse a
            // second connection with an existing ID.
            update = new fBaseConnection[len - 1];
            int idx = 0;

            for (fBaseConnection element : expect) {
                if (element.getID().equals(id)) {
                    match = element;
                } else if (idx < update.length) {
                    update[idx++] = element;
                }
            }

            if (match == null) {
                return null;
            }

        } while (!myArrayRef.compareAndSet(expect, update));

        return match;
    }

    /**
     * Get a connection from the array based on it's ID.
     *
     * @param id the id to search for
     * @return the connection with ID "id", null if not found
     */
	@Override
    public fBaseConnection get(Object id) {
        fBaseConnection[] connArray = myArrayRef.get();
        for (fBaseConnection c : connArray) {
            // id must be non-null or this throws; a null element ID simply does not match.
            if (id.equals(c.getID())) {
                return c;
            }
        }

        return null;
    }

    @Override
    public fBaseConnection getConnection(Object id) {
        return get(id);
    }

    @Override
    public final boolean containsConnection(Object id) {
        return getConnection(id) != null;
    }

    @Override
    public final boolean contains(Object id) {
        return get(id) != null;
    }

    /**
     * @return the underlying array of connection objects for thr current subject.
     */
    @Override
    public final fBaseConnection[] getArray()
    {
        return myArrayRef.get();
    }

    @Override
    public nConnectionArray[] getConnectionArrays() {
        return null;
    }

    /**
     * Clear all connections from this subject
     */
    @Override
    public void clear() {
        // lazySet gives no immediate visibility guarantee, so other threads may briefly still see
        // the old connections.
        myArrayRef.lazySet(new fBaseConnection[]{});
    }

    /**
     * Add a new connection to the subject
     *
     * @param value Connection to be added
     * @return true if the connection was added successfully. False if the connection already exists
     */
    private boolean addAtEnd(fBaseConnection value)
    {
        fBaseConnection[] expect, update;
        do {
            expect = myArrayRef.get();
            int len = expect.length;
            // A duplicate ID aborts before publishing, so the array never holds two connections
            // with equal IDs.
            update = new fBaseConnection[len + 1];

            //Check if we already have a connection with that ID
            for (int i = 0; i < expect.length; i++)
            {
                if (expect[i].getID().equals(value.getID()))
                {
                    return false;
                }
                update[i] = expect[i];
            }
            update[len] = value;
        } while (!myArrayRef.compareAndSet(expect, update));

        return true;
    }

    /**
     * Add a new connection to the subject at index 0
     *
     * @param value Connection to be added at front of array
     * @return true if the connection was added successfully. False if the connection already exists
     */
    private boolean addAtStart(fBaseConnection value)
    {
        fBaseConnection[] expect, update;
        do {
            expect = myArrayRef.get();
            update = new fBaseConnection[expect.length + 1];

            //Check if we already have a connection with that ID
            for (int i = 0; i < expect.length; i++)
            {
                if (expect[i].getID().equals(value.getID()))
                {
                    return false;
                }
                // Existing elements shift right by one to free index 0 for the new connection.
                update[i+1] = expect[i];
            }
            update[0] = value;
        } while (!myArrayRef.compareAndSet(expect, update));

        return true;
    }

	/**
	 * iterator over an fConnectionArray.
	 */
    private static final class fConnectionIterator implements Iterator<fBaseConnection> {

        private fBaseConnection[] array;
        private int idx;

        fConnectionIterator(fBaseConnection[] array){
            this.array = array;
            idx = 0;
        }

        @Override
        public boolean hasNext() {
            return idx < array.length;
        }

        @Override
        public fBaseConnection next() {
            return array[idx++];
        }

        /**
         * Removal through the iterator is silently ignored because the snapshot must not change.
         */
        @Override
        public void remove() {

        }
    }
}
