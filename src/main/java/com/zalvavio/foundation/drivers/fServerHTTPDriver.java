/*
 * Runs an HTTP front end that sits on top of an inner socket or SSL server driver. The inner
 * driver hands each accepted connection to ConnectionHandOffImpl, which reads the HTTP header
 * either with a blocking read or through AsyncAcceptHelper. createHTTPDriver then picks a
 * WebSocket, HTTP/1.1 or HTTP/1.0 driver, and processRequest routes the request to connect,
 * request or plug-in handling. Long-lived session, long-poll and comet drivers live in mySessions,
 * keyed by the header's long cookie. A connect request stores an entry there, and later request
 * packets look it up to push their data into it.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fBaseDriverConfig;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.drivers.http.fBaseHTTPDriver;
import com.zalvavio.foundation.drivers.http.fCometDriver;
import com.zalvavio.foundation.drivers.http.fCookieGenerator;
import com.zalvavio.foundation.drivers.http.fHTTP10Driver;
import com.zalvavio.foundation.drivers.http.fHTTP11Driver;
import com.zalvavio.foundation.drivers.http.fHTTPDriver;
import com.zalvavio.foundation.drivers.http.fHTTPHeader;
import com.zalvavio.foundation.drivers.http.fHTTPHeaderFactory;
import com.zalvavio.foundation.drivers.http.fLongPollDriver;
import com.zalvavio.foundation.drivers.http.fWebSocketDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDriverConnectionMonitor;
import com.zalvavio.foundation.security.fDriverMonitorEntry;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fDebugConfigManager;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

/**
 * Does no accepting itself. It delegates accepting and the thread and connection statistics to
 * myServerDriver, and holds only the HTTP-level routing and the session table.
 */
public class fServerHTTPDriver extends fServerDriver
{
    /**
     * Per-connection debug lookup: when it holds a config for a driver id, that connection's
     * handoff and request headers are logged at error level.
     */
    public final static fDebugConfigManager myDebugManager = fDebugConfigManager.getInstance();

    /**
     * Process-wide switch read only in the constructor, where it is ANDed with the config flag.
     * Changing it later affects only drivers constructed afterwards.
     */
    public static boolean sMasterEnable_1_1 = true;
    /**
     * Same rule as the HTTP/1.1 switch: read once per constructor call and ANDed with the config's
     * WebSocket flag.
     */
    public static boolean sMasterWebSocketEnable = true;

    /**
     * Static, so it is shared by every instance. It is only read and written through the two
     * accessors below, which do no range checking.
     */
    private static int myReadTimeout = 20000;
    
    public static int getReadTimeOut()
    {
        return myReadTimeout;
    }

    public static void setReadTimeOut(int timeout) 
    {
        myReadTimeout = timeout;
    }
    

    /**
     * Keyed by the long cookie value from the HTTP header. Entries are added by
     * handleConnectPacket, replaced there when the same cookie reconnects, and removed by
     * closeDriver or by close.
     */
    protected final ConcurrentHashMap<Long, fHTTPInstanceDriver> mySessions = new ConcurrentHashMap<Long, fHTTPInstanceDriver>();

    /**
     * Chosen once from the protocol identifier and passed to every session, long-poll and comet
     * driver created here.
     */
    protected final AbstractServerLoginContext myLoginCtx;
    private final fHTTPHeaderFactory myHeaderFactory;
    /**
     * These static arrays are returned directly by the getters, so every caller shares the same
     * array instance.
     */
    private final static byte[] sMyContentType = "binary/stream".getBytes();
    private final static byte[] sMyContentTypeJavascript = "text/html; charset=UTF-8".getBytes();
    private final static byte[] sMyContentTypeJavascriptSSE = "text/event-stream".getBytes();
    /**
     * Inner driver that performs the real socket accepts. The statistics overrides, getName and
     * getConnectionMonitor all delegate to it.
     */
    protected final fServerDriver myServerDriver;
    /**
     * When this is null, plug-in requests get no answer: sendStatus returns false and the
     * connection is closed.
     */
    private fStatusHandler myStatusHandler = null;

    /**
     * Built once and used as the prefix for every cookie generated in handleCookie.
     */
    protected final String myCookieId;

    /**
     * The three flags are computed once in the constructor from the config and the static master
     * switches, and createHTTPDriver and processRequest consult them for every request.
     */
    private final boolean enable11;
    private final boolean enableWebSocket;
    private final boolean enableComet;

