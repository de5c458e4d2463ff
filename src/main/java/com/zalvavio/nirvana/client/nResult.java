package com.zalvavio.nirvana.client;

/**
 * Class that represents the result of a call on a channel or queue
 * 
 *
 */
public abstract class nResult 
{
	protected nChannelAttributes myAttributes;

	protected nChannel myChannel;

	protected nQueue myQueue;

	private nBaseClientException myException;

	/**
	 * Checks the status of the call
	 * @return true if the call was successful
	 */
	public boolean wasSuccessful() 
	{
		// Success means no exception was stored; the other constructors leave it null.
		return myException == null;
	}
	
	/**
	 * Get the cause of the exception 
	 * @return the cause of the exception or null if the call was successful
	 */
	public nBaseClientException getException() 
	{
		return myException;
	}
	
	/**
	 * Checks to see if this results applies to a nQueue object
	 * @return true if relates to a nQueue, false otherwise
	 */
	public boolean isQueue() 
	{
		return myQueue != null;
	}

	/**
	 * Checks to see if this results applies to a nChannel object
	 * @return true if relates to a nChannel, false otherwise
	 */
	public boolean isChannel() 
	{
		return myChannel != null;
	}
	
	/**
	 * The nChannel that this result applies to
	 * @return The nChannel that this result applies to
	 */
	public nChannel getChannel() 
	{
		return myChannel;
	}

	/**
	 * The nQueue that this result applies to
	 * @return The nQueue that this result applies to
	 */
	public nQueue getQueue()
	{
		return myQueue;
	}
	
	/**
	 * The attributes that this result applies to
	 * @return The attributes that this result applies to
	 */
	public nChannelAttributes getAttributes() 
	{
		return myAttributes;
	}

	nResult(nChannelAttributes attribs) 
	{
		myAttributes=attribs;
	}
	
	nResult(nChannelAttributes attribs,nAbstractChannel channel)
	{
		// Exactly one of queue or channel is set, so isQueue and isChannel are mutually exclusive.
		if(channel.isQueue())
		{
			myQueue=(nQueue) channel;
			myAttributes=attribs;
		}
		else
		{
			myChannel=(nChannel) channel;
			myAttributes=attribs;
		}
	}
	
	/**
	 * Failure results set neither queue nor channel, so both isQueue and isChannel return false.
	 */
	nResult(nChannelAttributes attribs,
			nBaseClientException exception) 
	{
		myAttributes = attribs;
		myException=exception;

	}

}
