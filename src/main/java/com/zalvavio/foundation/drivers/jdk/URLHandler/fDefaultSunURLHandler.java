/*
 * Drives a request through a JDK HttpURLConnection, with proxy setup done once and shared by every
 * instance. The first constructor installs an authenticator from the HAUTH property; if that
 * fails, it keeps a Proxy-Authorization value that connect later sends. Callers then connect, read
 * through getInputStream, check isResponseOK and close.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class fDefaultSunURLHandler extends fDefaultURLHandler
{
    protected static String myProxyAuth = null;
    protected static boolean isInitialised = false;
    
    public fDefaultSunURLHandler(final URL aURL, final SSLSocketFactory aSSLSocketFactory) throws IOException {
        if (!fDefaultSunURLHandler.isInitialised) {
            // Set before the setup runs, so a failed setup is not retried by later instances.
            fDefaultSunURLHandler.isInitialised = true;
            final String property = fSystemConfiguration.getProperty("HAUTH");
            try {
                // A value without a colon is skipped, which leaves no authenticator and no proxy
                // header.
                if (property != null && property.contains(":")) {
                    fDefaultAuthenticator.setAuthenticator(property);
                }
            }
            catch (Throwable aThrowable) {
                fConstants.logger.error("Unable to set default authenticator");
                fDefaultSunURLHandler.myProxyAuth = "Basic " + fEnvironment.getProxyAuthString();
            }
        }
        this.con = aURL.openConnection();
        // A socket factory can only be applied to an HTTPS connection; for any other connection
        // the constructor fails instead of ignoring it.
        if (aSSLSocketFactory != null) {
            if (this.con instanceof HttpsURLConnection) {
                ((HttpsURLConnection)this.con).setSSLSocketFactory(aSSLSocketFactory);
            }
            else {
                throw new IOException("Unable to honour setting the defined SSL socket factory");
            }
        }
        this.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
    }
    
    @Override
    public void connect() throws IOException {
        if (fDefaultSunURLHandler.myProxyAuth != null) {
            this.setRequestProperty("Proxy-Authorization", fDefaultSunURLHandler.myProxyAuth);
        }
        this.con.connect();
        // Fetching the input stream makes the JDK send the request and read the response, and it
        // caches the stream for later getInputStream calls.
        this.getInputStream();
    }
    
    @Override
    public void startFlush() {
    }
    
    @Override
    public void endFlush() {
    }
    
    @Override
    public InputStream getInputStream() throws IOException {
        if (this.myIs == null) {
            this.myIs = this.con.getInputStream();
        }
        return this.myIs;
    }
    
    @Override
    public fHTTPResponse isResponseOK() throws IOException {
        final HttpURLConnection tCon = (HttpURLConnection)this.con;
        fHTTPResponse myResponse;
        // HttpURLConnection returns -1 when the response is not valid HTTP; in that case the raw
        // status line at header index 0 is parsed instead.
        if (tCon.getResponseCode() != -1) {
            myResponse = new fHTTPResponse();
            myResponse.setResponse(tCon.getResponseCode());
            myResponse.setDescription(tCon.getResponseMessage());
        }
        else {
            final String response = tCon.getHeaderField(0);
            myResponse = new fHTTPResponse(response);
        }
        return myResponse;
    }
    
    @Override
    public void abort() {
        ((HttpURLConnection)this.con).disconnect();
    }
    
    @Override
    public void close() {
        // A repeated close returns here, so it does not disconnect again.
        if (this.isClosed) {
            return;
        }
        this.abort();
        super.close();
    }
    
    @Override
    public void setConnectTimeOut(final int aTimeOut) {
        this.con.setConnectTimeout(aTimeOut);
    }
}