    public fServerHTTPDriver(String name, fAcceptHandler handler, fBaseDriverConfig config) throws IOException
    {
        super(name, handler, config, config.getProtocolIdentifier(), true);
        myLoginCtx = ServerLoginContextFactory.getContext(config.getProtocolIdentifier());
        myCookieId = "nirvana_" + fCookieGenerator.getInterfaceIdentifier() + "=";

        enableWebSocket = ((fHTTPConfig) this.config).isWebSocketEnabled() && sMasterWebSocketEnable;
        enableComet = ((fHTTPConfig) this.config).isNativeCometAllowed();
        // HTTP/1.1 needs the config flag, the master switch and NIO allowed all at once. When this
        // is false, createHTTPDriver rewrites every header to 1.0.
        enable11 = ((fHTTPConfig) this.config).isHTTP11Enabled() && sMasterEnable_1_1 && (config.isAllowNIO());
        myHeaderFactory = new fHTTPHeaderFactory(((fHTTPConfig) this.config).getCustomHeaders());

        // Only logs. The message depends on NIO availability and the config's NIO permission, not
        // on enable11.
        if (fNIOManager.available() && config.isAllowNIO())
        {
            fConstants.logger.warn("Protocol: HTTPD: Enabling HTTP1.1 since NIO is enabled");
        }
        else
        {
            fConstants.logger.warn("Protocol: HTTPD: Restricting to HTTP1.0 since NIO is not enabled");
        }
        
        // An nhps listener gets an SSL socket inner driver with the nsps identifier; any other
        // identifier gets a plain socket one with nsp. Either way the inner driver reports accepts
        // through an AcceptHandler that re-targets them to this driver.
        if (this.config.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps)
        {
            myServerDriver = fServerDriverFactory.getServerDriver("HTTP-SSLSocketAccept-" + this.config.getName(), this.config, new AcceptHandler(this, handler), fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
        }
        else
        {
            myServerDriver = fServerDriverFactory.getServerDriver("HTTP-SocketAccept-" + this.config.getName(), this.config, new AcceptHandler(this, handler), fConnectionDetails.PROTOCOL_IDENTIFIER.nsp);
        }
        
        // Registers the handoff through which accepted inner connections come back here for HTTP
        // header parsing.
        myServerDriver.setConnectionHandover(new ConnectionHandOffImpl());
    }
    
    public byte[] getContentEncoding()
    {
        return sMyContentType;
    }

    public byte[] getContentEncodingJavascript()
    {
        return sMyContentTypeJavascript;
    }

    public byte[] getContentEncodingJavascriptSSE() 
    {
        return sMyContentTypeJavascriptSSE;    
    }

    public fHTTPHeaderFactory getHeaderFactory()
    {
        return myHeaderFactory;
    }

    /**
     * Only drops the map entry. It does not close the instance driver; the caller owns that.
     */
    public void closeDriver(fHTTPInstanceDriver myDriver)
    {
        mySessions.remove(myDriver.getKey());
    }

    /**
     * Returns null when the connection is already closed, when WebSocket creation yields null, or
     * when a 1.1 connection closes between the two checks. An HTTP/1.0 request is fully processed
     * before this returns, whereas a 1.1 driver is only constructed here. Example: a 1.1 WebSocket
     * upgrade while enableWebSocket is false falls through to a plain fHTTP11Driver.
     */
    public fBaseHTTPDriver createHTTPDriver(fDriverMonitorEntry driverMonitorEntry, fHTTPHeader header) throws Exception
    {
        fBaseHTTPDriver driver = null;
        if (driverMonitorEntry.getDriver().isClosed())
        {
            return null;
        }

        if (!enable11)
        {
            // Changes the header itself, so the version test below and every later reader of this
            // header see 1.0.
            header.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
        }
        if (header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_1)
        {
            if (header.isWebSocket() && enableWebSocket)
            {
                driver = fWebSocketDriver.createInstance(this, header, driverMonitorEntry.getDriver());
                if (driver != null)
                {
                    // A WebSocket is handed to the accept handler at once, and its monitor entry
                    // is removed while the auth time is recorded; no request routing happens for
                    // it.
                    myAcceptHandler.accept(driver, this);
                    myServerDriver.removeConnectionMonitorAndAddAuthTime(driverMonitorEntry);
                }
            }
            else
            {
                // Checked again because the connection may have closed since the test at the top
                // of the method.
                if (!driverMonitorEntry.getDriver().isClosed())
                {
                    driver = new fHTTP11Driver(this, header, driverMonitorEntry, myServerDriver);
                }
            }
        }
        else
        {
            driver = new fHTTP10Driver(this, header, driverMonitorEntry.getDriver(), driverMonitorEntry);
            // A 1.0 driver serves exactly this request, so it is routed right away using the
            // driver's own input stream.
            processRequest(driverMonitorEntry, header, driver, driver.getInputStream());
        }

        return driver;
    }

    /**
     * Routing order matters. Request types go to handleRequestPacket and connect types to
     * handleConnectPacket. A native header with a known type, and either comet enabled or a non-JS
     * request, is rejected. Everything else goes to the plug-ins. Example: a native JS header with
     * comet disabled does not match the reject rule and ends up at handlePluginRequest.
     */
    public void processRequest(fDriverMonitorEntry driverMonitorEntry, fHTTPHeader header, fHTTPDriver driver, InputStream in) throws Exception
    {
        if ((myDebugManager != null) && (myDebugManager.getConfig(driver.getId()) != null))
        {
            fConstants.logger.error("Protocol: HTTPD: Request being processed from  " + driver.getId() + " Headers : " + header.toString());
        }

        if ((header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.request) || (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.requestJS))
        {
            handleRequestPacket(header, driver, in);
        }
        else if ((header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect) || (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS))
        {
            handleConnectPacket(driverMonitorEntry, header, driver);
        }
        else if (header.isNativeNirvana() && (header.getConnectionType() != HttpHeaderDefinitions.ConnectionType.unknown) && (enableComet || !header.isJavascript()))
        {
            if (fConstants.logger.isWarningEnabled())
            {
                fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Invalid request received. Warning " + driver.getId());
            }

            driver.sendNotOKHeaders();
            driver.close();
        }
        else
        {
            handlePluginRequest(header, driver);
        }
    }

    /**
     * The driver stays open only when the status handler exists and processes the request without
     * throwing; otherwise it is closed here.
     */
    private void handlePluginRequest(fHTTPHeader header, fHTTPDriver driver) throws Exception
    {
        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: HTTPD: Passing request to application plug-ins for " + driver.getId());
        }

        if (!sendStatus(header, driver))
        {
            driver.close();
        }
    }

