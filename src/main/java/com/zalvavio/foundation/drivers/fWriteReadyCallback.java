package com.zalvavio.foundation.drivers;

/**
 * Callback to enable the writing of data on a driver.
 *
 */
public interface fWriteReadyCallback {

    /**
     * Notify that the driver can be written on.
     */
    public void writeReady();

}
