package com.zalvavio.nirvana.client;

/**
 *  This class is only required to be present if using an interface
 *  which is dependent upon it. There are very few operations which 
 *  may notify of the return of an nFindResult.
 * 
 */

public class nFindResult  extends nResult
{

	/**
	 * These overrides only call the superclass, which makes the nResult accessors public on this
	 * type.
	 */
	public boolean wasSuccessful()
	{
		return super.wasSuccessful();
	}

	public nBaseClientException getException()
	{
		return super.getException();
	}

	public boolean isQueue()
	{
		return super.isQueue();
	}

	public boolean isChannel()
	{
		return super.isChannel();
	}

	public nChannel getChannel()
	{
		return super.getChannel();
	}

	public nQueue getQueue()
	{
		return super.getQueue();
	}

	public nChannelAttributes getAttributes()
	{
		return super.getAttributes();
	}

	/**
	 * Success form: built from the attributes and the channel or queue that was found.
	 */
	protected nFindResult(nChannelAttributes cattrs, nAbstractChannel c)
	{
		super(cattrs,c);
	}

	/**
	 * Failure form: holds the exception that getException returns.
	 */
	protected nFindResult(nChannelAttributes cattrs, nBaseClientException ex)
	{
		super(cattrs,ex);
	}
}
