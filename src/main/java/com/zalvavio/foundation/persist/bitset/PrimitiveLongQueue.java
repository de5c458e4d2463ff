package com.zalvavio.foundation.persist.bitset;

import java.io.Closeable;
import java.io.IOException;

/**
 * An interface for an unbounded priority PrimitiveLongQueue Check if a value is contained in the
 * PrimitiveLongQueue.
 * 
 * addAll(PrimitiveLongQueue) - add all PrimitiveLongQueue contents to this PrimitiveLongQueue.
 * clear(long) - clear the value of the PrimitiveLongQueue. delete() - delete the PrimitiveLongQueue.
 * nextFrom(long) - get the next value after a value.
 * 
 */
public interface PrimitiveLongQueue extends Closeable {
    /**
     * Sentinel returned by last() and nextFrom() when there is no value.
     */
    long sEOB = -1L;

    /**
     * Gets the highest value of the PrimitiveLongQueue or -1 if empty.
     * 
     * @return the highest value
     */
    long last();

    /**
     * Gets the next value from the current position, -1 if there is nothing after the requested
     * value
     * 
     * @param currentValue
     *            the current value
     * @return next value
     */
    long nextFrom(long currentValue);

    /**
     * Checks if the PrimitiveLongQueue contains the value
     * 
     * @param val
     *            the value to check
     * @return {@code true} if the element is found, {@code false} otherwise
     */
    boolean contains(long val);

    /**
     * Clears the specified value for the PrimitiveLongQueue
     * 
     * @param val
     *            the value to clear
     * @return true if bit was cleared
     */
    boolean clear(long val);

    /**
     * Deletes all associated files for the PrimitiveLongQueue and clears out all in memory data
     */
    void delete() throws IOException;

    /**
     * Adds the value to the PrimitiveLongQueue.
     * 
     * @param val
     *            the value to add to the PrimitiveLongQueue
     */
    void add(long val);

    /**
     * Polls for the next value once, and removes it from the PrimitiveLongQueue
     * 
     * @return The value.
     */
    long poll();

    /**
     * Peeks for the next value
     * 
     * @return the peeked value.
     */
    long peek();

    /**
     * Return the number of values contained within the PrimitiveLongQueue
     * 
     * @return
     */
    int size();

    /**
     * Removes all values within the PrimitiveLongQueue
     */
    void clear();

    /**
     * Dumps the entire PrimitiveLongQueue to a long[] array , leaves the PrimitiveLongQueue intact
     * 
     * @return
     */
    long[] toArray();

    /**
     * Is the PrimitiveLongQueue empty
     * 
     * @return
     */
    boolean isEmpty();

    /**
     * Retains only elements contained in the specified PrimitiveLongQueue. Returns
     * {@code true} if the PrimitiveLongQueue changes as a result of the call.
     * 
     * @param toRetainAll
     *            the other PrimitiveLongQueue to retainAll
     * @return true if the PrimitiveLongQueue changed as a result of the call
     */
    boolean retainAll(PrimitiveLongQueue toRetainAll);

    /**
     * Add all elements from the queue specified to this PrimitiveLongQueue. Returns
     * {@code true} if all elements were successfully added to the PrimitiveLongQueue
     * 
     * @param queue
     *            the other PrimitiveLongQueue to add
     * @return
     */
    boolean addAll(PrimitiveLongQueue queue);

    /**
     * 
     * @see java.util.List#iterator()
     */
    PrimitiveLongIterator iterator();

}
