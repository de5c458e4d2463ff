/*
 * Lets callers supply how a given socket connects to a host and port.
 */
package com.zalvavio.foundation.security;

import java.io.IOException;
import java.net.Socket;

public interface fSocketConnectionFactory {
   public void connect(Socket s, final String host, final int port) throws IOException;
}
