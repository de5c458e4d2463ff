package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Use a viewer to examine the contents of a durable.
 * 
 * 
 */
public abstract class nDurableViewer 
{
	/**
	 * Package-level default shared by viewer implementations.
	 */
	final static long VIEWER_DEFAULT_WAIT = 1;
	/**
	 * Fixed at construction; writeEvent reaches the channel through it, so it must not be null.
	 */
	final nDurable myDurable;

	/**
	 * Returns the next event in the durable
	 * @return the next event in the nDurable
	 * 
	 * @throws nChannelNotFoundException
	 * @throws nSelectorParserException
	 * @throws nSecurityException
	 * @throws nSessionNotConnectedException
	 * @throws nRealmNotFoundException
	 * @throws nSessionPausedException
	 * @throws nUnexpectedResponseException
	 * @throws nIllegalStateException
	 * @throws nRequestTimedOutException
	 * @throws nIllegalArgumentException
	 */
	public abstract nConsumeEvent next() throws nChannelNotFoundException,
			nSelectorParserException, nSecurityException,
			nSessionNotConnectedException, nRealmNotFoundException,
			nSessionPausedException, nUnexpectedResponseException,
			nIllegalStateException, nRequestTimedOutException,
			nIllegalArgumentException;

	/** 
	 * Closes the viewer
	 */
	public void close() throws nBaseClientException
    {
        // NOOP for default viewer
    }
	
	/**
	 * Write the event through to the underlying channel
	 * 
	 * @param event the event the write
	 * 
	 * @return the response to the event send
	 * 
	 * @throws nSessionNotConnectedException if the session is not connected
	 * @throws nSessionPausedException if the session is needs to be resumed
	 * @throws nRequestTimedOutException if the request to write the event timed out
	 */
	protected nEvent writeEvent(nEvent event) throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException {
        // The event goes straight through the durable's base channel, and the channel's reply is
        // returned as is.
        return myDurable.myChannel.getBaseChannel().writeEvent(event); 
    }

	/**
	 * Creates a viewer on the supplied durable
	 * 
	 * @param durable the durable to view
	 */
	nDurableViewer(nDurable durable)
	{
		myDurable = durable;
	}
}
