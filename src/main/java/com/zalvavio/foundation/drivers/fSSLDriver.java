/*
 * Exposes the SSL session of a driver that runs over TLS.
 */
package com.zalvavio.foundation.drivers;

import javax.net.ssl.SSLSession;

public interface fSSLDriver
{
    public SSLSession getSSLSession();
}
