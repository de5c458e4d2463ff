/*
 * Runs the server side of a connection handshake and hands the actual authentication to a login
 * context chosen for the requested mode. For UNIVERSAL_MESSAGING streams it reads the client's
 * ConnectHeader and picks the highest release the client offers that the server supports for that
 * connection mode. It fills in a default authentication mode, writes a header back and fails if no
 * release was agreed. Other streams are treated as legacy, and one leading byte decides the mode.
 * After the delegated login succeeds, it checks the legacy version, compares the certified subject
 * with the logged-in one and returns the agreed release and connection mode.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.StreamType;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.Defs;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;
import com.zalvavio.foundation.security.login.events.HeaderMap;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Negotiates the correct LoginContext
 *
 */
public class ServerLoginContextNegotiator extends AbstractServerLoginContext
{
    /**
     * Reads and sets up the supplied drivers login context.
     *
     * @param driver
     *            the driver being logged in
     * @param in
     *            the input stream to read from
     * @param out
     *            the output stream to write to
     *
     * @return the login response
     *
     * @throws IOException
     *             Thrown if there is a communication error or the login is
     *             unsuccessful
     * @throws fAuthenticationException
     *             Thrown if the authentication fails or subjects conflict
     *
     */
    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out)
                                            throws IOException, fAuthenticationException
    {
        // Captured before delegating, because the chosen login context may replace the driver's
        // subject; the copy is compared against the post-login subject further down.
        fSubject driverSubject = null;
        if (driver.isRequireClientAuth())
        { // if we require authentication then retrieve subject
          // from original driver
          driverSubject = driver.getSubject();
        }
    
        // Every negotiation value starts as UNKNOWN so the legacy path, which reads no header,
        // still has defined values until it fills them in after login.
        AuthenticationMode authenticationMode = AuthenticationMode.UNKNOWN;
        ConnectionMode connectionMode = ConnectionMode.UNKNOWN;
        ReleaseIdentifiers requestedReleaseIdentifier = ReleaseIdentifiers.UNKNOWN;
        ReleaseIdentifier clientReleaseIdentifier = ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier();
    
        boolean legacy = false;
    
        // Only this stream type carries a ConnectHeader; any other stream type takes the legacy
        // single-byte path below.
        if (driver.getStreamType() == StreamType.UNIVERSAL_MESSAGING)
        {
            // reads connect header
            final ConnectHeader connectHeader = new ConnectHeader();
            // Reads the client's header from the input stream before anything is written, so the
            // client must send its header first.
            connectHeader.readExternal(in);
    
            authenticationMode = connectHeader.getAuthenticationMode();
            connectionMode = connectHeader.getConnectionMode();
            clientReleaseIdentifier = connectHeader.getRemoteReleaseVersion();
    
            List<ReleaseIdentifier> releases = connectHeader.getSupportedReleases();
    
            for (ReleaseIdentifier supportedRelease : releases)
            {
                // Each offered release is looked up by protocol and fix; releases this server does
                // not recognise are skipped rather than failing the negotiation.
                ReleaseIdentifiers candidate = ReleaseIdentifiers.lookup(supportedRelease.getProtocol(),
                                                                                supportedRelease.getFix());
                if (candidate == ReleaseIdentifiers.UNKNOWN)
                    continue;
    
                // Keeps the highest acceptable candidate seen so far, so list order does not
                // matter. For example, if two supported releases are offered and the second
                // compares greater, the second wins whichever comes first.
                if (connectionMode == ConnectionMode.UM_SERVER)
                {
                    // Server to Server connection
                    if (ReleaseIdentifiers.getServerToServerSupportedReleases().contains(candidate)
                            && (requestedReleaseIdentifier == ReleaseIdentifiers.UNKNOWN || candidate.getReleaseIdentifier()
                                    .compareTo(requestedReleaseIdentifier.getReleaseIdentifier()) > 0))
                        requestedReleaseIdentifier = candidate;
                }
                else
                {
                    // Every mode other than UM_SERVER, including NATIVE_ADMIN, is first matched
                    // against the general server list and narrowed further below.
                    if (ReleaseIdentifiers.getServerSupportedReleases().contains(candidate)
                            && (requestedReleaseIdentifier == ReleaseIdentifiers.UNKNOWN || candidate.getReleaseIdentifier()
                                    .compareTo(requestedReleaseIdentifier.getReleaseIdentifier()) > 0))
                        requestedReleaseIdentifier = candidate;
                }
            }
    
            // An admin connection whose best release is not in the admin list is reset to UNKNOWN,
            // which makes it fail below instead of falling back to a lower release.
            if ((connectionMode == ConnectionMode.NATIVE_ADMIN) &&
                !ReleaseIdentifiers.getAdminClientSupportedReleases().contains(requestedReleaseIdentifier))
            {
                // admin connections must use a release supported for admin clients
                requestedReleaseIdentifier = ReleaseIdentifiers.UNKNOWN;
            }
    
            // A client that states no authentication mode gets SASL when authentication is
            // mandatory, otherwise NONE.
            if (authenticationMode == AuthenticationMode.UNKNOWN)
            {
                if (fAuthentication.authenticationMandatory)
                    authenticationMode = AuthenticationMode.SASL;
                else
                    authenticationMode = AuthenticationMode.NONE;
            }
    
            // Any agreed release is answered with UM_SERVER as the connection mode; only a failed
            // negotiation answers UNKNOWN.
            final ConnectionMode responseConnectionMode = (requestedReleaseIdentifier == ReleaseIdentifiers.UNKNOWN) 
                                                                                ? ConnectionMode.UNKNOWN 
                                                                                : ConnectionMode.UM_SERVER;
            
            // The reply lists exactly one release, the chosen one, or UNKNOWN's identifier when
            // nothing matched.
            new ConnectHeader(authenticationMode,
                              Collections.singletonList(requestedReleaseIdentifier.getReleaseIdentifier()),
                              responseConnectionMode,
                              new HeaderMap()).writeExternal(out);
    
            out.flush();
    
            // The reply is written and flushed before this check, so the client receives the
            // UNKNOWN answer before the connection is rejected.
            if (requestedReleaseIdentifier == ReleaseIdentifiers.UNKNOWN)
            {
                if (connectionMode == ConnectionMode.NATIVE_ADMIN)
                {
                    throwUnsupportedAdminConnectionReleaseVersionRequested(connectHeader.getSupportedReleases().toString());
                }
                else
                {
                    throwUnsupportedMessagingVersionRequested(connectHeader.getSupportedReleases().toString());
                }
            }
        }
        else
        {
            // This is a legacy connection - backwards compatibility
            // reads initial binary/string indicating the type of login
            legacy = true;
            // Compression is turned off on both streams for legacy clients before any data is
            // exchanged.
            in.setCanCompressBinary(false);
            out.setCanCompressBinary(false);
            // Reads one byte into the buffer; len keeps the count actually read so the rollback
            // below pushes back the same amount.
            byte[] theData = new byte[1];
            final int len = in.read(theData);
            // For the SASL marker the byte is consumed and not rolled back, so the SASL context
            // starts reading after it.
            if (theData[0] == Defs.AuthType_SASL)
            { // legacy JAAS login, handled as SASL
                authenticationMode = AuthenticationMode.SASL;
            }
            else
            {
                // A JAAS marker byte is refused outright.
                if (theData[0] == Defs.AuthType_JAAS)
                { // DH/JAAS auth no longer supported
                    throw new fAuthenticationException("Legacy client JAAS authentication is not supported since v10.11");
                }
                // A zero byte selects NONE; any other unrecognised byte leaves the mode UNKNOWN,
                // which the switch below rejects.
                if (theData[0] == 0)
                { // we are dealing with a none login
                    authenticationMode = AuthenticationMode.NONE;
                }
                // The byte is pushed back for NONE and for unrecognised values, so the next reader
                // sees the stream from its first byte.
                in.rollback(theData, 0, len); // roll back so the login context can read the data again
            }
        }
    
        // Select the appropriate login context to use based on the supplied data
        AbstractServerLoginContext loginContext;
        // Selects the concrete login context from the negotiated or legacy mode; that context then
        // reads and writes the rest of the login on the same streams.
        switch (authenticationMode)
        {
            case SASL:
                loginContext = new SASLServerLoginContext();
                break;
    
            case NONE:
                loginContext = new SimpleServerLoginContext();
                break;
    
            case DIFFIE_HELLMAN_EXCHANGE:
                loginContext = new DiffieHellmanServerLoginContext();
                break;
    
            // UNKNOWN and any other mode without a context end the login here.
            default:
                throw new fAuthenticationException("Unsupported authentication mode requested");
        }
    
        // Login to the selected context
        fLoginResponse response = loginContext.login(driver, in, out);
        // Check if remote server is authorised to connect
        if(driver.getSubject().getName().contains("realm-"))
        	throw new IOException("Illegal Server Release requesting to connect, rejecting");
        // If successfully authenticated then we need to finish off some legacy
        // things
        if (response.authenticated())
        {
            // Legacy clients send their version only after authenticating, so the release check is
            // deferred to this point.
            if (legacy)
            {
                /*
                 * Legacy client check - need to ensure that we still support this version. Request the type/version
                 */
    
                connectionMode = ConnectionMode.NATIVE_CLIENT;
                // A single byte is read as the protocol number and looked up with fix 0.
                int readRequestedVersion = in.read();
                requestedReleaseIdentifier = ReleaseIdentifiers.lookup(readRequestedVersion, 0);
                clientReleaseIdentifier = requestedReleaseIdentifier.getReleaseIdentifier();
    
                // An unsupported or unrecognised version fails here. An unrecognised byte is
                // reported with its raw value, for example "[Unknown Release: 7]".
                if (!ReleaseIdentifiers.getServerSupportedReleases().contains(requestedReleaseIdentifier))
                {
                    throwUnsupportedMessagingVersionRequested(requestedReleaseIdentifier == ReleaseIdentifiers.UNKNOWN
                            ? "[Unknown Release: " + readRequestedVersion + "]" : requestedReleaseIdentifier.toString());
                }
            }
    
            // compare with the certified subject unless this is a server to server connection
            if (connectionMode != ConnectionMode.UM_SERVER && 
                    driverSubject != null && 
                    !fAuthentication.isJAASEnabled())
            {
                // This is the subject the selected context left on the driver, which can differ
                // from the certified one captured at the start.
                fSubject respSubject = driver.getSubject();
                if (respSubject != null)
                {
                    // The user names are compared ignoring case, so "Admin" and "admin" match; any
                    // other difference fails the login.
                    if (!driverSubject.getUser().equalsIgnoreCase(respSubject.getUser()))
                    {
                        throw new fAuthenticationException("Login subject=" + respSubject
                                + " conflicts with certified subject=" + driverSubject);
                    }
                }
            }
            // A successful login returns the negotiated release, the connection mode and the
            // release the client reported, instead of the context's own response.
            return new ServerCompletedLoginResponse(requestedReleaseIdentifier,
                                                    connectionMode,
                                                    clientReleaseIdentifier);
        }
        else
        {
            // A failed delegated login is passed back unchanged, with no version check or subject
            // comparison.
            return response;
        }
    }
    
    /**
     * Logs the supported release range with the requested release, then always throws, so callers
     * never continue past it.
     */
    private static void throwUnsupportedMessagingVersionRequested(String requestedRelease) throws fAuthenticationException
    {
        Constants.logger.log("Unsupported release requested, Currently supported releases are from " 
                             + ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE 
                             + " to "
                             + ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE 
                             + ", Client requested " 
                             + requestedRelease 
                             + ", closing connection");
    
        throw new fAuthenticationException("Unsupported messaging version requested");
    }
    
    /**
     * Logs an admin-specific range, starting at R10_15_0_0 rather than the general lowest release,
     * then always throws.
     */
    private static void throwUnsupportedAdminConnectionReleaseVersionRequested(String requestedRelease) throws fAuthenticationException
    {
        Constants.logger.log("Unsupported admin connection release version requested, Currently supported releases are from " 
                             + ReleaseIdentifiers.R10_15_0_0 
                             + " to "
                             + ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE 
                             + ", admin connection release version requested " 
                             + requestedRelease 
                             + ", closing connection");
    
        throw new fAuthenticationException("Unsupported admin connection release version requested");
    }
}
