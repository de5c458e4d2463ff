package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.nQueueReaderManager;
import com.zalvavio.nirvana.base.nThreadManager;

/**
 * nStoreManagerHelper provides helper methods for constructing store related classes
 * 
 *
 */
class nStoreManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper
{

	/**
	 * returns the channel's base attributes
	 */
	@Override
	public com.zalvavio.nirvana.base.nChannelAttributes getAttributes(nAbstractChannel channel)
	{
		// A null channel yields null rather than throwing, unlike isQueue which dereferences its
		// argument directly.
		if ( channel == null )
			return null;
		
		return channel.getBaseAttributes();
	}

	/**
	 * returns the base channel
	 */
	@Override
	public nChannelImpl getBaseChannel(nAbstractChannel channel)
	{
		if ( channel == null )
			return null;
		
		return channel.getBaseChannel();
	}

	/**
	 * check if the store is a queue
	 */
	@Override
	public boolean isQueue(nAbstractChannel publishChannel)
	{
		// No null check here, so a null channel throws NullPointerException.
		return publishChannel.isQueue();
	}

	/**
	 * create a channel object
	 */
	@Override
	public nChannel createChannel(com.zalvavio.nirvana.base.nChannelAttributes ca, nSession session, nThreadManager threadManager, ClientConnectionManager cm, boolean isAutoDurable) throws nIllegalArgumentException
	{
		// Thin factory that lets base-package code build client channel objects without depending
		// on their constructors directly.
		return new nChannel(ca,session,threadManager, cm, isAutoDurable);
	}

	/**
	 * create a queue object
	 */
	@Override
	public nQueue createQueue(com.zalvavio.nirvana.base.nChannelAttributes queueAttr, nSession session, nThreadManager threadManager, nQueueReaderManager rm, ClientConnectionManager cm)
			throws nIllegalArgumentException
	{
		// Same as createChannel but for queues, which also take a queue reader manager.
		return new nQueue(queueAttr,session,threadManager, rm, cm);
	}

}
