package com.zalvavio.foundation.io;

import com.zalvavio.foundation.utils.fEnvironment;

import java.io.InputStream;

/**
 * Event input and output streams are always wrappers around a raw physical stream These factory methods allow this to be wrapped in a transparent fashion
 * 
 * 
 */
public class fStreamFactory
{

    private static final boolean sDebugAccess = fEnvironment.isDebugEnabled("StreamAccess");

    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn)
    {
        
        // With StreamAccess debugging on, every stream gets a debug wrapper unless it already has
        // one. An existing plain fEventInputStream is wrapped again in that case.
        if (sDebugAccess && ! (aIn instanceof fEventInputStreamDebug))
        {
            return new fEventInputStreamDebug(aIn, null, 10000, false);
        }
        // A stream that is already an event stream is returned as is, so its buffer size is not
        // changed.
        if (!(aIn instanceof fEventInputStream))
            return new fEventInputStream(aIn, null, 10000,false);
        return (fEventInputStream) aIn;
    }

    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @param aSize the buffer to create
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn, int aSize)
    {
        if (sDebugAccess && ! (aIn instanceof fEventInputStreamDebug))
        {
            return new fEventInputStreamDebug(aIn, null, aSize, false);
        }
      
        if (!(aIn instanceof fEventInputStream))
            return new fEventInputStream(aIn, null, aSize,false);
        return (fEventInputStream) aIn;
    }

    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @param aSize the buffer to create
     * @param aComp whether compression is enabled
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn, int aSize, boolean aComp)
    {
        if (sDebugAccess && ! (aIn instanceof fEventInputStreamDebug))
        {
            return new fEventInputStreamDebug(aIn, null, aSize, aComp);
        }
        // This overload always wraps, even an existing event stream, because the compression
        // setting has to take effect.
        return new fEventInputStream(aIn, null, aSize,aComp);
    }
    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @param aFactory the event factory to use to read class details
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFactory)
    {
        // The default buffer here is 10000000, unlike 10000 for the overloads that take no
        // factory.
        return createInputStream(aIn, aFactory, 10000000);
    }

    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @param aFactory the event factory to use to read class details
     * @param aComp whether compression is enabled
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFactory, boolean aComp)
    {
        // Stream overloads that take a factory always wrap, even when debugging is on and the
        // stream is already a debug stream.
        if (sDebugAccess)
        {
            return new fEventInputStreamDebug(aIn, aFactory, 10000000, aComp);
        }
        return new fEventInputStream(aIn, aFactory, 10000000, aComp);
    }
    /**
     * Wrap the given stream in a fEventInputStream which provides additional buffering and efficiency.
     * 
     * @param aIn the stream to wrap
     * @param aFactory the event factory to use to read class details
     * @param aSize the buffer to create
     * @return the wrapped stream
     */
    public static fEventInputStream createInputStream(InputStream aIn, fBaseEventFactory aFactory, int aSize)
    {
        if (sDebugAccess)
        {
            // The compression setting comes from the factory.
            return new fEventInputStreamDebug(aIn, aFactory, aSize, aFactory.enableCompression());
        }
        return new fEventInputStream(aIn, aFactory, aSize, aFactory.enableCompression());
    }
}
