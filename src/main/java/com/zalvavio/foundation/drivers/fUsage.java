package com.zalvavio.foundation.drivers;

/**
 * This is the class that monitors the traffic through the sockets, both inbound and outbound.
 */
public class fUsage {

    /**
     * Volatile makes updates visible across threads, but += is not atomic, so updates running at
     * the same time can be lost.
     */
    private volatile long myRxTotal;
    private volatile long myTxTotal;
    private String myName;

    /**
     * Create a new fUsage object
     *
     * @param name the driver name
     */
    public fUsage(String name) {
        // Names the monitor by its driver, e.g. "eth0" gives "eth0 - Bandwidth Monitor".
        myName = name + " - Bandwidth Monitor";
    }

    /**
     * Close the usage object
     */
    public void close() {}

    /**
     * Return the name of the monitor
     *
     * @return the name of the monitor
     */
    public String getName() {
        return myName;
    }

    /**
     * Find total written
     *
     * @return the number of bytes written
     */
    public long getWriteTotal() {
        return myTxTotal;
    }

    /**
     * Find total read
     *
     * @return the number of bytes read
     */
    public long getReadTotal() {
        return myRxTotal;
    }

    /**
     * Update the number of bytes read
     *
     * @param i the number of bytes read
     */
    public void updateRead(int i) {
        // Adds i without checking its sign or for overflow.
        myRxTotal += i;
    }

    /**
     * Update the number of bytes written
     *
     * @param i the number of bytes written
     */
    public void updateWrite(int i) {
        myTxTotal += i;
    }
}
