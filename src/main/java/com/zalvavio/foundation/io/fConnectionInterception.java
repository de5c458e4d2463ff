package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.IOException;

/**
 * The interface that delegate interception should implement.
 *
 */
public interface fConnectionInterception
{
    /**
     * This method is used for attempting to accept a connection for
     * this interception instance. If this interception should not
     * connection on that driver this method should throw an IOException.
     *
     * @param fDriver     the input driver
     * @param inputStream the event  input stream
     * @param outputStream  the event output stream
     * @param header      the stream header that was read
     * @throws java.io.IOException
     */
    void acceptDriver(fDriver fDriver, fEventInputStream inputStream, fEventOutputStream outputStream, byte[] header) throws IOException;

    /**
     * Method returns the name of the interception.
     *
     * @return   the interception name String
     */
    String getName();

    /**
     * Method returns the version of the interception.
     *
     * @return the interception version String
     */
    String getVersion();

    /**
     * Method to register the interception with the delegate engine.
     */
    void register();

    /**
     * Returns whether the interception is restricted or not.
     *
     * @return true if restricted, false otherwise
     */
    boolean isRestricted();

    /**
     * Sets whether the interception is restricted or not
     *
     * @param restricted flag indicating if the interception is restricted or not
     */
    void setRestricted(boolean restricted);

    /**
     * This method returns a unique header that can be used to
     * identify the interception.
     *
     * @return The unique header for this interception
     */
    byte[] getUniqueHeader();

    /**
     * This method will return the stream offset value for the interception.
     *
     * @return the offset for the interception to consume from the input stream
     */
    byte getStreamOffset();
}
