package com.zallador.um.io;

/**
 * Told when an asynchronous client transport has connected, before any data is delivered.
 */
public interface ConnectHandler {

    /**
     * Runs on the thread calling TransportFactory.connect, before the transport is registered for
     * reads.
     */
    void onConnect(AsynchronousTransport transport);
}
