package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * This class allows a remote API client to delete channels
 */
public class nDeleteChannel extends nBaseUser
{
    /**
     * The no-argument form is used for deserialization, for example by
     * nDeleteChannels.getRequestAttribute.
     */
    public nDeleteChannel()
    {
        super(nEventFactory.DEL_CHANNEL);
    }

    public nDeleteChannel(nChannelAttributes aChannelName)
    {
        super(nEventFactory.DEL_CHANNEL, aChannelName);
    }

    /**
     * Returns the name of the event
     * 
     * @return the event name
     */
    @Override
    public String getEventName()
    {
        return "Delete Channel";
    }

    /**
     * Load a channels data into the class
     * 
     * @param the_stream
     *            an dInputStream
     * 
     * @exception IOException
     *                if an IO error has occurred
     */
    @Override
    protected void performRead(fEventInputStream the_stream) throws IOException
    {
        super.performRead(the_stream);
    }

    /**
     * Writes a channels data from the class
     * 
     * @param the_stream
     *            an dOutputStream
     * 
     * @exception IOException
     *                if an IO error has occurred
     */
    @Override
    protected void performWrite(fEventOutputStream the_stream) throws IOException
    {
        super.performWrite(the_stream);
    }

}
