package com.zallador.um.io;

import com.zalvavio.foundation.drivers.fServerDriver;

import java.io.IOException;

/**
 * A listening transport whose connections go to the AcceptHandler given to TransportFactory.bind.
 */
public class AsynchronousServerTransport {

    private final fServerDriver myServer;

    /**
     * Package-private, so it is made by TransportFactory.bind.
     */
    AsynchronousServerTransport(fServerDriver server) {
        myServer = server;
    }

    /**
     * Closes the listening driver only. Each accepted transport has its own close.
     */
    public void close() throws IOException {
        myServer.close();
    }
}
