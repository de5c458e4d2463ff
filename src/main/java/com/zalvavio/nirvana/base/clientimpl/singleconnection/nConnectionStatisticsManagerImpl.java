/*
 * Exposes the statistics and queue-listener operations of one connection manager by forwarding
 * each call unchanged to it, together with any exception it throws. It keeps no state beyond that
 * manager.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nConnectionStatisticsManager;
import com.zalvavio.nirvana.client.nConnectionQueueListener;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

class nConnectionStatisticsManagerImpl implements nConnectionStatisticsManager {

	/**
	 * Set once in the constructor; every method reads through it at call time, so values are never
	 * cached here.
	 */
	private final ClientConnectionManagerImpl myConnectionManager;

	
	nConnectionStatisticsManagerImpl(ClientConnectionManagerImpl aConnectionManager) {
		this.myConnectionManager = aConnectionManager;
	}

	/**
	 * Argument checks and registration of the listener take place in the connection manager, which
	 * may throw nIllegalArgumentException.
	 */
	@Override
	public void addInternalConnectionQueueConnectionListener(nConnectionQueueListener aListener) throws nIllegalArgumentException {
		myConnectionManager.addInternalConnectionQueueConnectionListener(aListener);
	}

	@Override
	public void removeInternalConnectionQueueListener(nConnectionQueueListener aListener) throws nIllegalArgumentException {
		myConnectionManager.removeInternalConnectionQueueListener(aListener);
	}

	/**
	 * The byte, queue and event counters and the response time all come from the manager, and
	 * nSessionNotConnectedException is declared so that it can report a missing connection.
	 */
	@Override
	public long getOutputByteCount() throws nSessionNotConnectedException {
		return myConnectionManager.getOutputByteCount();
	}

	@Override
	public long getInputByteCount() throws nSessionNotConnectedException {
		return myConnectionManager.getInputByteCount();
	}

	@Override
	public long getQueueSize() throws nSessionNotConnectedException {
		return myConnectionManager.getQueueSize();
	}

	@Override
	public long getEventTxCount() throws nSessionNotConnectedException {
		return myConnectionManager.getEventTxCount();
	}

	@Override
	public long getEventRxCount() throws nSessionNotConnectedException {
		return myConnectionManager.getEventRxCount();
	}

	@Override
	public int getCurrentResponseTime() throws nSessionNotConnectedException {
		return myConnectionManager.getCurrentResponseTime();
	}

}
