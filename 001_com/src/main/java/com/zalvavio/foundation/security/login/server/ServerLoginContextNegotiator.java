/*
 * Reads the first byte a newly accepted connection sends and decides how to handle it. A web
 * policy request, or a protocol header claimed by a registered interceptor, hands the connection
 * off and ends login. A UM_HEADER_START prefix starts a ConnectHeader exchange that picks the
 * highest release offered. Otherwise the single marker bytes -2, -3 or 0 select SASL, deprecated
 * JAAS or no authentication for a native client. The chosen AbstractServerLoginContext then runs
 * the login on the same streams, after which the release is checked against the server's supported
 * set. Bytes peeked during detection are pushed back with rollback, so later readers see an
 * unchanged stream.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.intercept.InterceptHandlers;
import com.zalvavio.foundation.intercept.PolicyServerIntercept;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class ServerLoginContextNegotiator extends AbstractServerLoginContext
{
    /**
     * Decides whether a first byte equal to the policy request marker is handled as a policy
     * request; it is fixed per instance by the constructor argument.
     */
    private final boolean isPolicyServerEnabled;
    /**
     * Read once from the system configuration at construction, defaulting to false; it decides
     * whether the -3 deprecated JAAS marker is accepted or the connection is closed.
     */
    private final boolean isLegacyJAASEnabled;

    public ServerLoginContextNegotiator(boolean isPolicyServerEnabled)
    {
        this.isPolicyServerEnabled = isPolicyServerEnabled;
        isLegacyJAASEnabled = fSystemConfiguration.getBoolean("Nirvana.enable.legacy.jaas.auth", false);
    }
    
    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out) throws IOException, fException
    {
        // Consumes the first byte; each detector below either rolls it back or uses it to pick the
        // path.
        byte f = in.readByte();
        // Policy and interceptor checks run before any login protocol, so those connections never
        // get a login reply. Both hand-offs return an unauthenticated fDefaultResponse with its
        // second flag set, which the login paths below never set.
        if (checkForPolicyRequest(f, driver, in, out))
        {
            return new fDefaultResponse(false, true);
        }
        
        if (checkForDriverIntercept(f, driver, in, out))
        {
            return new fDefaultResponse(false, true);
        }
        
        // These stay UNKNOWN unless a header or a marker byte sets them; an UNKNOWN authMode ends
        // at the switch with a failed response.
        AuthenticationMode authMode = AuthenticationMode.UNKNOWN;
        ConnectionMode connectionMode = ConnectionMode.UNKNOWN;
        ReleaseIdentifiers releaseVersion = ReleaseIdentifiers.UNKNOWN;
        ReleaseIdentifier releaseIdentifier = ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
        boolean isNativeClient = false;
        // checkForNativeUM consumes the rest of the prefix only when all of it matches, so the
        // ConnectHeader is read from the byte after the prefix.
        if (checkForNativeUM(f, in))
        {
            ConnectHeader connectHeader = new ConnectHeader();
            connectHeader.readExternal(in);
            authMode = connectHeader.getAuthenticationMode();
            connectionMode = connectHeader.getConnectionMode();
            releaseIdentifier = connectHeader.getRemoteReleaseVersion();
            List<ReleaseIdentifiers> supportedReleases = connectHeader.getSupportedReleases();
            // Sorting in ascending order puts the highest release the peer offers last, so the
            // next line picks it; for example, offers R3, R1, R2 sort to R1, R2, R3 and R3 is
            // chosen.
            supportedReleases.sort(ReleaseIdentifiers::compareTo);

            
            releaseVersion = supportedReleases.get(connectHeader.getSupportedReleases().size() - 1 );
            if (releaseVersion == ReleaseIdentifiers.UNKNOWN)
            {
                throw new fAuthenticationException("Unknown release, connection rejected");
            }
            
            // Replies with the same authentication mode, only the chosen release and UM_SERVER as
            // this side's mode, flushed before login so the peer can go on.
            ConnectHeader connectResponse = new ConnectHeader(authMode, Collections.singletonList(releaseVersion), ConnectionMode.UM_SERVER, new HeaderMap());
            connectResponse.writeExternal(out);
            out.flush();
        }
        else
        {
            // Without the header prefix the peer is a native client whose first byte is an
            // authentication marker; binary compression is switched off on both streams for it.
            isNativeClient = true;
            in.setCanCompressBinary(false);
            out.setCanCompressBinary(false);
            
            if(f == -2)
            {
                authMode = AuthenticationMode.SASL;
            }
            else if(f == -3)
            {
                if (!isLegacyJAASEnabled)
                {
                    fConstants.logger.warn("JAAS authentication is disabled. In order to enable it, please set Nirvana.enable.legacy.jaas.auth to true.");
                    
                    // The driver is closed and a failed response returned without writing any
                    // reply to the client.
                    driver.close();
                    return new fDefaultResponse(false);
                }
                authMode = AuthenticationMode.JAAS_DEPRECATED;
            }
            else
            {
                // Any other byte belongs to the login payload, so it is pushed back for the login
                // context to read. Only 0 selects NONE; any other value leaves authMode UNKNOWN
                // and fails at the switch.
                in.rollback(f);
                if (f == 0)
                {
                    authMode = AuthenticationMode.NONE;
                } 
            }
        }
        
        fSubject originalSub = null;
        AbstractServerLoginContext loginContext = null;
        switch (authMode)
        {
            case JAAS_DEPRECATED:
                loginContext = new DeprecatedJAASServerLoginContext();
                break;
            case NONE:
                loginContext = new SimpleServerLoginContext();
                break;
            case SASL:
                loginContext = new SASLServerLoginContext();
                break;
            case UNKNOWN:
            default:
                return new fDefaultResponse(false);
        }
        // Captured before login because the login context may replace the driver's subject; after
        // a successful login this certificate subject is compared with the new one.
        if (driver.isRequireClientAuth())
        {
            originalSub = driver.getSubject();
        }

        // The delegated context reads the credentials from the same streams;
        // SimpleServerLoginContext, for one, writes its own reply and sets the driver's subject.
        final fLoginResponse response = loginContext.login(driver, in, out);
        
        // A subject name containing realm- overrides the mode with UM_SERVER; otherwise a native
        // client sends one more byte after login, which is looked up to give its release.
        if (driver.getSubject().getName().contains("realm-"))
        {
            connectionMode = ConnectionMode.UM_SERVER;
        }
        else if (isNativeClient)
        {
            connectionMode = ConnectionMode.NATIVE_CLIENT;
            releaseVersion = ReleaseIdentifiers.lookup(in.read(), 0);
            releaseIdentifier = releaseVersion.getReleaseIdentifier();
        }
                        
        // Runs even when authentication failed, so an unsupported release throws IOException
        // instead of returning the failed response.
        if (!ReleaseIdentifiers.getServerSupportedReleases().contains(releaseVersion))
        {
            Constants.logger.log("Unsupported factory version requested, Currently supported messaging versions are from "
                    + ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE + " to "
                    + ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE + ", " + "Client requested "
                    + releaseVersion + ", closing connection");
            // Throw exception as soon as the client version is not supported.
            throw new IOException("Unsupported messaging version requested");
        }
        
        if(response.authenticated())
        {
            // Checked only when client auth was required and JAAS is off. The login user must
            // equal the certificate user, ignoring case: certificate user Alice with login alice
            // passes, but bob throws.
            if (originalSub != null)
            {
                // ensure that this new certified subject has not changed from certificate
                if (!fAuthentication.isJAASEnabled())
                {
                    final fSubject subject = driver.getSubject();
                    if (subject != null)
                    {
                        if (!originalSub.getUser().equalsIgnoreCase(subject.getUser()))
                        {
                            throw new fAuthenticationException("Login subject=" + subject 
                                + " conflicts with certified subject=" + originalSub);
                        }
                    }
                }
            }
            // Success is reported with the negotiated release, mode and identifier in place of the
            // context's own response; a failure returns that response unchanged.
            return new ServerCompletedLoginResponse(releaseVersion, connectionMode, releaseIdentifier);
        }

        return response;
    }
    
    
    /**
     * Returns true only when f and the next UM_HEADER_START.length - 1 bytes all match
     * UM_HEADER_START, leaving the stream just after the prefix. On a short read or a mismatch
     * only the extra bytes are rolled back; f stays consumed, and the caller decides what to do
     * with it.
     */
    private boolean checkForNativeUM(byte f, fEventInputStream in) throws IOException
    {
        if (f == Constants.UM_HEADER_START[0])
        {
            byte[] test = new byte[Constants.UM_HEADER_START.length - 1];
            int readBytes = in.read(test);
            if (readBytes != test.length)
            {
                // A short read, say 2 of 3 expected bytes, puts back just the 2 received.
                in.rollback(test, 0, readBytes);
                return false;
            }
            
            for (int x = 0; x < test.length; x++)
            {
                if (test[x] != Constants.UM_HEADER_START[x + 1])
                {
                    in.rollback(test, 0, readBytes);
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Check for policy server request and handle it if necessary
     * 
     * @param f
     *            first byte
     * @param driver
     *            remote driver
     * @param in
     *            client input stream
     * @param out
     *            client output stream
     * @return true if the connection is for policy server request only
     */
    private boolean checkForPolicyRequest(byte f, fDriver driver, fEventInputStream in,
            fEventOutputStream out)
    {
        // Only the first byte is compared with the policy marker; when the feature is disabled
        // such a byte falls through to the other checks.
        if (f == PolicyServerIntercept.sPolicyRequest[0])
        {
            if (isPolicyServerEnabled)
            {
                if (PolicyServerIntercept.myPolicyHandler != null)
                {
                    fConstants.logger.info("Web policy request received for " + driver.getId());
                    // The handler reads the whole request, so the consumed byte is pushed back
                    // first.
                    in.rollback(f); // rollback the byte read
                    PolicyServerIntercept.myPolicyHandler.handlePolicyRequest(driver, in, out);
                }
                else
                {
                    fConstants.logger
                            .info("Web policy request received for " + driver.getId() + " but no policy server configured");
                    // With no handler the connection is dropped; failures while closing the
                    // streams or the driver are ignored, since the connection is being discarded
                    // either way.
                    try
                    {
                        in.close();
                        out.close();
                    }
                    catch (Exception e)
                    {
                        // the connection may already be closed, ignore it
                    }
                    try
                    {
                        driver.close(); // this make sure all driver resources are
                        // released
                    }
                    catch (fException e1)
                    {
                        // ignore this
                    }
                    catch (IOException e)
                    {
                        // ignore this
                    }
                }
                // True in both branches, so the caller ends login whether or not a handler served
                // the request.
                return true;
            }
        }
        return false;
    }

    /***
     * Checks if this connection is part of an existing intercept driver. If it is it hands off the connection to the driver and returns true
     * 
     * @param f
     *            first byte of the connection stream
     * @param driver
     *            the driver we got from the accept
     * @param in
     *            the driver inputstream
     * @param out
     *            the driver outputstream
     * @return true if the connection was accepted by an interceptor
     * @throws IOException 
     * @throws fException 
     */
    private boolean checkForDriverIntercept(byte f, fDriver driver, fEventInputStream in,
            fEventOutputStream out) throws IOException, fException
    {
        // Skipped when no interceptors are registered, so ordinary logins read nothing extra here.
        if (InterceptHandlers.myInterceptors.size() != 0)
        {
            // Peeks at most myInterceptorDetectionSize bytes, capped by in.available(), plus one
            // slot for f; for example, 5 available bytes and a detection size of 16 give a 6-byte
            // buffer with f at index 0.
            int size = Math.min(in.available(), InterceptHandlers.myInterceptorDetectionSize) + 1;
            byte[] bFromClient = new byte[size];
            bFromClient[0] = f;
            int bytesLeft = size - 1;
            int readBytes = in.read(bFromClient, 1, bytesLeft);
            // The peeked bytes go straight back onto the stream, so bFromClient is only a copy
            // used for matching, while f stays consumed.
            in.rollback(bFromClient, 1, readBytes); // rollback all read bytes apart from first
                                                    // bytes
            for (int i = 0; i < InterceptHandlers.myInterceptors.size(); i++)
            {
                final fConnectionInterception interception = InterceptHandlers.myInterceptors
                        .elementAt(i);
                // A header is compared only when offset plus header length is within readBytes,
                // the count peeked after f; the offset indexes bFromClient, where index 0 holds f.
                if ((interception.getStreamOffset() + interception.getUniqueHeader().length) <= readBytes)
                {
                    byte[] header = interception.getUniqueHeader();
                    boolean headerMatch = true;
                    int offset = interception.getStreamOffset();
                    for (int j = 0; j < header.length; j++)
                    {
                        if (bFromClient[offset + j] != header[j])
                        {
                            headerMatch = false;
                            break;
                        }
                    }
                    if (headerMatch)
                    {
                        // On a match f is pushed back as well, so the interceptor reads the stream
                        // from its start.
                        in.rollback(bFromClient, 0, 1);
                        fConstants.logger.info("Found connection for interceptor "
                                + interception.getName());
                        // A restricted interceptor ends the whole login with fException instead of
                        // trying the other interceptors.
                        if (interception.isRestricted())
                        {
                            fConstants.logger.error("License does not permit creating an AMQP, MQTT or STOMP connection");
                            throw new fException("License does not permit creating an AMQP, MQTT or STOMP connection");
                        }
                        try
                        {
                            if (interception.acceptDriver(driver, in, out, bFromClient))
                            {
                                return true;
                            }
                            // not accepted, take back the first byte and try the next interceptor
                            in.readByte();
                        }
                        catch (Throwable t)
                        {
                            fConstants.logger.info("Failed to intercept connection correctly, see following stack trace for details");
                            fConstants.logger.warn(t);
                            // Any Throwable from acceptDriver is logged and rethrown as an
                            // IOException that carries only its message.
                            throw new IOException(t.getMessage());
                        }
                    }
                }
            }
        }
        // Reached when no interceptor accepted; f is still consumed and the peeked bytes are back
        // on the stream.
        return false;
    }    
}
