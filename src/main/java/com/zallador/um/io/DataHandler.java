package com.zallador.um.io;

/**
 * Told when bytes can be read from an asynchronous transport's input stream without waiting.
 */
public interface DataHandler {

    /**
     * Called from dataReady. The transport resumes reading only after this returns.
     */
    void onData(AsynchronousTransport transport);
}
