package com.zalvavio.foundation.io;

/**
 * Interface that classes that want to handle out of band events must
 * implement.
 *
 *
 */
public interface fOutOfBandEventHandler {
    /**
     * aCon may be any fConnection subclass, fLoopConnection included.
     */
    public void handleRequest(fConnection aCon);
}
