package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.net.Socket;

/**
 * Implementations are responsible for the SSL-specific shutdown steps that a plain close would
 * skip.
 */
public interface fSocketHelper {
	
	/**
	 * Closes the given socket, taking the appropriate steps if it is an SSL socket
	 * @param socket
	 * @throws IOException
	 */
	public void close(Socket socket) throws IOException;

}
