/*
 * Applies HTTP connection settings and looks up proxies through the JVM's default ProxySelector.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fHTTPSettingsFactory;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.List;

public class fURLHelper implements fHTTPSettingsFactory {

    @Override
    public void setParameters(HttpURLConnection con, int timeout) {
        // Only the read timeout, in milliseconds, is set; the connect timeout is left as it is.
        con.setReadTimeout(timeout);
    }
    
    @Override
    public fProxyInfo getProxyInfo(URL url) {
        // Only the selector's first choice is used. A DIRECT first choice, an empty list, or any
        // Throwable yields null, meaning no proxy. Such a Throwable can be a URL that cannot
        // convert to a URI, or an address that is not an InetSocketAddress.
        try {
            List proxies = ProxySelector.getDefault().select(url.toURI());
            
            if (proxies.size() > 0) {
                Proxy proxy = (Proxy) proxies.get(0);
                if (proxy.type() != Proxy.Type.DIRECT) {
                    
                    InetSocketAddress saddr = (InetSocketAddress)proxy.address();
                    return new fProxyInfo(saddr.getHostName(), saddr.getPort());
                }
            }
        } catch (Throwable e) {
        }
        
        return null;
    }
}