    /**
     * A long cookie of 0 means the request carries no usable session cookie, so the connection is
     * refused with not-OK headers.
     */
    protected void handleRequestPacket(fHTTPHeader header, fHTTPDriver driver, InputStream in) throws Exception
    {
        if (header.getLongCookie() != 0L)
        {
            handleClientRequest(header, driver, in);
        }
        else
        {
            if (fConstants.logger.isWarningEnabled())
            {
                if (header.getCookie() != null)
                {
                    fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + driver.getId() + " Supplied Cookie: "
                            + new String(header.getCookie()));
                }
                else
                {
                    fConstants.logger.warn("Protocol: HTTPD: Invalid protocol handshake detected. Has requested a request but no valid cookie. Warning " + driver.getId()
                            + " Supplied Cookie: <Not Supplied>");
                }
            }

            driver.sendNotOKHeaders();
            driver.close();
        }
    }

    /**
     * Pushes the request body into the session found under the cookie. OK headers are sent only
     * when pushData returns true. Long-poll drivers are pushed without a lock. Every other kind is
     * locked on the instance, so concurrent requests for the same cookie push in turn.
     */
    private void handleClientRequest(fHTTPHeader header, fHTTPDriver driver, InputStream in) throws Exception
    {
        long myCookieLong = header.getLongCookie();
        fHTTPInstanceDriver instanceDriver = mySessions.get(myCookieLong);
        if (instanceDriver != null)
        {
            if (instanceDriver instanceof fLongPollDriver)
            {
                if (instanceDriver.pushData(in, driver, header))
                {
                    header.setCorsSupport(((fLongPollDriver) instanceDriver).isCORSSupport());
                    driver.sendOKHeaders(header, header.isCometCloseRequest());
                }
            }
            else
            {
                synchronized (instanceDriver)
                {
                    if (instanceDriver.pushData(in, driver, header))
                    {
                        // Comet responses copy the session's CORS and chunking settings into the
                        // header before it is written, so the response matches the mode chosen at
                        // connect time.
                        if (instanceDriver instanceof fCometDriver)
                        {
                            header.setCorsSupport(((fCometDriver) instanceDriver).isCORSSupport());
                            header.setCometChunking(((fCometDriver) instanceDriver).isChunking());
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
                fConstants.logger.debug("Protocol: HTTPD: " + instanceDriver.getKey() + ": passing data to upstream driver " + driver.getId() + " Len:" + header.ContentLength());
            }

            // A transport that cannot carry further requests and was not taken over by the session
            // is closed once its data has been pushed.
            if ((!driver.supportMultipleRequests()) && (!driver.isAllocated()))
            {
                driver.close();
            }
        }
        else
        {
            // A nonzero cookie with no matching session is logged at plain log level, unlike the
            // missing-cookie case, and is answered with not-OK headers.
            if (header.getCookie() != null)
            {
                fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + driver.getId() + " Supplied Cookie: "
                        + new String(header.getCookie()));
            }
            else
            {
                fConstants.logger.log("Protocol: HTTPD: Invalid protocol handshake detected. Has cookie but no such session exists. Warning " + driver.getId()
                        + " Supplied Cookie: <Not Supplied>");
            }

            driver.sendNotOKHeaders();
            driver.close();
        }
    }

    /**
     * Sets up a session for a connect or connectJS request. A nonzero incoming cookie first closes
     * and removes any old session under it, and handleCookie assigns a cookie when none was
     * supplied. Plain connect creates an fHTTPDSession. connectJS creates a long-poll or comet
     * driver, and the first request data is pushed into it at once.
     */
    protected void handleConnectPacket(fDriverMonitorEntry driverMonitorEntry, fHTTPHeader header, fHTTPDriver driver) throws Exception
    {
        if (header.getLongCookie() != 0L)
        {
            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Initialising multiple HTTP Nirvana protocol for " + driver.getId());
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

        fSubject mySubject = null;
        // A subject is taken only from secure transports. When there is none, handleCookie derives
        // the cookie from the driver id instead.
        if (driver.isSecure())
        {
            mySubject = driver.getSubject();
        }

        handleCookie(header, mySubject, driver, myCookieId);

        if (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
        {
            // A plain connect session always runs over a 1.0 driver; a 1.1 transport is wrapped
            // before the session is built.
            if (driver instanceof fHTTP11Driver)
            {
                driver = new fHTTP10Driver((fHTTP11Driver) driver, driverMonitorEntry);
            }

            fHTTPDSession session = new fHTTPDSession((fBaseHTTPDriver) driver, myLoginCtx, mySubject, header.getLongCookie(), header.ClientHostName(), this, header.getCookie());
            session.myServer = this;
            // Stored before the init headers go out, so a follow-up request carrying this cookie
            // can find the session.
            mySessions.put(header.getLongCookie(), session);
            driver.sendInitOKHeaders(header);
            // Opening, stream identification and authentication are left to a read-pool task, so
            // this thread returns without waiting for the client.
            fThreadPool.getReadPool().addTask(new OpenConnection(driverMonitorEntry, session, driver.getId()));
        }
        else
        {
            fHTTPInstanceDriver instanceDriver = null;
            // Long-poll is tested before the connectJS type, so a long-poll header takes that path
            // whatever its connection type is in this branch.
            if (header.isLongPoll())
            {
                instanceDriver = new fLongPollDriver(driver, myLoginCtx, mySubject, header, this);
                instanceDriver.myServer = this;
                ((fLongPollDriver) instanceDriver).setIdleWait(((fHTTPConfig) config).getAjaxLPIdleDelay());
                ((fLongPollDriver) instanceDriver).setCompletionWait(((fHTTPConfig) config).getAjaxLPActiveDelay());
            }
            else if (header.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
            {
                // Chunked comet needs HTTP/1.1. The combination of chunking and 1.0 is refused,
                // any map entry under the cookie is removed, and the transport is closed.
                if (header.isCometChunking() && header.getVersion() == HttpHeaderDefinitions.HttpVersion.version_1_0)
                {
                    driver.sendNotOKHeaders();
                    if (fConstants.logger.isDebugEnabled())
                    {
                        fConstants.logger.debug("Protocol: HTTPD: Closed HTTP client handshake as request Chunked but HTTP version is 1.0 which is not possible driver ID: " + driver.getId());
                    }

                    mySessions.remove(header.getLongCookie());
                    driver.close();
                    return;
                }

                if (header.isCometChunking())
                {
                    driver.sendInitOKHeaders(header);
                }
                else
                {
                    // Non-chunked comet is switched to a 1.0 driver before the init headers are
                    // written, so the response uses 1.0 framing.
                    if (driver instanceof fHTTP11Driver)
                    {
                        driver = new fHTTP10Driver((fHTTP11Driver) driver, driverMonitorEntry);
                    }
                    driver.sendInitOKHeaders(header);
                }
                instanceDriver = new fCometDriver(driver, myLoginCtx, mySubject, header, this);
                instanceDriver.myServer = this;
            }

            // When the request is neither long-poll nor connectJS, nothing is registered and only
            // the log lines below run.
            if (instanceDriver != null)
            {
                // Also catches an entry under a cookie that handleCookie just generated. At most
                // one live driver is kept per cookie, and an older one is closed before it is
                // replaced.
                fDriver ds = mySessions.get(header.getLongCookie());
                if (ds != null)
                {
                    ds.close();
                    mySessions.remove(header.getLongCookie());
                }
                mySessions.put(header.getLongCookie(), instanceDriver);
                myAcceptHandler.accept(instanceDriver, this);
                // The body of this first request is fed to the new driver straight from the
                // transport's input stream.
                instanceDriver.pushData(((fDriver) driver).getInputStream(), driver, header);
            }

            if (fConstants.logger.isDebugEnabled())
            {
                fConstants.logger.debug("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + driver.getId());
            }
        }

        if (fConstants.logger.isDebugEnabled())
        {
            fConstants.logger.debug("Protocol: HTTPD: Waiting for client to finish initial handshake " + driver.getId());
        }
    }

    /**
     * Does nothing when a cookie is present. Otherwise it generates one from the prefix plus the
     * subject's host and user, or from the driver id used for both arguments, and stores it as
     * bytes.
     */
    private static void handleCookie(fHTTPHeader header, fSubject mySubject, fHTTPDriver driver, String cookiePrefix)
    {
        if (!header.hasCookie())
        {
            if (mySubject != null)
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookiePrefix, mySubject.getHost(), mySubject.getUser())));
            }
            else
            {
                header.setCookie(fStringByteConverter.convert(fCookieGenerator.generateHardenedSessionId(cookiePrefix, driver.getId(), driver.getId())));
            }
        }
    }

    /**
     * Thread and connection statistics come from the inner driver, since it is the one that
     * accepts connections.
     */
    @Override
    public int getThreadIdleCount()
    {
        return myServerDriver.getThreadIdleCount();
    }

    @Override
    public int getCurrentThreadSize()
    {
        return myServerDriver.getCurrentThreadSize();
    }

    @Override
    public long getAuthTime()
    {
        return myServerDriver.getAuthTime();
    }

    @Override
    public long getTotalConnections()
    {
        return myServerDriver.getTotalConnections();
    }

    @Override
    public long getTotalFailedConnections()
    {
        return myServerDriver.getTotalFailedConnections();
    }

    @Override
    public void setCurrentThreadSize(int currentThreadSize)
    {
        myServerDriver.setCurrentThreadSize(currentThreadSize);
    }

    public void setStatusHandler(fStatusHandler statusHandler)
    {
        myStatusHandler = statusHandler;
    }

    public fStatusHandler getStatusHandler()
    {
        return myStatusHandler;
    }

    @Override
    public String getName() throws IOException
    {
        return myServerDriver.getName();
    }

    /**
     * Returns false when there is no handler or when it throws; the exception is logged. When the
     * driver is not an fDriver it returns true without calling the handler.
     */
    private boolean sendStatus(fHTTPHeader header, fHTTPDriver driver)
    {
        if (myStatusHandler == null)
        {
            return false;
        }
        try
        {
            if (driver instanceof fDriver)
            {
                myStatusHandler.processRequest(header.getHeaderMapWithBuffer(), (fDriver) driver);
            }
            return true;
        }
        catch (Exception e)
        {
            fConstants.logger.error(e);
            return false;
        }
    }

    /**
     * Shuts the inner driver first, then the base, then closes every session from a snapshot. The
     * copy lets entries be removed while looping, and the empty catch keeps one failing session
     * from stopping the rest.
     */
    @Override
    public void close() throws IOException
    {
        if (myServerDriver != null)
        {
            myServerDriver.close();
        }

        super.close();

        ArrayList<fHTTPInstanceDriver> sessions = new ArrayList<fHTTPInstanceDriver>(mySessions.values());
        for (fHTTPInstanceDriver drv : sessions)
        {
            mySessions.remove(drv.getKey());
            try
            {
                drv.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Returns null; connections reach this driver through the inner driver's handover instead.
     */
    @Override
    public fDriver performAccept()
    {
        return null;
    }

    public fDriverConnectionMonitor getConnectionMonitor()
    {
        return myServerDriver.myConnectionMonitor;
    }

    /**
     * Runs once per accepted connection. With async reading, AsyncAcceptHelper collects the
     * header; otherwise the header is read with a blocking call and routed at once. Any Throwable
     * aborts the connection's IO and closes it, and a failure during that cleanup is only logged.
     */
    public class ConnectionHandOffImpl implements ConnectionHandOff
    {
        @Override
        public void handOff(fDriverMonitorEntry driverMonitorEntry)
        {
            fDriver driver = driverMonitorEntry.getDriver();
            if ((myDebugManager != null) && (myDebugManager.getConfig(driver.getId()) != null))
            {
                fConstants.logger.error("Protocol: HTTPD: Connection from " + driver.getId());
            }
            ((fEventInputStream) driver.getInputStream()).setMaxBufferSize(-1);
            try
            {
                if (driver.supportAsyncReading())
                {
                    new AsyncAcceptHelper(driverMonitorEntry);
                }
                else
                {
                    fHTTPHeader header = new fHTTPHeader();
                    header.readHeader(driver.getInputStream());
                    createHTTPDriver(driverMonitorEntry, header);
                }
            }
            catch (Throwable e)
            {
                fConstants.logger.info((driver.supportAsyncReading() ? "asyncAccept-" : "syncAccept-") + this.getClass().getName() + " failed on driver="
                        + this.getClass().getName() + " - " + e);
                try
                {
                    driver.abortAllIO();
                    driver.close();
                }
                catch (Throwable t)
                {
                    fConstants.logger.info("Failed to close driver after Accept failure - " + driver + " - " + t);
                }
            }
        }
    }

    /**
     * Collects an HTTP header without blocking, across several wake-ups, then routes it once.
     * completed marks a fully parsed header, allDone marks that routing has started, isQueued
     * means a pool task is pending, and isRegisted means this helper is the driver's read
     * listener. All four are guarded by this object's monitor.
     */
    class AsyncAcceptHelper implements fAsyncReadListener, fTask
    {

        private final fHTTPHeader myHeader;
        private final InputStream myInput;
        private boolean completed;
        private boolean allDone;
        private boolean isQueued;
        private boolean isRegisted;
        private final fDriverMonitorEntry driverMonitorEntry;

        AsyncAcceptHelper(fDriverMonitorEntry driverMonitorEntry)
        {
            this.driverMonitorEntry = driverMonitorEntry;
            completed = false;
            allDone = false;
            myHeader = new fHTTPHeader();
            myInput = driverMonitorEntry.getDriver().getInputStream();
            isQueued = false;
            isRegisted = false;
            // The first read attempt runs right away on the handing-off thread; later attempts are
            // driven by dataReady.
            execute();
        }

        /**
         * Merges notifications: at most one pool task is queued at a time, and none once the
         * header is complete. execute clears isQueued after its update.
         */
        @Override
        public void dataReady()
        {
            synchronized (this)
            {
                if (completed)
                {
                    return;
                }
                if (isQueued)
                {
                    return;
                }
                isQueued = true;
                myServerDriver.getInterfaceThreadPool().addTask(this);
            }
        }

        /**
         * Reads no more than the bytes currently available, and grows the header buffer only when
         * it is full. Example: a buffer of length 1024 with end 1024 and 300 bytes available
         * grows, and then up to 300 bytes are read at offset 1024. The buffer is scanned even when
         * nothing new was read.
         */
        public synchronized void update()
        {
            if (!completed)
            {
                try
                {
                    int av = myInput.available();
                    if (av > 0)
                    {
                        int space = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
                        if (space == 0)
                        {
                            myHeader.growBuffer();
                            space = myHeader.getBuffer().length - myHeader.getEndOfBuffer();
                        }
                        if (space > av)
                        {
                            space = av;
                        }
                        int rc = myInput.read(myHeader.getBuffer(), myHeader.getEndOfBuffer(), space);
                        if (rc > 0)
                        {
                            myHeader.setEndOfBuffer(rc + myHeader.getEndOfBuffer());
                        }
                    }
                    if (scanBuffer())
                    {
                        completed = true;
                        // Once the header is complete the listener is cleared, so later data is
                        // left for the driver that createHTTPDriver builds.
                        if (isRegisted)
                        {
                            driverMonitorEntry.getDriver().registerListener(null);
                        }
                    }
                }
                catch (Exception e)
                {
                    close();
                }
            }
            // Registers itself as the read listener only once, so that later incoming data calls
            // dataReady.
            if (!completed)
            {
                try
                {
                    if (!isRegisted)
                    {
                        isRegisted = true;
                        driverMonitorEntry.getDriver().registerListener(this, false);
                    }
                }
                catch (Exception e)
                {}
            }
        }

        /**
         * Until the header is complete it updates, resumes reading and returns. The allDone flag
         * makes routing happen at most once, even if a queued task runs after completion.
         * processHTTPRequest runs outside the lock, so dataReady calls during routing return
         * without blocking.
         */
        @Override
        public void execute()
        {
            synchronized (this)
            {
                if (!completed)
                {
                    update();
                    isQueued = false;
                    driverMonitorEntry.getDriver().resumeReading();
                    if (!completed)
                    {
                        return;
                    }
                }
                if (allDone)
                {
                    return;
                }
                allDone = true;
            }
            try
            {
                processHTTPRequest(driverMonitorEntry);
            }
            catch (Throwable e)
            {
                // Expected accept failures are logged with the login context: IO, authentication
                // and login errors, or an fException caused by IO or authentication. Anything else
                // is logged as is, and every failure closes the connection.
                if (e instanceof IOException || e instanceof fAuthenticationException || e instanceof LoginException)
                {
                    fConstants.logger.info(this.getClass().getName() + " failed to do Accept for driver=" + fServerHTTPDriver.this.getClass().getSimpleName() + " with context=" + fServerHTTPDriver.this.myLoginCtx + " - " + e);
                }
                else if (e instanceof fException && (e.getCause() instanceof IOException || e.getCause() instanceof fAuthenticationException))
                {
                    fConstants.logger.info(this.getClass().getName() + " failed to do Accept for driver=" + fServerHTTPDriver.this.getClass().getSimpleName() + " with context=" + fServerHTTPDriver.this.myLoginCtx + " - " + e);
                }
                else
                {
                    fConstants.logger.info(e);
                }
                close();
            }
        }

        @Override
        public boolean reQueue()
        {
            return false;
        }

        /**
         * Aborts and closes the connection, ignoring errors, and always removes its entry from the
         * inner driver's connection monitor.
         */
        @Override
        public void close()
        {
            try
            {
                driverMonitorEntry.getDriver().abortAllIO();
                driverMonitorEntry.getDriver().close();
            }
            catch (Exception ex)
            {}
            myServerDriver.myConnectionMonitor.remove(driverMonitorEntry);
        }

        /**
         * Forces 1.0 for plain connect, and for connectJS that is neither chunked nor long-poll,
         * so those handshakes never get an fHTTP11Driver. A WebSocket driver replaces the raw
         * driver in the monitor entry.
         */
        private void processHTTPRequest(fDriverMonitorEntry driverMonitorEntry) throws Exception
        {
            if (myHeader.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connect)
            {
                myHeader.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
            }
            else if (myHeader.getConnectionType() == HttpHeaderDefinitions.ConnectionType.connectJS)
            {
                if ((!myHeader.isCometChunking()) && (!myHeader.isLongPoll()))
                {
                    myHeader.setVersion(HttpHeaderDefinitions.HttpVersion.version_1_0);
                }
            }
            
            fBaseHTTPDriver driver = createHTTPDriver(driverMonitorEntry, myHeader);
            
            if (driver instanceof fWebSocketDriver)
            {
                driverMonitorEntry.updateDriver(driver);
            }
        }
        

        /**
         * Returns true once the bytes buffered so far form a complete header.
         */
        private boolean scanBuffer()
        {
            return myHeader.processBufferFull();
        }

    }

    /**
     * Read-pool task queued by handleConnectPacket that opens a new session, identifies its stream
     * type and authenticates it. Each failure closes the session and increments the inner driver's
     * failed count. Once the type is known, the finally block removes the monitor entry and
     * records auth time whatever the outcome.
     */
    private class OpenConnection implements fTask
    {
        private final fHTTPDSession myDriver;
        private final String myDriverID;
        private final fDriverMonitorEntry driverMonitorEntry;
        
        private OpenConnection(fDriverMonitorEntry driverMonitorEntry, fHTTPDSession driver, String driverID)
        {
            myDriver = driver;
            myDriverID = driverID;
            this.driverMonitorEntry = driverMonitorEntry;
        }

        public void execute()
        {
            try
            {
                myDriver.open();
                // The stream type decides the switch below. Only the two native types go on to
                // authentication.
                myDriver.setStreamType(RawStreamIdentifier.identify(myDriver, false, false));
            }
            catch (IOException e)
            {
                if (fConstants.logger.isWarningEnabled())
                {
                    fConstants.logger.warn("Attempted opening and identifying stream however an exception was raised for connection " + myDriver.getId() + ", closing");
                    fConstants.logger.trace(e);
                }
                close();
                myServerDriver.myFailedCount.increment();
                return;
            }

            try
            {
                switch (myDriver.getStreamType())
                {
                    case UNIVERSAL_MESSAGING:
                    case NIRVANA:
                        try
                        {
                            myDriver.authenticate();
                            
                            // Handed to the accept handler only after authenticate returns without
                            // throwing.
                            myAcceptHandler.accept(myDriver, fServerHTTPDriver.this);
                            fConstants.logger.trace("Protocol: HTTPD: Finished HTTP client handshake. Attempting normal operation " + myDriverID);
                            fConstants.logger.trace("Protocol: HTTPD: Correctly established session " + fStringByteConverter.convert(myDriver.getCookieAsBytes()));
                        }
                        catch (Throwable e)
                        {
                            if (fConstants.logger.isWarningEnabled())
                            {
                                // Failures for which isReason(e, 2) holds are closed and counted
                                // without a warning.
                                if (!fAuthenticationException.isReason(e, 2))
                                {
                                    fConstants.logger.warn("Protocol: HTTPD: Failed to connect session " + myDriverID + " - " + e);
                                    fConstants.logger.trace(e);
                                }
                            }
                            close();
                            myServerDriver.myFailedCount.increment();
                            return;
                        }
                        break;
                    // Any other stream type is refused even though the HTTP headers claimed the
                    // native protocol.
                    default:
                        if (fConstants.logger.isWarningEnabled())
                        {
                            fConstants.logger.warn("Protocol: HTTPD: Native UM Headers detected for socket " + myDriver.getId() + " however this not a Native Universal Messaging Protocol, closing");
                        }
                        close();
                        myServerDriver.myFailedCount.increment();
                }
            }
            finally
            {
                myServerDriver.removeConnectionMonitorAndAddAuthTime(driverMonitorEntry);
            }
        }

        /**
         * An IOException on close is ignored, so failure paths can go on to count the failure.
         */
        private void close()
        {
            try
            {
                myDriver.close();
            }
            catch (IOException e)
            {
            }
        }

        @Override
        public boolean reQueue()
        {
            return false;
        }

    }

    /**
     * Wraps the caller's accept handler for the inner driver. Every accepted driver gets myServer
     * set to the HTTP driver, which is also passed on as the initiator instead of the one
     * supplied.
     */
    private static class AcceptHandler implements fAcceptHandler
    {
        private final fServerDriver serverDriver;
        private final fAcceptHandler acceptHandler;

        private AcceptHandler(fServerDriver serverDriver, fAcceptHandler acceptHandler)
        {
            this.serverDriver = serverDriver;
            this.acceptHandler = acceptHandler;
        }

        @Override
        public void accept(fDriver driver, fServerDriver initiator)
        {
            driver.myServer = serverDriver;
            acceptHandler.accept(driver, serverDriver);
        }
    }
}
