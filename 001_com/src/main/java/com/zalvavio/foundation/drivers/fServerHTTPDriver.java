/*
 * Accepts HTTP connections and turns them into long-lived protocol sessions keyed by a numeric
 * cookie. The constructor picks an SSL or plain socket accept driver from the configured protocol
 * identifier. A connect packet creates a session (fHTTPDSession, fLongPollDriver or fCometDriver)
 * and registers it in either myUnauthorizedSessions or mySessions. Later request packets look up
 * the cookie, push the body into that session and answer with headers. The first request for a
 * pending session moves it into mySessions and queues an OpenConnection task, which opens the
 * session and then either hands it to the accept handler or discards it; myUnauthorizedSessions is
 * the lock guarding that hand-over.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.http.fBaseCometDriver;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fCometDriver;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.http.fHTTP10Driver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fLongPollDriver;
import com.zalvavio.foundation.drivers.http.fServerHTTPBaseDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;

/**
 * This class is responsible for setting up the server framework to accept
 * incoming HTTP connections. It listens on a port for incoming connections and
 * creates HTTP protocol sessions with every connecting client.
 * 
 */
public class fServerHTTPDriver extends fServerHTTPBaseDriver
{
    /**
     * The config is cast to fHTTPConfig, so passing any other configuration type fails with a
     * ClassCastException before anything else runs.
     */
    fServerHTTPDriver(fBaseDriverConfig config, fAcceptHandler handler) throws IOException
    {
        super(handler, (fHTTPConfig) config);

        // The NIO check only chooses which warning is logged; nothing in this constructor changes
        // because of it.
        if (fNIOManager.available() && config.isAllowNIO())
        {
            fConstants.logger.warn("Protocol: HTTPD: Enabling HTTP1.1 since NIO is enabled");
            // HTTP1.1 enabled
        }
        else
        {
            fConstants.logger.warn("Protocol: HTTPD: Restricting to HTTP1.0 since NIO is not enabled");
            // HTTP1.0 enabled
        }

        // nhps is served by an nrsps accept driver and nhp by an nrsp one; for any other
        // identifier this constructor does not assign myServerDriver.
        if (config.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps)
        {
            myServerDriver = fServerDriverFactory.getServerDriver(config, this,
                    fConnectionDetails.PROTOCOL_IDENTIFIER.nrsps);
            myServerDriver.setName("HTTP-SSLSocketAccept");
        }
        else if (config.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp)
        {
            myServerDriver = fServerDriverFactory.getServerDriver(config, this, fConnectionDetails.PROTOCOL_IDENTIFIER.nrsp);
            myServerDriver.setName("HTTP-SocketAccept");
        }
    }

