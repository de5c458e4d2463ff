package com.zalvavio.nirvana.client;

/**
 * Methods for publishing to a channel
 */
public interface nEventPublisher
{

	/**
	 * Publishes the given event to the channel that this viewer is connected to
	 * 
	 * @param ev nConsumeEvent
	 * @throws nIllegalArgumentException
	 *             Thrown if event being published is NULL
	 * @throws nTransactionException
	 *             Thrown if the viewer has tried to publish a transactional
	 *             event without a nTransactionManager (eg. wrong nChannelMode
	 *             when creating a viewer)
	 * @throws nChannelNotFoundException
	 *             Thrown if the underlying channel connected to has either been
	 *             deleted, recreated or does not exist
	 * @throws nMaxBufferSizeExceededException Thrown if the buffer limit of an 
	 * 			   event is exceeded
	 * @exception nSecurityException
	 * @exception nSessionPausedException
	 * @exception nSessionNotConnectedException
	 * @exception nRequestTimedOutException
	 * @exception nUnexpectedResponseException
	 */
	public void publish(nConsumeEvent ev) throws nTransactionException, nSessionPausedException,
			nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
			nUnexpectedResponseException, nChannelNotFoundException, nIllegalArgumentException,
			nMaxBufferSizeExceededException;
}
