/*
 * Provides a socket factory whose client key is chosen by fCustomKeyManager. On first use,
 * getSSLSocketFactory loads the keystore named by the javax.net.ssl.keyStore property, wraps its
 * first key manager and builds a TLS context. Every createSocket overload then delegates to the
 * resulting factory, while the cipher suite queries are answered by the JVM default factory.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;

/**
 * SSLSocketFactory implementation that uses a custom KeyManager
 */
public class fSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Delegate factory, null until the first successful build; a failed build leaves it null so
     * the next call tries again.
     */
    private SSLSocketFactory sslFact;

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException 
    {
        return getSSLSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress host, int port, InetAddress localHost, int localPort) throws IOException 
    {
        return getSSLSocketFactory().createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException 
    {
        return getSSLSocketFactory().createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException 
    {
        return getSSLSocketFactory().createSocket(host, port, localHost, localPort);
    }
    

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return getSSLSocketFactory().createSocket(socket, host, port, autoClose);
    }
    
    /**
     * Builds the delegate on first use; any failure while loading the keystore or setting up the
     * context is wrapped in an IOException.
     */
    private SSLSocketFactory getSSLSocketFactory() throws IOException 
    {
        if (sslFact==null)
        {
            KeyStore myKeyStore;
            FileInputStream fis = null;
            try 
            {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                myKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                try 
                {
                    // The finally block closes the stream whether or not load succeeds.
                    fis = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"));
                    myKeyStore.load(fis, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                } 
                finally 
                {
                    if (fis!=null)
                    {
                        fis.close();
                    }
                }
                // The keystore password is reused as the key password.
                kmf.init(myKeyStore, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray());
                KeyManager[] kms = kmf.getKeyManagers();
                KeyManager[] customKmf = new KeyManager[1];
                // Only the first key manager is wrapped, cast to X509KeyManager.
                customKmf[0] = new fCustomKeyManager((X509KeyManager)kms[0]);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null trust managers and a null random source fall back to the platform defaults.
                sslContext.init(customKmf, null, null);
                sslFact = sslContext.getSocketFactory();
            } 
            catch (Exception e) 
            {
                throw new IOException(e);
            } 
        }
        return sslFact;
    }

    /**
     * Answered by the JVM default factory, not by the delegate built in getSSLSocketFactory.
     */
    @Override
    public String[] getDefaultCipherSuites() 
    {
        SSLSocketFactory fact = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return fact.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() 
    {
        SSLSocketFactory fact = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return fact.getSupportedCipherSuites();
    }
}
