package com.zalvavio.foundation.drivers.handlers;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;

/**
 * All servers will use this to say that
 * they have accepted a new connection from
 * a client
 *
 */
public interface fAcceptHandler
{

    /**
     * this method is called once a new connection has
     * successfully connected
     * 
     * @param clientDriver the new connection to the client
     * @param sd the server that received the request
     */
	public void accept(fDriver clientDriver, fServerDriver sd);

}
