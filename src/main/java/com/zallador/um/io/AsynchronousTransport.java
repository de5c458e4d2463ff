package com.zallador.um.io;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A transport whose incoming bytes are announced to a DataHandler once registerForRead has been
 * called, and whose end is announced to a CloseHandler.
 */
public class AsynchronousTransport implements Transport, fAsyncReadListener {

    private final fDriver myDriver;
    private final DataHandler myDataHandler;
    private final AtomicReference<CloseHandler> myCloseHandler;

    AsynchronousTransport(fDriver driver, DataHandler dataHandler, CloseHandler closeHandler) {
        myDriver = driver;
        myDataHandler = dataHandler;
        myCloseHandler = new AtomicReference<CloseHandler>(closeHandler);
    }

    /**
     * IOExceptions from the driver pass through unchanged. Any other exception is wrapped, so
     * callers only ever see IOException.
     */
    public void registerForRead() throws IOException {
        try {
            myDriver.registerListener(this);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * A null DataHandler is allowed: nothing reads the stream, but reading is still resumed.
     * resumeReading comes only after onData returns.
     */
    public void dataReady() throws IOException {
        if (myDataHandler != null) {
            myDataHandler.onData(this);
        }
        myDriver.resumeReading();
    }

    public boolean isClosed() {
        return myDriver.isClosed();
    }

    /**
     * A failed driver close is logged, not thrown, and the close handler still runs afterwards.
     */
    public void close() {
        try {
            myDriver.close();
        } catch (IOException e) {
            Logger.getLogger().log(e);
        }
        // Cleared on the first call, so the driver's close and close() announce the end once.
        CloseHandler closeHandler = myCloseHandler.getAndSet(null);
        if (closeHandler != null) {
            closeHandler.onClose(this);
        }
    }

    public InputStream getInputStream() {
        return myDriver.getInputStream();
    }

    public OutputStream getOutputStream() {
        return myDriver.getOutputStream();
    }
}
