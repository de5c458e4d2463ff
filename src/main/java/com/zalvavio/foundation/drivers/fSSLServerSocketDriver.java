/*
 * Accepts TLS connections for a server driver. createServerSocket builds an SSL server socket from
 * the driver configuration, applies or records the cipher suites, installs a connection validator
 * and remembers whether client certificates are required. createDriver wraps each accepted socket
 * in an fSSLSocketDriver. validate then runs that socket's handshake on a helper thread and waits
 * up to the auth timeout, checking the peer chain afterwards when certificates are required.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.security.cert.X509Certificate;

public class fSSLServerSocketDriver extends fServerSocketDriver
{
    /**
     * Copied from the config's certificate-required flag when the server socket is built; read by
     * createDriver and by the post-handshake certificate check.
     */
    private boolean myClientRequired;
    
    public fSSLServerSocketDriver(String aName, fBaseDriverConfig aConfig, fAcceptHandler aHandler, fConnectionDetails.PROTOCOL_IDENTIFIER owner) throws IOException
    {
        super(aName, aConfig, aHandler, owner);
    }
    
    @Override
    ServerSocket createServerSocket(fBaseDriverConfig aConfig) throws IOException
    {
        // The config must be an fBaseSSLConfig; the context factory turns it into the SSLContext
        // whose server socket factory is used here.
        SSLContext sc = (SSLContext)fJDKHelper.getSSLContextFactory().getContext((fBaseSSLConfig)aConfig);
        ServerSocketFactory sf = sc.getServerSocketFactory();        
        // The adapter name is resolved to the local address to bind, along with the configured
        // port and backlog.
        SSLServerSocket s = (SSLServerSocket)sf.createServerSocket(aConfig.getPort(), aConfig.getBacklog(), InetAddress.getByName(aConfig.getAdapter()));
        try
        {
            s.setReceiveBufferSize(aConfig.getReadBufferSize());
             fBaseSSLConfig b = (fBaseSSLConfig)aConfig;
            s.setNeedClientAuth(b.getCertRequired());
            // Configured ciphers override the socket's own; when none are configured, the socket's
            // defaults are written back so the config shows what is actually enabled.
            if (b.getEnabledCiphers()!=null)
            {
                s.setEnabledCipherSuites(b.getEnabledCiphers());
            }
            else
            {
                b.setEnabledCiphers(s.getEnabledCipherSuites());
            }
            // Records every suite the provider supports, separately from the enabled list.
            b.setConfigredCiphers(s.getSupportedCipherSuites());
            logCipherList(aConfig, s.getEnabledCipherSuites());
            myContext.setConnectionValidator(fSubjectHelper.loadValidator(aConfig));
            myClientRequired = b.getCertRequired();        
            return s;
        }
        catch (IOException e)
        {
            // An IOException from any setup step closes the half-configured server socket before
            // it is rethrown.
            try
            {
                s.close();
            }
            catch (IOException ex){}
            throw e;
        }
    }
    
    /**
     * Logs one line per enabled cipher suite, tagged with the driver's URL.
     */
    private void logCipherList(fDriverConfig aDrvConfig, String[] aCipherList)
    {
        for (String s : aCipherList)
        {
            fConstants.logger.log("SSL CipherList for "+aDrvConfig.getURL()+" "+s);
        }
    }
    
    /**
     * Non-SSL drivers pass straight through. For SSL drivers, the HandshakeComplete constructor
     * blocks until the handshake ends or times out and throws IOException on failure, so a return
     * of true means the handshake succeeded.
     */
    public boolean validate(fDriver aDriver) throws IOException
    {
        if (aDriver instanceof fSSLSocketDriver)
        {
            new HandshakeComplete((SSLSocket) ((fSSLSocketDriver)aDriver).mySocket);
        }
        return true;
    }

    @Override
    protected fDriver createDriver(Socket theSocket) throws Exception
    {
        // Passes the certificate-required flag captured in createServerSocket, then sets the
        // protocol identifier to this server's.
        fSSLSocketDriver answer = new fSSLSocketDriver(theSocket, myContext, myClientRequired);
        answer.setProtocolIdentifier(getProtocolIdentifier());
        return answer;
    }
    /**
     * Links the asynchronous handshake callback to the blocking validate call. The accepting
     * thread waits on this object's monitor, and either handshakeCompleted or the helper thread's
     * failure path wakes it.
     */
    private class HandshakeComplete implements HandshakeCompletedListener
    {
        SSLSocket aSocket;
        boolean handShakeEnded = false;
        HandshakeComplete(SSLSocket aSocket) throws IOException
        {
            this.aSocket = aSocket;
            validate();
        }
        private void validate() throws IOException 
        {
            long st = 0;
            if (fConstants.logger.isInfoEnabled())
            {
                st = System.currentTimeMillis();
            }
            
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("SSL handshake starting with remote host : "+aSocket.getInetAddress().getHostAddress());
            }
            // The listener is added and the helper is started while this thread holds the monitor.
            // handshakeCompleted therefore blocks on the same monitor until wait releases it, and
            // cannot set the flag and notify before this thread is waiting.
            synchronized (this)
            {
                aSocket.addHandshakeCompletedListener(this);
                // Start the Handshake in the background
                try
                {
                    // Constructing the helper starts the handshake thread; if that fails, the
                    // socket is closed and an IOException is thrown.
                    new fSSLHandShake(aSocket);
                }
                catch (Throwable e)
                {
                	aSocket.close();
                    throw new IOException("Unable to allocate a SSL Handshake completion thread");
                }
                // Waits at most the auth timeout. A failed handshake also wakes this thread, but
                // handShakeEnded stays false, so a failure is reported as a timeout.
                if (!handShakeEnded)
                {
                    try
                    {
                        // wait releases the monitor while waiting; a timeout of 0 means no limit.
                        wait(config.getAuthTimeOut());
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt ends the wait early and counts as a timeout unless the flag
                        // was already set.
                        fConstants.logger.debug(e);
                    }
                }
            }
            if (!handShakeEnded)
            {
                fConstants.logger.error("SSL handshake time out failure with remote host : "+aSocket.getInetAddress().getHostAddress());
                try
	            {
					aSocket.close();
				}
	            catch (Exception ignore)
	            {
				}
                throw new IOException("Unable to complete SSL handshake within time frame");                
            }
            else
            {
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("SSL Handshake took "+(System.currentTimeMillis()-st));
                }
                // With client certificates required, every certificate in the peer chain must be
                // within its validity dates. Any exception, including a missing chain, rejects the
                // connection.
                if (myClientRequired)
                {
                    try
                    {
                        javax.security.cert.X509Certificate[] cc = aSocket.getSession().getPeerCertificateChain();
                        for (javax.security.cert.X509Certificate element : cc)
                        {
                            element.checkValidity();
                        }
                    }
                    catch (Exception e)
                    {
                        fConstants.logger.log("SSL Peer unverified. Peer host = "+aSocket.getInetAddress().getHostAddress()+" Reason: "+e.getMessage());                
                        throw new IOException("SSL Peer unverified");
                    }
                }
            }
        }
        /**
         * JSSE calls this when the handshake finishes. The flag is set under the monitor so the
         * waiting validate sees it, and the listener is removed afterwards so it does not fire on
         * later handshakes.
         */
        public void handshakeCompleted(HandshakeCompletedEvent event)
        {
            synchronized (this)
            {
                handShakeEnded = true;
                this.notifyAll();
            }
            event.getSocket().removeHandshakeCompletedListener(this);
        }
        /**
         * Runs startHandshake on a daemon thread so a stalled peer cannot keep the JVM alive; the
         * constructor starts the thread itself.
         */
        private class fSSLHandShake extends fThread
        {
            private SSLSocket mySSLSocket;
            fSSLHandShake(SSLSocket s)
            {
                mySSLSocket = s;
                setName("SSL-HandshakeThread-"+s.getInetAddress().getHostAddress());
                setDaemon(true);
                super.start();
            }
            public void run()
            {
                try
                {
                    // Blocks until the handshake ends; success is reported through
                    // handshakeCompleted, not from here.
                    mySSLSocket.startHandshake();
                }
                catch(Exception e)
                {
                    fConstants.logger.error("SSL handshake failure with remote host : "+mySSLSocket.getInetAddress().getHostAddress());
                    fConstants.logger.error(e.getMessage());
                    try
                    {
                        mySSLSocket.close();
                    }
                    catch (Exception ex)
                    {
                        
                    }
                    // Locks the outer listener, which is the monitor validate waits on.
                    synchronized (HandshakeComplete.this)
                    {
                        HandshakeComplete.this.notifyAll();
                    }

                }
            }
        }
    }
}
