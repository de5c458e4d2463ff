/*
 * Forwards status, reconnect and disconnect callbacks from the base client layer to nQueueReader's
 * package-level methods.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.events.nQueueTransactionStatus;

import java.util.List;

/**
 * Provides insulation and encapsulation of nQueueReader.
 */
class nQueueReaderManagerHelper implements
		com.zalvavio.nirvana.base.clientimpl.nQueueReaderManagerHelper
{
	@Override
	public void handleStatus(nQueueReader queueReader, nQueueTransactionStatus qs)
	{
		queueReader.handleStatus(qs);
	}

	@Override
	public void reconnected(nQueueReader queueReader)
	{
		// Clears the reader's outstanding unacknowledged events.
		queueReader.reconnected();
	}

	@Override
	public void disconnected(nQueueReader queueReader, List<Long> eids)
	{
		// Rolls back each listed event id in the reader's unacknowledged event manager.
		queueReader.rollEids(eids);
	}
}
