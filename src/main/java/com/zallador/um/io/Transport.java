package com.zallador.um.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection made by TransportFactory: raw bytes both ways over its streams.
 */
public interface Transport {

    boolean isClosed();

    /**
     * Both implementations log and swallow close failures, so close() throws nothing.
     */
    void close();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
