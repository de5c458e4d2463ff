/*
 * Hands native connection handles from the driver's accept callback to threads blocked in accept,
 * through one list whose monitor guards it. rdma_accept_callback appends a handle and wakes one
 * waiter, while accept takes handles in arrival order or fails once close has been called on an
 * empty queue.
 */
package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Callback class for RDMA, handles the passing of new accepted client connections to
 * the correct queue.
 */
public final class RDMACallback {
    private final ArrayList myAcceptQueue = new ArrayList();
    private boolean isClosed=false;

    public void close() {
        isClosed=true;
    }

    public long accept() throws IOException {
        synchronized (myAcceptQueue) {

            while (myAcceptQueue.size() == 0 && !isClosed) {
                try {
                    // close() sets the flag without notifying, so this one-second timeout is what
                    // lets a waiter notice it; a handle queued before close is still returned,
                    // since the loop is skipped when the list is non-empty.
                    myAcceptQueue.wait(1000);
                } catch (Exception e) {
                }
                if(isClosed) {
                    throw new IOException("RDMA Connection closed");
                }
            }
            // Only reachable with an empty list when the loop ended because isClosed was already
            // set on entry.
            if(myAcceptQueue.size() == 0) {
                throw new IOException("RDMA Connection closed");
            }
            long rc = ((Long) myAcceptQueue.remove(0)).longValue();
            if(RDMACommon.sDEBUG)RDMACommon.log("We have a new client "+Long.toHexString(rc));
            return rc;
        }
    }

    /**
     * Callback from the driver native code.
     * @param aConnectionHandle native server connection handle
     */
    public void rdma_accept_callback(long aConnectionHandle) {
        if(RDMACommon.sDEBUG)RDMACommon.log("Native C callback to java, remote connection received, passing off to Java for processing");
        synchronized (myAcceptQueue) {
            myAcceptQueue.add(aConnectionHandle);
            myAcceptQueue.notify();
        }
    }
}
