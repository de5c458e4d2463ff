package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.proxy.fUserAuthenticationRequest;

/**
 * Class which must be extended by the client to enable authentication through an nhttp Proxy.
 * 
 *
 */
public abstract class nProxyAuthenticatorHelper implements fUserAuthenticationRequest
{
    /**
     * This function will be called when the client is requesting authentication credentials which will be passed to the proxy server during the session connection.
     * @param realm the name of the realm the authentication credentials apply to
     * @return the authentication credentials that should be passed to the proxy server during session connection
     */
    public abstract String getUsernameCredentials( String realm );
}
