package com.zalvavio.foundation.io;

/**
 * This interface its use is so that different reader implementations can easily be switched as and interface.
 * This then give the ability of the use of different technologies and there implementation
 * can be switched by simply changing the class being created of the startReader() method.
 * 
 */
interface fConnectionReadHandler
{
	/**
	 * This method closes the connection handler.
	 * 
	 */
	public void close();

    /**
     * This method opens the connection handler and starts reading.
     * 
     */
	public void open();

   /**
    * This method will pause the stream from accepting events for this connection handler
    * 
    */
   public void pauseStream();

   /**
    * This method will UnPause the stream from accepting events for this connection handler
    * 
    */
   public void unPauseStream();

}
