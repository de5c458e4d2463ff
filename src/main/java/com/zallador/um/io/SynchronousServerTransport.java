package com.zallador.um.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A listening transport whose accepted connections are taken one at a time with accept.
 */
public class SynchronousServerTransport {

    private final fServerDriver myServer;
    private final BlockingQueue<fDriver> myAccepted;

    /**
     * The queue is the one the sync accept handler fills. This class only takes from it.
     */
    SynchronousServerTransport(fServerDriver server, BlockingQueue<fDriver> accepted) {
        myServer = server;
        myAccepted = accepted;
    }

    /**
     * The next accepted connection, waiting at most timeoutMillis; null if none came in time.
     */
    public SynchronousTransport accept(long timeoutMillis) throws IOException {
        try {
            // A timeout of zero or less does not wait; it returns whatever is already queued, or
            // null.
            fDriver driver = myAccepted.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            return driver == null ? null : new SynchronousTransport(driver);
        } catch (InterruptedException e) {
            // The interrupt becomes an InterruptedIOException with no cause. Catching
            // InterruptedException leaves the thread's interrupt flag cleared.
            throw new InterruptedIOException();
        }
    }

    /**
     * Connections still waiting in the queue are not closed by this call.
     */
    public void close() throws IOException {
        myServer.close();
    }
}
