package com.zalvavio.foundation.drivers.jdk;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Used by the http based drivers to add extra parameters or change default parameters like proxy servers and connection properties
 */
public interface fHTTPSettingsFactory
{
    /**
     *Allows the factory to set the parameters on the specified connection
     *
     *@param pConnection the connection to set parameters on
     *@param pTimeout the timeout for the incoming response
     */
    void setParameters(HttpURLConnection pConnection, int pTimeout);

    /**
     * Return the proxy info required for this connection, if null no proxying info is used
     * @param pUrl the url being connected to
     * @return the proxy info for the specified url
     */
    fProxyInfo getProxyInfo(URL pUrl);
}
