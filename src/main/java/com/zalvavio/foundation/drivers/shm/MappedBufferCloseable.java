package com.zalvavio.foundation.drivers.shm;

import java.io.Closeable;
import java.io.IOException;

/**
 * Handed to FileCareTaker. closeMappedResource is then called on the care taker's thread, not the
 * owner's.
 */
public interface MappedBufferCloseable extends Closeable
{
    /**
     * Call back from the file care taker that closes any mapped buffers and
     * the resources behind them
     * 
     * @throws IOException
     */
    public void closeMappedResource() throws IOException; 
}
