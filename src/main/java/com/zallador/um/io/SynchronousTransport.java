/*
 * Adapts a driver connection to the Transport interface by forwarding each call to the one driver
 * passed to the constructor. The closed state and both streams come straight from that driver, and
 * the class keeps no buffering or state of its own.
 */
package com.zallador.um.io;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SynchronousTransport implements Transport {

    // ========================================================================
    // Fields
    // ========================================================================

    final private fDriver driver;

    // ========================================================================
    // C'tor
    // ========================================================================

    protected SynchronousTransport(final fDriver connection) {
        driver = connection;
    }

    // ========================================================================
    // IO API
    // ========================================================================

    public boolean isClosed() {
        return driver.isClosed();
    }

    public void close() {
        try {
            driver.close();
        } catch (IOException e) {
            // An IOException from the driver's close is logged here and not passed on to the
            // caller.
            Logger.getLogger().log(e);
        }
    }

    public InputStream getInputStream() {
        return driver.getInputStream();
    }

    public OutputStream getOutputStream() {
        return driver.getOutputStream();
    }

}
