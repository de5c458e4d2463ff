package com.zalvavio.foundation.drivers.jdk;

/**
 * An implementation is chosen per JVM version, and fJDKHelper falls back to a default one when
 * none loads.
 */
public interface fThreadWait
{
    
    /**
     * @param timeout the time to park the thread for (in ns).
     */
    void park(long timeout);
    
    
    /**
     * Does the JVM support nano precision park() operations
     */
    boolean supportNanoWait();
}
