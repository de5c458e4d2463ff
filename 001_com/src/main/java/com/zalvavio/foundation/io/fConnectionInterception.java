package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;

/**
 * Claims inbound connections by a header found at a stream offset. getStreamOffset returns a byte,
 * so offsets range from -128 to 127. acceptDriver gets the negotiated header and both streams, and
 * returns whether it takes the connection.
 */
public interface fConnectionInterception
{
    /**
     * Retrieves the unique header for this interceptor
     * @return the unique header for this interceptor
     */
    public byte[] getUniqueHeader();
    /**
     * Retrieves the offset into the stream that the interceptor uses
     * @return the offset into the stream that the interceptor uses
     */
    public byte getStreamOffset();
    
    /**
     * Accepts the driver and protocol header and returns whether the connection is supported
     * @param drv is the driver to the connection
     * @param eventIn is the inbound stream
     * @param eventOut is the outbound stream
     * @param protocolHeader is the header that has been negotiated with client
     * @return true if the connection is supported, otherwise false
     */
    public boolean acceptDriver(fDriver drv, fEventInputStream eventIn, fEventOutputStream eventOut, byte[] protocolHeader) throws IOException;
    
    /** 
     * The name of this interceptor
     * @return the name of this interceptor
     */
    public String getName();

    /**
     * Registers this interceptor
     */
    public void register();
    public boolean isRestricted();
    public void setRestricted(boolean restricted);
}