    /**
     * A nonzero long cookie means the client names a session from an earlier connect packet, so
     * the request is routed to handleClientRequest; zero means there is no session, and the
     * connection is refused and closed.
     */
    @Override
    protected void handleRequestPacket(fHTTPHeader header, fHTTPDriver driver, InputStream in) throws Exception
    {
        if (header.getLongCookie() != 0)
        {
            handleClientRequest(header, driver, in);
            return;
        }
        if (fConstants.logger.isWarningEnabled())
        {
            // The cookie bytes can be present even when the long cookie is zero, so they are
            // logged as text when they exist.
            if (header.getCookie() != null)
            {
                fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning "
                        + driver.getId() + " Supplied Cookie: " + new String(header.getCookie()));

            }
            else
            {
                fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning "
                        + driver.getId() + " Supplied Cookie: " + "<Not Supplied>");
            }
        }

        // Not-OK headers are written before close so the client receives the refusal rather than a
        // dropped connection.
        driver.sendNotOKHeaders();
        driver.close();
    }

    @Override
    public fAcceptHandler getAcceptHandler()
    {
        return myAcceptHandler;
    }

    /**
     * Looks the cookie up first in mySessions and then, under the myUnauthorizedSessions lock, in
     * the pending map; a cookie found in neither gets not-OK headers and a closed connection.
     */
    private void handleClientRequest(fHTTPHeader header, fHTTPDriver driver, InputStream in) throws Exception
    {
        long cookie = header.getLongCookie();
        fHTTPInstanceDriver session = mySessions.get(cookie);
        if (session != null)
        {
            // existing session
            if (session instanceof fLongPollDriver)
            {
                if (session.pushData(in, driver, header))
                {
                    header.setCorsSupport(((fLongPollDriver) session).isCORSSupport());
                    driver.sendOKHeaders(header, header.isCometCloseRequest());
                }
            }
            else
            {
                // must handle cases of where underlying implementation is
                // different
                synchronized (session)
                {
                    if (session.pushData(in, driver, header))
                    {
                        // Comet sessions copy their CORS and chunking settings into the response
                        // headers and honour the comet close request; any other session type
                        // answers with the close flag false.
                        if (session instanceof fCometDriver)
                        {
                            header.setCorsSupport(((fCometDriver) session).isCORSSupport());
                            header.setCometChunking(((fCometDriver) session).isChunking());
                            driver.sendOKHeaders(header, header.isCometCloseRequest());
                        }
                        else
                        {
                            driver.sendOKHeaders(header, false);
                        }
                    }
                }
            }

            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: " + session.getKey() + ": passing data to upstream driver "
                        + driver.getId() + " Len:" + header.ContentLength());
            }

            // A connection that cannot carry further requests and is not allocated to a session is
            // closed once its data has been handed over.
            if (!driver.supportMultipleRequests() && !driver.isAllocated())
            {
                // close the HTTP Connection - it isnt needed any more
                driver.close();
            }
            return;
        }

        // the session may still be waiting to be authorised
        synchronized (myUnauthorizedSessions)
        {
            session = myUnauthorizedSessions.get(cookie);

            if (session != null)
            {
                // The session is put into mySessions but stays in the pending map until
                // OpenConnection removes it. A second request during that window is served by the
                // mySessions branch above, so it cannot queue a second open.
                mySessions.put(session.getKey(), session);
                synchronized (session)
                {
                    if (session instanceof fCometDriver)
                    {
                        header.setCorsSupport(((fCometDriver) session).isCORSSupport());
                        header.setCometChunking(((fCometDriver) session).isChunking());
                    }

                    // Unlike the established path, headers are sent before pushData, whatever
                    // pushData returns. The close flag is honoured for any fBaseCometDriver, but
                    // CORS and chunking are copied only from an fCometDriver.
                    if (session instanceof fBaseCometDriver)
                    {
                        driver.sendOKHeaders(header, header.isCometCloseRequest());
                    }
                    else
                    {
                        driver.sendOKHeaders(header, false);
                    }

                    session.pushData(in, driver, header);
                }

                if (!driver.supportMultipleRequests() && !driver.isAllocated())
                {
                    // close the HTTP Connection - it isnt needed any more
                    driver.close();
                }

                // The open runs on the read pool so this thread can return; it is queued only
                // after the headers and the request data have been passed to the session.
                fThreadPool.getReadPool().addTask(new OpenConnection(session, driver.getId(), this));
                return;
            }

            // Reaching here means the long cookie was nonzero but matched no session in either
            // map.
            if (header.getCookie() != null)
            {

                fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning "
                        + driver.getId() + " Supplied Cookie: " + new String(header.getCookie()));
            }
            else
            {
                fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning "
                        + driver.getId() + " Supplied Cookie: " + "<Not Supplied>");
            }
            driver.sendNotOKHeaders();
            driver.close();
        }
    }

    /**
     * Handles the initial handshake: it discards any stale session, assigns a cookie and builds a
     * session object suited to the connection type.
     */
    @Override
    protected void handleConnectPacket(fHTTPHeader header, fHTTPDriver driver) throws Exception
    {
        // A nonzero cookie on a connect packet replaces any established session with that key; the
        // old session is closed and removed before the new one is built.
        if (header.getLongCookie() != 0)
        {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Initialising multiple HTTP Nirvana protocol for "
                        + driver.getId());
            }
            fHTTPInstanceDriver session = mySessions.get(header.getLongCookie());
            if (session != null)
            {
                session.close();
                mySessions.remove(header.getLongCookie());
            }
        }
        else
        {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Initialising HTTP Nirvana protocol for " + driver.getId());
            }
        }

        // the driver's subject is only used for secure connections
        fSubject sub = null;

        // Only a secure driver supplies a subject. For plain connections sub stays null, which
        // changes how handleCookie builds the cookie.
        if (driver.isSecure())
        {
            sub = driver.getSubject();

        }
        // handle the case of a client cookie / session already allocated
        handleCookie(header, sub, driver, myCookieId);

        // Handle the differing request types for HTTP/Longpoll/Cometd/HTTPD
        // with either fLongPollDriver
        // / fCometDriver to enable bidirectional communication.

        fHTTPInstanceDriver tempDriver = null;

        // Plain connect sessions go only into myUnauthorizedSessions, and the accept handler is
        // not called here; that happens in OpenConnection after the first request promotes the
        // session.
        if (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
        {
            // AJAX always needs to be HTTP 1.0 no persistent connections
            // allowed
            if (driver instanceof fHTTP11Driver)
            {
                // The local variable is replaced by an HTTP/1.0 wrapper, so every later send and
                // the session itself use the wrapper rather than the original driver.
                driver = new fHTTP10Driver((fHTTP11Driver) driver);
            }
            tempDriver = new fHTTPDSession((fBaseHTTPDriver) driver, myLoginCtx, sub, header.getLongCookie(),
                    header.ClientHostName(), this, header.getCookie());
            tempDriver.myServer = this;
            synchronized (myUnauthorizedSessions)
            {
                myUnauthorizedSessions.put(header.getLongCookie(), tempDriver);
            }

            driver.sendInitOKHeaders(header);
        }
        else
        {
            // Long-poll sessions take their idle and active delays from the HTTP configuration.
            if (header.isLongPoll())
            {
                tempDriver = new fLongPollDriver(driver, myLoginCtx, sub, header, this);
                tempDriver.myServer = this;

                ((fLongPollDriver) tempDriver).setIdleWait(((fHTTPConfig) config).getAjaxLPIdleDelay());
                ((fLongPollDriver) tempDriver).setCompletionWait(((fHTTPConfig) config).getAjaxLPActiveDelay());
            }
            else if (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
            {
                // Chunked comet needs HTTP/1.1, so a chunked request on HTTP/1.0 is refused. Any
                // mySessions entry under that cookie is dropped and the method returns before a
                // session is created.
                if (header.isCometChunking() && header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_0)
                {
                    driver.sendNotOKHeaders();
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("Protocol: HTTPD: Closed HTTP client handshake as request "
                                + "Chunked but HTTP version is 1.0 which is not possible driver ID: "
                                + driver.getId());
                    }
                    mySessions.remove(header.getLongCookie());
                    driver.close();
                    return;
                }

                // Chunked comet keeps the HTTP/1.1 driver; non-chunked comet is downgraded to
                // HTTP/1.0 before the init headers are sent.
                if (header.isCometChunking())
                {
                    driver.sendInitOKHeaders(header);
                }
                else
                {
                    if (driver instanceof fHTTP11Driver)
                    {
                        driver = new fHTTP10Driver((fHTTP11Driver) driver);
                    }
                    driver.sendInitOKHeaders(header);
                }

                tempDriver = new fCometDriver(driver, myLoginCtx, sub, header, this);
                tempDriver.myServer = this;
            }

            // tempDriver stays null when the type is neither long poll nor connectJS; then no
            // session is registered and only the debug messages follow.
            if (tempDriver != null)
            {
                // Any session already under this cookie is closed and replaced. The new one is
                // registered before the accept handler runs, and only then is pending input
                // pushed, so data processing sees a registered, accepted session.
                fDriver oldDriver = mySessions.get(header.getLongCookie());
                if (oldDriver != null)
                {
                    oldDriver.close();
                    mySessions.remove(header.getLongCookie());
                }

                mySessions.put(header.getLongCookie(), tempDriver);
                // initiate the callbacks to the rest of the implementation
                myAcceptHandler.accept(tempDriver, this);
                // pass over any existing data - this might be authentication
                // headers
                tempDriver.pushData(((fDriver) driver).getInputStream(), driver, header);
            }
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger
                        .debug("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation "
                                + driver.getId());
            }
        }

        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: HTTPD: Waiting for client to finish initial handshake "
                    + driver.getId());
        }
    }

    // Common method to get the cookie from the given header or create a new
    // session ID
    private static void handleCookie(fHTTPHeader header, fSubject sub, fHTTPDriver driver, String uniqueID)
    {
        if (!header.hasCookie())
        {
            // if no cookie is specified generate one
            if (sub != null)
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(uniqueID,
                        sub.getHost(), sub.getUser())));
            }
            else
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(uniqueID,
                        driver.getId(), driver.getId())));
            }
        }
    }

    /**
     * One-shot task that completes a promoted session off the request thread, using the server
     * reference to reach both session maps.
     */
    private static class OpenConnection implements fTask
    {
        private final fHTTPInstanceDriver myDriver;
        private final String myDriverID;
        private final fServerHTTPDriver myLocalServerDriver;

        private OpenConnection(fHTTPInstanceDriver driver, String id, fServerHTTPDriver instanceDriver)
        {
            myDriver = driver;
            myDriverID = id;
            myLocalServerDriver = instanceDriver;
        }

        @Override
        public void execute()
        {
            try
            {
                // When open fails, the failure is logged unless fAuthenticationException.isReason
                // matches reason 2. The session is then removed from both maps and closed under
                // the pending-map lock, and close errors are ignored because the session is being
                // discarded anyway.
                myDriver.open();
            }
            catch (Throwable t1)
            {
                if (!fAuthenticationException.isReason(t1, 2))
                {
                    fConstants.logger.trace("Protocol: HTTPD: Failed to connect session " + myDriverID + " - " + t1);
                }
                synchronized (myLocalServerDriver.myUnauthorizedSessions)
                {
                    myLocalServerDriver.myUnauthorizedSessions.remove(myDriver.getKey());
                    myLocalServerDriver.mySessions.remove(myDriver.getKey());
                    try
                    {
                        myDriver.close();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
                return;
            }
            // On success, the accept handler is called before the pending entry is removed, both
            // under the lock that handleClientRequest holds while promoting.
            synchronized (myLocalServerDriver.myUnauthorizedSessions)
            {
                myLocalServerDriver.myAcceptHandler.accept(myDriver, myLocalServerDriver);
                myLocalServerDriver.myUnauthorizedSessions.remove(myDriver.getKey());
            }
            fConstants.logger
                    .trace("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + myDriverID);
            // the session cookie is a credential, so only the connection id is logged
            fConstants.logger.trace("Protocol: HTTPD: Correctly established session for " + myDriverID);
        }

        /**
         * @see com.zalvavio.foundation.threads.fTask#reQueue()
         */
        @Override
        public boolean reQueue()
        {
            // Returning false means the task does not ask to be queued again, so open is attempted
            // once per promotion.
            return false;
        }
    }
}
