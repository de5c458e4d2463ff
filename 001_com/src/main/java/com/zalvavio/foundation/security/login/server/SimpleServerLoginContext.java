/*
 * Performs a plain login. It reads the client's fSubject and rewrites each principal name to the
 * part before any @, followed by @ and the reverse-resolved remote host. These principals form an
 * authenticated subject, appended to the certificate subject's principals when client auth is
 * required. If authentication is mandatory without client auth and the subject is not exempt, the
 * subject is rebuilt as unauthenticated. The result is written back as an fDefaultResponse and the
 * subject is stored on the driver.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Basic authentication context
 * 
 */
public class SimpleServerLoginContext extends AbstractServerLoginContext
{
    /**
     * Constructor
     */
    public SimpleServerLoginContext()
    {
    }

    /**
     * Starts server authentication
     * 
     * @param driver
     *            client driver
     * @param in
     *            input stream linked to client driver
     * @param out
     *            output stream linked to client driver
     * 
     * @throws IOException
     * @throws fException
     */
    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in,
	    fEventOutputStream out) throws IOException, fException
    {
	// The client sends its subject first; only the names of its principals are used below.
	fSubject theirSubject = new fSubject();
	theirSubject.readExternal(in);
        Vector theirPs = theirSubject.getPrincipals();
        Vector myPs = new Vector();
        
        if (driver.isRequireClientAuth())
        {
            // Client auth is required but the driver has no certificate subject: login fails
            // without writing a reply.
            if (driver.getSubject() == null)
            {
                return new fDefaultResponse(false);
            }
            // The certificate principals become the base list that the rewritten client principals
            // are added to.
            myPs = driver.getSubject().getPrincipals();
        }
        String oldName;
        String newName;
        int index;
        String host;
        for (int i = 0; i < theirPs.size(); i++)
        {
            oldName = ((fPrincipal) theirPs.elementAt(i)).getName();
            index = oldName.indexOf("@");
            host = fReverseDNSUtility.resolveAddress(getRemoteAddress(driver));
            // For example, user@client from a peer resolved to h becomes user@h; a name without @
            // just gets @h appended.
            newName = index < 0 ? oldName : oldName.substring(0, index);
            newName += "@" + host;
            myPs.add(new fPrincipal(newName));
        }
	fSubject mySubject = new fSubject(myPs, true);
        // Without client auth and with authentication mandatory, a subject that is not exempt is
        // rebuilt as unauthenticated, so the reply reports failure.
        if (!driver.isRequireClientAuth() && fAuthentication.authenticationMandatory)
        {
            if (fAuthentication.isNotExempt(mySubject))
            {
                mySubject = new fSubject(myPs, false);
            }
        }
	// The reply is written and flushed before the subject is set on the driver, and the negotiator
	// reads that subject after this method returns.
	fDefaultResponse response = new fDefaultResponse(mySubject.isAuthenticated());
	out.writeExternalable(response);
	out.flush();

	driver.setSubject(mySubject);

	return response;
    }

    /**
     * Transport specific handling of SagCredentials
     * 
     * @param credentials
     * @param driver
     */
    void extractTransportCredentials(SagCredentials credentials, fDriver driver)
    {
        if( driver instanceof fSSLDriver)
        {
            fSSLDriver sslDriver = (fSSLDriver)driver;
            try
            {
                Certificate[] certs = sslDriver.getSSLSession().getPeerCertificates();
                // The chain is handed to the credentials only when the array's runtime type is
                // X509Certificate[].
                if (certs instanceof X509Certificate[])
                {
                    credentials.setX509CertChain((X509Certificate[])certs);
                }
            }
            catch (SSLPeerUnverifiedException e)
            {
                // Without a verified peer, for example under one-way SSL, the credentials are left
                // unchanged and the reason is logged only in debug mode.
                if (fAuthConstants.sDebug)
                {
                    fConstants.logger.log("Cannot retrieve client certificate chain - we are potentially using one-way SSL - " + e.getMessage());
                }
            }
        }
    }
}
