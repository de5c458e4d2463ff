package com.zalvavio.foundation.drivers.rdma;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Main RDMA connection class, is used via the input and output stream classes and is
 * used to both establish and close connections to remote server processes.
 */
public final class RDMAClient implements RDMAStatusCallback {
    private final ClientPollCQThread myCQThread;
    private final ByteBuffer readBuffer;
    private final ByteBuffer writeBuffer;
    private final RDMAInputStream myIn;
    private final RDMAOutputStream myOut;
    protected final long myHandle;
    protected boolean closed;


    /**
     * Connects to a remote RDMA server and waits for the initial handshake to complete.
     */
    public RDMAClient(String aHostname,int aPort) throws IOException {

        if(!RDMACommon.sEnabled)throw new IOException("RDMA not enabled on this platform");
        closed=false;

        // Each buffer holds the data ring plus a trailing header of three cache lines that carries
        // the connect flag and the read and write indices.
        readBuffer = ByteBuffer.allocateDirect(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE);
        writeBuffer = ByteBuffer.allocateDirect(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE);
        if(RDMACommon.sDEBUG)RDMACommon.log("Created Read / Write buffers for RDMA transfer, Size : "+(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE));
        myIn=new RDMAInputStream(this,readBuffer,RDMACommon.sBufferSize);
        myOut=new RDMAOutputStream(this,writeBuffer,readBuffer,RDMACommon.sBufferSize);

        if(RDMACommon.sDEBUG)RDMACommon.log("Attempting connection to server");
        // Native code is given the raw addresses of both direct buffers, so they must stay
        // reachable for the lifetime of this client.
        myHandle = RDMACommon.connectToServer(aHostname,aPort+"",RDMACommon.getMemoryAddress(readBuffer),RDMACommon.getMemoryAddress(writeBuffer),RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE,500,this);
        if(RDMACommon.sDEBUG)RDMACommon.log("Connected to server, handle : "+Long.toHexString(myHandle));
        // The poll thread is created here but only started by ClientStatusThread once the native
        // state handler returns.
        myCQThread=new ClientPollCQThread(this);
        ClientStatusThread cst = new ClientStatusThread(this);
        // Redundant with the constructor of ClientStatusThread, which already marks itself as a
        // daemon.
        cst.setDaemon(true);
        cst.start();

        if(RDMACommon.sDEBUG)RDMACommon.log("Waiting for initial handshake to complete");
        // On timeout this closes the client and throws, so a constructed client is always
        // connected.
        waitForConnection(RDMACommon.sConnectionTimeOut);
        if(RDMACommon.sDEBUG)RDMACommon.log("Handshake complete");

    }

    /**
     * Server side constructor, allows server to establish local RDMAClient's without having
     * to repeat the structure creation stuff.
     */
    protected RDMAClient(long aHandle) throws IOException {

        if(!RDMACommon.sEnabled)throw new IOException("RDMA not enabled on this platform");
        closed=false;
        myHandle=aHandle;

        if(RDMACommon.sDEBUG)RDMACommon.log("Remote client connection requested, creating local RDMAClient for "+Long.toHexString(aHandle));
        readBuffer = ByteBuffer.allocateDirect(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE);
        writeBuffer = ByteBuffer.allocateDirect(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE);
        if(RDMACommon.sDEBUG)RDMACommon.log("Created Read / Write buffers for RDMA transfer, Size : "+(RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE));
        myIn=new RDMAInputStream(this,readBuffer,RDMACommon.sBufferSize);
        myOut=new RDMAOutputStream(this,writeBuffer,readBuffer,RDMACommon.sBufferSize);

        // Unlike the client side, there is no state handler thread here, so the poll thread is
        // started straight away.
        RDMACommon.completeConnection(myHandle,RDMACommon.getMemoryAddress(readBuffer),RDMACommon.getMemoryAddress(writeBuffer),RDMACommon.sBufferSize + RDMACommon.HEADER_SIZE,500,this);
        myCQThread=new ClientPollCQThread(this);
        myCQThread.start();

        if(RDMACommon.sDEBUG)RDMACommon.log("Waiting for initial handshake to complete");
        waitForConnection(RDMACommon.sConnectionTimeOut);
        if(RDMACommon.sDEBUG)RDMACommon.log("Handshake complete");

    }

