package com.zalvavio.foundation.security;

import java.net.SocketAddress;
import java.security.cert.Certificate;

/**
 * Validate incoming connection
 */
public interface fConnectionValidator
{
    /**
     * Is the connection valid?
     * 
     * @param remoteSocketAddress
     * @param clientCertificates
     * @return Connection validity
     */
    boolean isValid(SocketAddress remoteSocketAddress, Certificate[] clientCertificates);
}
