/*
 * Gathers asynchronous exceptions from every underlying connection into one listener manager. It
 * does this by adding an inner listener to each connection's exception listener manager, and that
 * listener passes each exception to the inherited processException.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.List;

public class nExceptionListenerManagerImpl extends
		com.zalvavio.nirvana.base.clientimpl.singleconnection.nExceptionListenerManagerImpl {

	nExceptionListenerManagerImpl(List<ClientConnectionManager> clientConnectionManagers, nThreadManager threadManager){
		super(threadManager);
		for(ClientConnectionManager connectionManager : clientConnectionManagers){
			try {
				connectionManager.getExceptionListenerManager().add(new  ExceptionListener());
			} catch (nIllegalArgumentException e) {
				// ignored, so the listener is still added to the remaining connections
			}
		}
	}

	/**
	 * Inner, non-static class so handleException can reach the enclosing manager's
	 * processException, with a separate instance on each connection.
	 */
	class ExceptionListener implements nAsyncExceptionListener{

		@Override
		public void handleException(nBaseClientException exception) {
			processException(exception);
		}
	}
}
