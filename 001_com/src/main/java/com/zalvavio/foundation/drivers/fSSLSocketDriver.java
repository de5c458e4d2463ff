/*
 * Opens TLS sockets for a driver and exposes the session and the peer identity. The public
 * constructors store the SSL attributes first and then create the socket, either by connecting a
 * new one or by layering TLS over a given socket. Both paths pick a factory through getSSLFact,
 * turn on hostname checking and run the handshake by asking for the session. They then check the
 * validity dates of the last peer certificate before assigning mySocket. The package-private
 * constructor wraps a socket it is given and leaves mySSLAttributes unset, and close and
 * getSubject work on whatever socket mySocket holds.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginContextSSLAttributes;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.cert.X509Certificate;

public class fSSLSocketDriver extends fSocketDriver implements fSSLDriver
{
    /**
     * Tick count taken just before the socket close; used only to log closes slower than 1000
     * ticks.
     */
    private long myStartCloseTime = 0;
    /**
     * Supplies the keystore, truststore, protocol, cipher and NSS settings to getSSLFact; stays
     * null when the two-argument constructor is used.
     */
    private fLoginContextSSLAttributes mySSLAttributes;
    /**
     * Defaults to true; when false, getSubject never reads the peer certificates.
     */
    private boolean requireClientAuth = true;
    /**
     * Built on the first pass through the certificate-alias branch of getSSLFact and reused by
     * later calls, so the keystore file is not read again.
     */
    private KeyManager[] customKeyManager;

    /**
     * Wraps a socket it is given without going through any socket factory, so mySSLAttributes
     * remains null.
     */
    fSSLSocketDriver(Socket theSocket, fLoginContext aContext) throws IOException
    {
        super(theSocket, aContext);
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
    }
    
    public fSSLSocketDriver(String host, int port,  fLoginContext context, fLoginContextSSLAttributes someAttributes) throws IOException
    {
        super(context);
        mySSLAttributes = someAttributes;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        init(host,port);
    }

    public fSSLSocketDriver(String host, int port,  fLoginContext context, Socket theSocket, fLoginContextSSLAttributes someAttributes) throws IOException
    {
        super(context);
        // Set before createSocket because getSSLFact dereferences these attributes on every
        // branch.
        mySSLAttributes = someAttributes;
        setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        createSocket(theSocket,host,port);
        // Runs only once createSocket has assigned mySocket, since a failed creation throws first.
        socketSetup();
    }
    
    /**
     * Layers TLS over an existing socket; autoClose is false, so closing the SSL socket on failure
     * leaves clientSocket open.
     */
    protected void createSocket(Socket clientSocket,String host, int port) throws IOException
    {
        SSLSocketFactory sf = null;
        try
        {
          sf = getSSLFact();
        }
        catch (Exception e)
        {
            // IOExceptions pass through unchanged, and any other failure, such as a keystore or
            // provider error, is wrapped so callers only ever see IOException.
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
        SSLSocket s = (SSLSocket)sf.createSocket(clientSocket,host, port,false);
        try
        {
            SSLParameters params = s.getSSLParameters();
            // Turns on hostname verification, so the handshake fails unless the peer certificate
            // matches host.
            params.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
            s.setSSLParameters(params);
            // getSession starts the handshake if it has not run; a failed handshake gives a
            // session without peer certificates, this call throws and control lands in the catch.
            // On success, the last certificate in the returned chain has its validity dates
            // checked.
            java.security.cert.Certificate[] cc = s.getSession().getPeerCertificates();
            ((java.security.cert.X509Certificate)cc[cc.length-1]).checkValidity();
            // Assigned only after both checks pass, so a rejected peer never becomes the driver's
            // socket.
            mySocket= s;
        }
        catch (Exception e)
        {
            try
            {
                // Close errors are ignored so that the original failure is the one reported.
                s.close();
            }
            catch (IOException ex)
            {
            
            }
            fConstants.logger.info(e);
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
    }
    
    /**
     * Connects a new TLS socket with the configured connect timeout, instead of letting the
     * factory connect without one.
     */
    @Override
    protected void createSocket(String host, int port) throws IOException
    {
        SSLSocket s = null;
        try
        {
            SSLSocketFactory sf = getSSLFact();
            // Created unconnected so the SSL parameters are in place before the connection is
            // made.
            s = (SSLSocket)sf.createSocket();
            SSLParameters params = s.getSSLParameters();
            params.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
            s.setSSLParameters(params);
            // A null address binds to an ephemeral port on the wildcard local address.
            s.bind(null);
            s.connect(new InetSocketAddress(host, port), fConnectionSettings.getSocketConnectTimeout());
            
            // As in the layered variant, asking for the session drives the handshake, and the
            // dates of the last chain entry are checked afterwards.
            java.security.cert.Certificate[] cc = s.getSession().getPeerCertificates();
            ((java.security.cert.X509Certificate)cc[cc.length-1]).checkValidity();
            mySocket= s;
        }
        catch (Exception e)
        {
            try
            {
                // s is still null when getSSLFact or createSocket failed, so there is nothing to
                // close.
                if (s!=null)
                {
                    s.close();
                }
            }
            catch (Exception ex)
            {
                
            }
            if (e instanceof IOException)
            {
                throw (IOException)e;
            }
            throw new IOException(e);
        }
    }
    
    /**
     * Picks the factory in a fixed order: the NSS FIPS flag first, then the NSS crypto flag. Next,
     * when no keystore path, truststore path or protocol is set, it uses either an alias-aware
     * context or the JVM default factory. Otherwise it uses a custom factory built from the
     * attributes.
     */
    private SSLSocketFactory getSSLFact() throws Exception
    {
        if (fDriverConstants.sUseNSSFIPS)
        {
            return new fCustomNSSSocketFactory(mySSLAttributes.getKeyStorePass(), mySSLAttributes.getPKCS11NSSConfigFile(), 
                                               mySSLAttributes.getPKCS11NSSName(), mySSLAttributes.getProtocol(), 
                                               mySSLAttributes.getEnabledCiphers());
        }
        
        if (fDriverConstants.sUseNSSCrypto)
        {
            return new fCustomNSSCryptoSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), 
                                                     mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), 
                                                     mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), 
                                                     mySSLAttributes.getEnabledCiphers(), mySSLAttributes.getPKCS11NSSConfigFile(),
                                                     mySSLAttributes.getPKCS11NSSName());
        }

        // All three settings must be null to reach this branch; setting any one of them selects
        // fCustomSSLSocketFactory below.
        if (mySSLAttributes.getKeyStorePath() == null &&
            mySSLAttributes.getTrustStorePath() == null &&
            mySSLAttributes.getProtocol() == null)
        {
            // allow use of Certificate alias to decide which key is presented
            if (fConnectionSettings.sCertificateAlias!=null && fConnectionSettings.sCertificateAlias.length()!=0) 
            {
            	try
				{   
		            // The context protocol is the first entry in the protocol list of the JVM
		            // default context.
		            SSLContext sslContext = SSLContext.getInstance(SSLContext.getDefault().getDefaultSSLParameters().getProtocols()[0]);
					if(customKeyManager==null)
					{
						KeyManagerFactory fact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
						KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
						// The keystore path and password come from the javax.net.ssl properties
						// read through fSystemConfiguration; try-with-resources closes the stream
						// even if load throws.
						try (FileInputStream fis = fFile.openFileInputStream(fSystemConfiguration.getProperty("javax.net.ssl.keyStore"))) { //$NON-NLS-1$

							keyStore.load(fis, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray()); //$NON-NLS-1$
						}

						// The keystore password is reused as the key password.
						fact.init(keyStore, fSystemConfiguration.getProperty("javax.net.ssl.keyStorePassword").toCharArray()); //$NON-NLS-1$
						KeyManager[] kms = fact.getKeyManagers();
						// Only the first key manager is wrapped, cast to X509KeyManager.
						customKeyManager = new KeyManager[]{new fCustomKeyManager((X509KeyManager)kms[0])};
					}

	                // Null trust managers and a null random source make the context fall back to
	                // the platform defaults.
	                sslContext.init(customKeyManager, null, null);
		            return sslContext.getSocketFactory();
				}
				catch (Exception e)
				{
					fConstants.logger.debug(e);
					// Logged only at debug level, then rethrown for createSocket to wrap in an
					// IOException.
					throw e;
				}
            }
            else
            {
            	fConstants.logger.warn("Getting Default SSL SocketFactory");
            	// The default factory relies on the JVM's own keystore and truststore settings.
            	return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
        }
        return new fCustomSSLSocketFactory(mySSLAttributes.getKeyStorePath(), mySSLAttributes.getKeyStorePass(), 
                                           mySSLAttributes.getKeyStoreCert(), mySSLAttributes.getTrustStorePath(), 
                                           mySSLAttributes.getTrustStorePass(), mySSLAttributes.getProtocol(), 
                                           mySSLAttributes.getEnabledCiphers());
    }


    
    /**
     * Package-private setter; passing false stops getSubject from reading the peer certificates.
     */
    void setRequireClientAuth(boolean required)
    {
        requireClientAuth = required;
    }
    
    public boolean isRequireClientAuth()
    {
        return requireClientAuth;
    }
    
    public boolean isSecure()
    {
        return true;
    }

    /**
     * Extracts the subject from the socket's SSL session on demand and caches any non-null result;
     * when client auth is not required it returns mySubject as it stands, which may be null.
     */
    public fSubject getSubject()
    {
        if (mySubject==null && isRequireClientAuth())              
        {
            mySubject = fSubjectHelper.extractSubject(mySocket, ((SSLSocket) mySocket).getSession(), myAuthHandler);
        }
        return mySubject;
    }
    
    /**
     * Marks the driver closed first, then closes the socket while a watcher task is scheduled. The
     * finally block removes the watcher whether the close succeeds or throws.
     */
    public void close() throws IOException, fException
    { 
        setClosed(true);
        CloseWatcher someWatch = new CloseWatcher();
        fThreadScheduler.getInstance().addTask(someWatch, 40000);
        try
        {
            super.remove();
            // log how long a socket close took if slow..
            myStartCloseTime = fTimer.getTicks(); 

            try
            {
                // With linger disabled, close returns without waiting for unsent data; errors here
                // are ignored so the close still happens.
                mySocket.setSoLinger(false, 10);
            }
            catch (Exception ex)
            {
                
            }
            
            mySocket.close();
            // A close slower than 1000 ticks is logged at info level with the measured duration.
            if ( (fTimer.getTicks() - myStartCloseTime) > 1000 )
            {
                fConstants.logger.info("Socket Close took " + (fTimer.getTicks() - myStartCloseTime) );
            }

            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: NSPS: "+getId()+" disconnected.");
            }
        }
        finally
        {
            fThreadScheduler.getInstance().delTask(someWatch);
        }
    }

    /**
     * Asking for the session starts the handshake if it has not run yet.
     */
    public SSLSession getSSLSession()
    {
        return ((SSLSocket)mySocket).getSession();
    }

    /**
     * Watchdog whose only job is to log an error when it fires. close adds it before closing and
     * deletes it in finally, so it fires only if the close has not returned by the time the
     * scheduler runs it.
     */
    public static class CloseWatcher extends fScheduledTask
    {
        @Override
        public void execute()
        {
            fConstants.logger.error("SSL-Socket> Close thread is blocked");
        }

        @Override
        public long reSchedule()
        {
            return -1;
        }
        
        @Override
        public String getName()
        {
            return "I/O Close monitor";
        }
    }
}
