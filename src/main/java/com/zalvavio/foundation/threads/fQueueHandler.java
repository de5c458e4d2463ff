/*
 * Receives the events that a process queue delivers, plus callbacks when the queue crosses its
 * high and low watermarks.
 */
package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

public interface fQueueHandler {
    void processObject(fBaseEvent object, long qSize, boolean threaded) throws IOException;

    void reachedHWM();

    void reachedLWM();
}
