package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.ConnectHeaders;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zallador.security.jaas.login.SagCredentials;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Util class for login component
 *
 */
public class Util {
    /**
     * Extracts as much connection information from the supplied client as possible to enable better authentication
     *
     * @param creds the credentials to add the info to
     * @param driver the client driver to apply extract info from
     * @throws fAuthenticationException If anything goes wrong when extracting the information
     */
    public static void extractDriverCredentials(SagCredentials creds, fDriver driver) throws fAuthenticationException
    {
        // Certificates are only taken when the driver is SSL and client authentication was
        // required.
        if ((driver instanceof fSSLDriver) && driver.isRequireClientAuth())
        { // SSL secured connection and client authentication required
            // extract certificate
            fSSLDriver sslDriver = (fSSLDriver) driver;
            try
            {
                Certificate[] cert = sslDriver.getSSLSession().getPeerCertificates();
                // The chain is only attached when the runtime array type is X509Certificate[], not
                // merely when each element is one.
                if (cert instanceof X509Certificate[])
                {
                    creds.setX509CertChain((X509Certificate[]) cert);
                }
            }
            catch (SSLPeerUnverifiedException e)
            {
                // One way SSL probably, cannot add the cert as they didn't send one - logging what may cause it
                if (fAuthConstants.sDebug)
                {
                    fConstants.logger.log("Cannot retrieve client certificate chain - we are potentially using one-way SSL - "
                            + e.getMessage());
                }
            }
        }
    
        // A remote host that the caller already set is kept. A failed resolution leaves the
        // property unset instead of null.
        if (!creds.hasExtendedProperty("UM_REMOTE_HOST"))
        {
            // Add the resolved remote address
            String actualSource = fReverseDNSUtility.resolveAddress(getRemoteAddress(driver));
            if (actualSource != null)
            {
                creds.setExtendedProperty("UM_REMOTE_HOST", actualSource);
            }
        }
    
        if (driver instanceof ConnectHeaders)
        {
            // enrich Connection Header
            final Map<String, String> extraConnectHeaders = ((ConnectHeaders)driver).getExtraConnectHeaders();
            // A null or empty header map adds nothing to the credentials.
            if (extraConnectHeaders != null && extraConnectHeaders.size() > 0)
            {
                creds.setHeaderFields(extraConnectHeaders);
    
                if (fConstants.logger.isLogEnabled())
                {
                    StringBuilder message = new StringBuilder("Added extra header entry: ");
                    for (Map.Entry<String,String> entry : extraConnectHeaders.entrySet())
                    {
                        message.append("[").append(entry.getKey()).append(" : ").append(entry.getValue()).append("],");
                    }
                    // This removes the trailing comma; the map is non-empty, so at least one entry
                    // was appended.
                    message.deleteCharAt(message.length()-1);
                    fConstants.logger.trace(message.toString());
                }
            }
        }
    }
    
    /**
     * Method to extract the remote address of the client connecting to this driver.
     *
     * @param driver
     *            the driver who we are trying to ascertain the remote hosts address of
     * @return the best guess at who the driver is
     * @throws fAuthenticationException
     *             Thrown if the remote address cannot be ascertained.
     */
    public static String getRemoteAddress(fDriver driver) throws fAuthenticationException
    {
        String src = null;
        // HTTP sessions report the client host directly. This cast assumes nhp and nhps drivers
        // are always fHTTPDSession.
        if ((driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp)
                || (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps))
        {
            src = ((fHTTPDSession) driver).getClientHost();
        }
        else if (driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm)
        {
            // Shared-memory connections are always local.
            src = "localhost";
        }
        if ((src == null) || src.equalsIgnoreCase("unknown"))
        {
            String id = driver.getId();
            int index = id.lastIndexOf(":");
            if (index == -1)
            {
                // An id with no ':' gives no address, so authentication fails.
                throw new fAuthenticationException("Authentication failed on remote address, connection ID was: " + id);
            }
            src = id.substring(0, index);
        }
        return src;
    }

}
