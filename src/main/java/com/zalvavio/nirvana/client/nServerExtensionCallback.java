/*
 * Callback that receives an event's id, its payload bytes and its header properties.
 */
package com.zalvavio.nirvana.client;

public interface nServerExtensionCallback 
{
	
	public void handleEvent(long eid,byte[] payload, nEventProperties headers);

}
