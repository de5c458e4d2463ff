package com.zalvavio.nirvana.client;

/**
 * This interface can be provided at session creation to allow the user to control when reconnects are attempted.
 *
 */
public interface nReconnectHandler
{
	/**
	 * called when a session has disconnected.
	 * @param session The disconnected session
	 */
	abstract void disconnected(nSession session);
	
	/**
	 * Called when a session has reconnected
	 * @param session The session that has reconnected
	 */
	abstract void reconnected(nSession session);
	
	/**
	 * Call to check if we should try and reconnect.
	 * @param session The session that has disconnected
	 * @return true to attempt a reconnect, false to stop trying
	 */
	abstract boolean tryAgain(nSession session);
}
