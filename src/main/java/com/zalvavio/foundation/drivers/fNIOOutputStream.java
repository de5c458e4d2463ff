/*
 * Describes an NIO output stream: write-ready callbacks, writing state, flush waits, buffer size,
 * closed state and usage.
 */
package com.zalvavio.foundation.drivers;

public interface fNIOOutputStream
{
    public void registerCallback(fWriteReadyCallback aCallbackHandler);

    public boolean isWriting();

    public void waitForFlush(long aTime);

    public int getBufferSize();

    public boolean isClosed();

    public void updateUsage();

}
