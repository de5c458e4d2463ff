package com.zallador.um.io;

/**
 * Told when an asynchronous transport has closed.
 */
public interface CloseHandler {

    /**
     * Called at most once per transport, from close() after the driver has been closed.
     */
    void onClose(AsynchronousTransport transport);
}
