package com.zalvavio.foundation.io;

import com.zalvavio.foundation.utils.fEnvironment;

import java.io.InputStream;

/**
 * Class used for creation of streams
 */
public class fStreamFactory {
    /**
     * Read once when the class loads, so changing the debug setting later has no effect on streams
     * created here.
     */
    private static final boolean sDebugAccess = fEnvironment.isDebugEnabled("StreamAccess");//$NON-NLS-1$

    /**
     * Unused/unknown stream so just pass it through but still wrap in a fEventInputStream
     * @param aIn  The stream to wrap
     *
     * @return an fEventInputStream wrapping the parameter - or the parameter
     *         itself if it is an fEventInputStream or fEventInputStreamDebug
     */
    public static fEventInputStream createInputStream(InputStream aIn) {

        // With debug on, even an existing plain fEventInputStream is wrapped in a debug stream.
        // Only a debug stream is returned unchanged.
        if (sDebugAccess && !(aIn instanceof fEventInputStreamDebug)) {
            return new fEventInputStreamDebug(aIn, null, 10000, false);
        }

        // Without debug, an existing fEventInputStream is returned as it is, keeping its own
        // factory, buffer size and compression setting.
        if (!(aIn instanceof fEventInputStream)) {
            return new fEventInputStream(aIn, null, 10000, false);
        }
        return (fEventInputStream) aIn;
    }

    /**
     * Creates the appropriate debug or non debug stream with no factory
     * attached
     *
     * @param aIn
     *            The input stream to wrap
     * @param aSize
     *            The staring size of the tmp buffer
     * @param doCompression
     *            True if compressed integers must be handles
     *
     * @return an fEventInputStream suitable for handling fBaseEvents
     */
    public static fEventInputStream createInputStream(InputStream aIn, int aSize, boolean doCompression) {

        // A new stream is always created. With debug on, an existing debug stream gets a plain
        // fEventInputStream around it rather than a second debug layer.
        if (sDebugAccess && !(aIn instanceof fEventInputStreamDebug)) {
            return new fEventInputStreamDebug(aIn, null, aSize, doCompression);
        }
        return new fEventInputStream(aIn, null, aSize, doCompression);
    }

    /**
     * Creates the appropriate debug or non debug stream with a factory
     * attached
     *
     * @param aIn
     *            The input stream to wrap
     * @param aFac
     *            The factory to use for object creation
     *
     * @return an fEventInputStream suitable for handling fBaseEvents
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFac) {
        // aFac must not be null, because it supplies the compression setting. The starting buffer
        // is 10000000 bytes, against 10000 without a factory. Debug wrapping happens whatever aIn
        // already is.
        if (sDebugAccess) {
            return new fEventInputStreamDebug(aIn, aFac, 10000000, aFac.enableCompression());
        }
        return new fEventInputStream(aIn, aFac, 10000000, aFac.enableCompression());
    }

    /**
     * Creates the appropriate debug or non debug stream with a factory
     * attached
     *
     * @param aIn
     *            The input stream to wrap
     * @param aFac
     *            The factory to use for object creation
     * @param doCompression
     *            True if compressed integers must be handles
     *
     * @return an fEventInputStream suitable for handling fBaseEvents
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFac, boolean doCompression) {
        // Compression comes from the caller, so aFac is only passed on here and is not called.
        if (sDebugAccess) {
            return new fEventInputStreamDebug(aIn, aFac, 10000000, doCompression);
        }
        return new fEventInputStream(aIn, aFac, 10000000, doCompression);
    }

    /**
     * Creates the appropriate debug or non debug stream with a factory
     * attached
     *
     * @param aIn
     *            The input stream to wrap
     * @param aFac
     *            The factory to use for object creation
     * @param aSize
     *            The staring size of the tmp buffer
     *
     * @return an fEventInputStream suitable for handling fBaseEvents
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFac, int aSize) {
        // aFac must not be null, because it supplies the compression setting.
        if (sDebugAccess) {
            return new fEventInputStreamDebug(aIn, aFac, aSize, aFac.enableCompression());
        }
        return new fEventInputStream(aIn, aFac, aSize, aFac.enableCompression());
    }
}
