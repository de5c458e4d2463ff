package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;

/**
 * An RDMA Server class which allocates a local port for RDMA endpoints
 * to connect to and a callback which is used to pass new connection requests
 * to the correct place.
 */
public class RDMAServer extends Thread {
    private final long myServerHandle;
    private final RDMACallback myCallback;
    private boolean closed;

    /**
     * Creates a new RDMAServer which binds the supplied port number and uses a local
     * callback to process new connection requests.
     */
    public RDMAServer(int aPort) throws IOException{
        if(!RDMACommon.sEnabled)throw new IOException("RDMA not enabled on this platform");
        closed=false;
        myCallback = new RDMACallback();
        if(RDMACommon.sDEBUG)RDMACommon.log("Binding to RDMA port " +aPort);
        myServerHandle = RDMACommon.allocateRDMAPort(aPort,myCallback);
        if(RDMACommon.sDEBUG)RDMACommon.log("Successfully bound to RDMA port " +aPort);
        // The native event loop starts running in this thread straight away, so callbacks can
        // arrive before accept() is called.
        start();
    }

    /**
     * Closes the server, releases the native port and interrupts the server event thread.
     */
    public void close() throws IOException {
        // A second call throws, and that includes the call run() makes after the native handler
        // ends.
        boolean wasClosed;
        synchronized(this) {
            wasClosed=closed;
            closed=true;
        }
        if(!wasClosed) {
            RDMACommon.releaseRDMAPort(myServerHandle);
            interrupt();
        }else throw new IOException("Port already released");
    }

    /**
     * Method used to accept connections from remote clients, blocks until
     * a new connection request is received.
     */
    public RDMAClient accept() throws IOException {
        long rc=myCallback.accept();
        if(RDMACommon.sDEBUG)RDMACommon.log("Received connection request from remote RDMA client " + Long.toHexString(rc));
        // The server-side constructor waits for the handshake itself, and on timeout it closes the
        // connection and throws.
        return new RDMAClient(rc);
    }

    public void run() {
        try {
            if(RDMACommon.sDEBUG)RDMACommon.log("Starting server RDMA Event thread");
            RDMACommon.eventHandler(myServerHandle);
            if(RDMACommon.sDEBUG)RDMACommon.log("Completed server RDMA handler thread, no more clients can connect");
            // Releases the port once the native loop ends; any exception this raises is only
            // logged.
            close();
        } catch (Throwable e) {
            fConstants.logger.warn(e);
        }
    }
}
