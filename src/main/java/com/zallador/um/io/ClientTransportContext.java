package com.zallador.um.io;

/**
 * Where a client transport connects to: a URL such as tcp://host:port, ssl://host:port,
 * shm://path or rdma://host:port.
 */
public class ClientTransportContext {

    private final String myUrl;

    /**
     * The URL is kept as given. The tcp and ssl schemes are rewritten only at connect time.
     */
    public ClientTransportContext(String url) {
        myUrl = url;
    }

    public String getConnectionDetail() {
        return myUrl;
    }
}
