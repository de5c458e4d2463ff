package com.zalvavio.foundation.drivers;

import java.io.IOException;

/**
 * 
 * Interface to be implemented by listeners wishing to handle asynchronous read requests
 *
 */
public interface fAsyncReadListener
{
	/**
	 * Callback method signaling that data is ready to be read
	 * @throws IOException
	 */
	public void dataReady() throws IOException;
	
	/**
	 * Callback used to close the listener object
	 */
	public void close();

}
