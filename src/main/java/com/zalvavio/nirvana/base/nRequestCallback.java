package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;

/**
 * Callback for any asynchronous event handling
 *
 */
public interface nRequestCallback {
	
	/**
	 * The response is null when the container was cleared or paused without one.
	 */
	public void response(nEvent req, nEvent resp);
	
}
