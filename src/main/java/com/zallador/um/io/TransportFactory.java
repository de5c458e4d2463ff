package com.zallador.um.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.fExtendedDriverFactory;
import com.zalvavio.foundation.drivers.rdma.RDMACommon;
import com.zalvavio.foundation.security.login.client.ClientLoginContextFactory;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TransportFactory {

    // ========================================================================
    // Constants
    // ========================================================================

    public final static String SOCKET = "tcp";
    public final static String SECURE_SOCKET = "ssl";
    public final static String SHM = "shm";
    public final static String RDMA = "rdma";
    
    static {
    	// These setup calls run once, when the class is first used, before any bind or connect can
    	// happen.
    	ServerLoginContextFactory.bypassLoginContext();
		ClientLoginContextFactory.reset();
        fJDKHelper.setupEnvironment();
        Logger.getLogger();
    }
    
    public static boolean TransportSupported(String transportType){
    	// Only the plain socket scheme is matched case-sensitively; the others accept any case.
    	if(transportType.equals(SOCKET)) return true;
    	if(transportType.equalsIgnoreCase(SECURE_SOCKET)) return true;
    	if(transportType.equalsIgnoreCase(SHM)) return true;
    	// RDMA counts as supported only when RDMACommon reports it enabled.
    	if(transportType.equalsIgnoreCase(RDMA)) return  RDMACommon.sEnabled;
    	return false;
    }

    // ========================================================================
    // Asynchronous Server c'tor
    // ========================================================================

    public static AsynchronousServerTransport bind(final ServerTransportContext context, final AcceptHandler accept, final DataHandler data,
            final CloseHandler close) throws IOException {

        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }
        final fAcceptHandler acceptHandler = new AsyncAcceptHandler(accept, data, close);
        // Async mode is switched on in the context before its config is read to build the server
        // driver.
        context.enableAsync();

        final fServerDriver server = fServerDriverFactory.getServerDriver(context.getConfig().getName(), context.getConfig(), acceptHandler);

        return new AsynchronousServerTransport(server);
    }

    // ========================================================================
    // Asynchronous Client c'tor
    // ========================================================================

    public static AsynchronousTransport connect(final ClientTransportContext context, final ConnectHandler connect,
            final DataHandler data, final CloseHandler close) throws IOException {

        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }
        return connect(context.getConnectionDetail(), connect, data, close);
    }

    protected static AsynchronousTransport connect(final String url, final ConnectHandler connect, final DataHandler data,
            final CloseHandler close) throws IOException {

        if (url == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }
        try {
            // A failed connect is rethrown below as an IOException with the url, keeping the
            // original as the cause.
            final fDriver conn = performConnect(url, true);
            final AsynchronousTransport client = new AsynchronousTransport(conn, data, close);
            // The connect callback runs before read registration, so it sees the client before any
            // data callback can fire.
            if (connect != null) {
                connect.onConnect(client);
            }
            client.registerForRead();

            return client;
        } catch (fException e) {
            throw new IOException("Async connect failed on " + url + " - " + e, e);
        }

    }

    // ========================================================================
    // Synchronous Server c'tor
    // ========================================================================

    public static SynchronousServerTransport bind(final ServerTransportContext context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The bind method cannot accept a context with the value null");
        }
        final SyncAcceptHandler acceptHandler = new SyncAcceptHandler();
        // Setting this shared static affects every later user of fJDKHelper in the JVM, not just
        // this server.
        fJDKHelper.sNanoMultiplier = 0;

        final fServerDriver server = fServerDriverFactory.getServerDriver(context.getConfig().getName(), context.getConfig(), acceptHandler);

        // Accepted connections pile up in this unbounded queue until the server transport takes
        // them.
        return new SynchronousServerTransport(server, acceptHandler.getQueue());

    }

    // ========================================================================
    // Synchronous Client c'tor
    // ========================================================================

    public static SynchronousTransport connect(final ClientTransportContext context) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("The connect method cannot accept a context with the value null");
        }
        return connect(context.getConnectionDetail());
    }

    protected static SynchronousTransport connect(final String url) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("The connect method cannot accept a url with the value null");
        }
        try {
            final fDriver conn = performConnect(url, false);
            return new SynchronousTransport(conn);
        } catch (fException e) {
            throw new IOException("Synchronous connect failed on " + url + " - " + e, e);
        }
    }

    // ========================================================================
    // Common Code
    // ========================================================================

    private static fDriver performConnect(final String url, final boolean async) throws fException, IOException {
        // Map the tcp/ssl schemes onto the driver's nsp/nsps protocols
        String temp = url;
        if (temp.startsWith(SOCKET)) {
            temp = "nsp" + temp.substring(SOCKET.length());
        } else if (temp.startsWith(SECURE_SOCKET)) {
            temp = "nsps" + temp.substring(SECURE_SOCKET.length());
        }

        return fExtendedDriverFactory.connect(new fConnectionDetails(temp), async);
    }

    // ========================================================================
    // Privates
    // ========================================================================

    private final static class AsyncAcceptHandler implements fAcceptHandler {

        // ====================================================================
        // Fields
        // ====================================================================

        private final AcceptHandler acceptHandler;
        private final DataHandler dataHandler;
        private final CloseHandler closeHandler;

        // ====================================================================
        // C'tor
        // ====================================================================

        AsyncAcceptHandler(final AcceptHandler acceptHandler, final DataHandler dataHandler, final CloseHandler closeHandler) {
            this.acceptHandler = acceptHandler;
            this.dataHandler = dataHandler;
            this.closeHandler = closeHandler;
        }

        // ====================================================================
        // APIs
        // ====================================================================

        public void accept(final fDriver conn, final fServerDriver server) {
            try {
                final AsynchronousTransport client = new AsynchronousTransport(conn, dataHandler, closeHandler);
                // A driver that cannot read and write asynchronously is closed without the accept
                // callback ever seeing it.
                if (conn.supportAsyncReading() && conn.supportAsyncWriting()) {
                    acceptHandler.onAccept(client);
                    client.registerForRead();
                } else {
                    Logger.getLogger().log("ERROR> Returned driver does not support Async callbacks");
                    conn.close();
                }
            } catch (Exception e) {
                Logger.getLogger().log(e);
            }
        }
    }

    private static final class SyncAcceptHandler implements fAcceptHandler {

        // ====================================================================
        // Fields
        // ====================================================================

        private final BlockingQueue<fDriver> AcceptQueue = new LinkedBlockingQueue<fDriver>();

        // ====================================================================
        // C'tor
        // ====================================================================

        SyncAcceptHandler() {
        }

        // ====================================================================
        // APIs
        // ====================================================================

        public BlockingQueue<fDriver> getQueue() {
            return AcceptQueue;
        }

        public void accept(final fDriver conn, final fServerDriver server) {
            // The queue is unbounded, so add() never blocks or fails for lack of space.
            AcceptQueue.add(conn);
        }

    }
}
