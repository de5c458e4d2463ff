package com.zallador.um.io;

/**
 * Told of each connection an asynchronous server transport accepts.
 */
public interface AcceptHandler {

    /**
     * Called only for connections that support asynchronous reading and writing. Others are closed
     * before this sees them.
     */
    void onAccept(AsynchronousTransport transport);
}
