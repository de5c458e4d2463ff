/*
 * Keeps a list of asynchronous exception listeners and delivers each reported exception to them on
 * a worker thread rather than the caller's thread. processException wraps the shared list and the
 * exception in a task for the thread manager, or for the common pool when no manager was given.
 * The task holds the list lock while calling every listener, so add and remove wait until a
 * delivery finishes. Listeners must be non-null and may be registered at most once.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nAsyncExceptionListener;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;

import java.util.ArrayList;
import java.util.List;

public class nExceptionListenerManagerImpl implements nExceptionListenerManager {

	private final List<nAsyncExceptionListener> myExceptionListeners;
	private final nThreadManager myThreadManager;
	
	protected nExceptionListenerManagerImpl(nThreadManager aThreadManager) {
		this.myThreadManager = aThreadManager;
		this.myExceptionListeners = new ArrayList<nAsyncExceptionListener>();
	}
	
	@Override
	public void processException(nBaseClientException aException) {
		AsynchronousExceptionTask task = new AsynchronousExceptionTask(myExceptionListeners, aException);
		if (myThreadManager == null) fThreadPool.getCommonThreadPool().addTask(task);
		else {
			try {
				// If the thread manager refuses the task with IllegalStateException, the exception
				// is only logged and no listener receives it.
				myThreadManager.addTask(task);
			} catch (IllegalStateException e) {
				//If session is closed by another thread, then an exception will be thrown.
				nConstants.logger.error("Session might be closed by another thread. Failed to process the Async event with an exception: " + aException.getMessage());
			}
			
		}
	}

	@Override
	public void add(nAsyncExceptionListener aListener) throws nIllegalArgumentException {
		if (aListener == null) throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
		
		synchronized (myExceptionListeners) {
			// Both the duplicate check and the add happen under the list lock, so two threads
			// cannot register the same listener.
			if (myExceptionListeners.contains(aListener)) throw new nIllegalArgumentException("Listener already registered");
			myExceptionListeners.add(aListener);
		}
		
	}

	@Override
	public void remove(nAsyncExceptionListener aListener) throws nIllegalArgumentException { 
		if (aListener == null) throw new nIllegalArgumentException("Must supply a non null nAsyncExceptionListener");
		
		synchronized (myExceptionListeners) {
			// Removing a listener that is not registered throws instead of being ignored.
			if (!myExceptionListeners.contains(aListener)) throw new nIllegalArgumentException("Listener not registered");
			myExceptionListeners.remove(aListener);
		}
	}
	
	private static class AsynchronousExceptionTask implements fTask {
		/**
		 * This is the manager's own list, not a copy, so listeners added after the task was queued
		 * but before it runs are called as well.
		 */
		private final List<nAsyncExceptionListener> asyncExceptionListeners;
		private final nBaseClientException asynchronousException;
		
		private AsynchronousExceptionTask(List<nAsyncExceptionListener> anAsyncExceptionListeners, nBaseClientException aAsynchronousException) {
			this.asyncExceptionListeners = anAsyncExceptionListeners;
			this.asynchronousException = aAsynchronousException;
		}
		
		@Override
		public void execute() {
			synchronized (asyncExceptionListeners) {
				nAsyncExceptionListener[] listenerList = new nAsyncExceptionListener[asyncExceptionListeners.size()];
				nAsyncExceptionListener[] listeners = asyncExceptionListeners.toArray(listenerList);
				// A listener that throws ends the loop, and the listeners after it in the array
				// are not called for this exception.
				for (nAsyncExceptionListener eventListener : listeners) {
					eventListener.handleException(asynchronousException);
				}
			}
		}
		@Override
		public boolean reQueue() {
			// Each task runs once and is never queued again.
			return false;
		}
	}

}