    /**
     * Wait for the initial handshake to complete by polling the connection flag. After the
     * timeout period has expired the connection is closed down.
     */
    private void waitForConnection(long waitTime) throws IOException {
        // Polls every 100 ms; with the 10000 ms default that is about 100 checks before giving up.
        // Interrupts are swallowed and the wait goes on.
        long endTime=System.currentTimeMillis()+waitTime;
        while(!isConnected() && endTime>System.currentTimeMillis()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
        if(!isConnected()) {
            close();
            throw new IOException("Timed out waiting for connection to be completed");
        }
    }

    /**
     * Simple check to see if the connection bit has been set yet or not.
     */
    public boolean isConnected() {
        // The native side writes a non-zero value into the header of the read buffer when the
        // handshake finishes.
        return readBuffer.getLong(RDMACommon.CONNECT_INDEX_OFFSET) !=0;
    }

    /**
     * Returns the RDMAInputStream associated to this RDMAClient instance.
     */
    public RDMAInputStream getInputStream() {
        return myIn;
    }

    /**
     * Returns the RDMAOuputStream associated to this RDMAClient instance.
     */
    public OutputStream getOutputStream() {
        return myOut;
    }

    /**
     * Closes the RDMAClient streams and the native connection.
     */
    public void close() throws IOException {
        // Only the first call has any effect, so the native error callback and user code can both
        // call close().
        boolean wasClosed;
        synchronized(this) {
            wasClosed=closed;
            closed=true;
        }
        if(!wasClosed) {
            if(RDMACommon.sDEBUG)RDMACommon.log("Close Requested for "+Long.toHexString(myHandle));
            closed=true;
            myIn.close();
            myOut.close();
            // The native handle is released last, after both streams are marked closed.
            RDMACommon.closeClient(myHandle);
        }
    }

    /**
     * RDMAStatusCallback implementation, logs the error and closes the client.
     */
    public void rdma_exception_raised(int aStatus) {
        RDMACommon.log("RDMA Exception Raised : "+(aStatus)+" "+RDMACommon.errIdLookup(aStatus));
        try{close();}catch(Exception e){RDMACommon.log(e);}
    }

    /**
     * Thread used to run the native connection state handler.
     */
    public static final class ClientStatusThread extends Thread {
        private final RDMAClient client;

        public ClientStatusThread(RDMAClient aClient) {
            setDaemon(true);
            client = aClient;
        }

        /**
         * The native state handler blocks until the connection setup ends, and only then is
         * completion queue polling started.
         */
        public void run() {
            if(RDMACommon.sDEBUG)RDMACommon.log(">>>>>>>>>>>>>>>>>>>>>>>>>> Starting native client state handler");
            RDMACommon.clientEventHandler(client.myHandle);
            client.myCQThread.start();
            if(RDMACommon.sDEBUG)RDMACommon.log("************************* Completed native state handler");
        }
    }

    /**
     * Thread used to initiate client polls.
     */
    public static final class ClientPollCQThread extends Thread {
        private final RDMAClient client;

        public ClientPollCQThread(RDMAClient aClient) {
            setDaemon(true);
            client = aClient;
        }

        /**
         * Blocks in native code for as long as the connection lives.
         */
        public void run() {
            if(RDMACommon.sDEBUG)RDMACommon.log("<<<<<<<<<<<<<<<<<<<<<<<<<< Starting native RMDA event handler");
            RDMACommon.clientPollCQ(client.myHandle);
            if(RDMACommon.sDEBUG)RDMACommon.log("************************* Completed native RMDA event handler, client should now be closed");
        }
    }

}
