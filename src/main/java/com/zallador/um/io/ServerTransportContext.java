package com.zallador.um.io;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;

/**
 * The interface a server transport listens on. Accepted connections are blocking unless the
 * context is made asynchronous, which needs the non-blocking (NIO) drivers.
 */
public class ServerTransportContext {

    private final fBaseDriverConfig myConfig;

    public ServerTransportContext(fBaseDriverConfig config) {
        myConfig = config;
        // NIO is switched off on every new context, overriding whatever the config held. A context
        // is therefore blocking until enableAsync is called.
        myConfig.setAllowNIO(false);
    }

    public fBaseDriverConfig getConfig() {
        return myConfig;
    }

    public void enableAsync() {
        myConfig.setAllowNIO(true);
    }
}
