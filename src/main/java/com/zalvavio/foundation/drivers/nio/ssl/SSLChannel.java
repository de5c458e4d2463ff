/*
 * Wraps a non-blocking SocketChannel in an SSLEngine and offers plaintext read and write to a
 * ChannelListener. Bytes read from the socket build up in receivedData and are unwrapped into
 * decryptedData; outgoing plaintext is wrapped into sendData and written, and whatever stays
 * unsent arms OP_WRITE so handleWrite can finish the flush. complete() starts the handshake, and
 * until it finishes read and write return 0 while register calls only record the interest, which
 * completeInitialHandshake replays afterwards. The selector callbacks handleRead and handleWrite
 * drive the handshake, the shutdown or the listener events. An IOException raised inside a
 * callback is stored and rethrown by the next public call.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class SSLChannel extends Channel
{

    private final SSLEngine mySSlEngine;

    /**
     * The cast requires the selector passed to the constructor to be an SSLSelectorThread; any
     * other subclass fails with a ClassCastException.
     */
    private SSLSelectorThread mySelector;

    /**
     * Kept in read mode: position to limit is plaintext not yet handed out. It is sized to the
     * session's application buffer size.
     */
    private final ByteBuffer decryptedData;

    /**
     * Kept in write mode between calls: position counts ciphertext bytes read from the socket but
     * not yet unwrapped.
     */
    private final ByteBuffer receivedData;

    /**
     * Kept in read mode: remaining bytes are wrapped records not yet written to the socket.
     */
    private ByteBuffer sendData;

    /**
     * Staging array for the copy in read; myZeroBuffer is used to wipe it afterwards. Both have
     * the packet buffer size.
     */
    private byte[] myWorkingBuffer;

    private byte[] myZeroBuffer;

    /**
     * Interest the caller asked for; it is cleared when the matching event fires, so each
     * registration gives one event.
     */
    private boolean hasReadInterest = false;

    private boolean hasWriteInterest = false;

    private boolean executingInitialHandshake = false;

    private SSLEngineResult.HandshakeStatus currentHandshakeStatus;

    /**
     * Zero-length source for wrap calls that only produce handshake or close records.
     */
    private ByteBuffer unused;

    /**
     * Set once an unwrap reports CLOSED, i.e. the peer has shut the session down.
     */
    private boolean hasShutdown = false;

    private boolean hasClosed = false;

    private SSLEngineResult.Status myStatus = null;

    /**
     * Failure from a selector callback, rethrown to callers by checkSSLChannelIsOK.
     */
    private IOException hasGeneratedException = null;

    private HandshakeCompletedListener myHandshakeListener = null;

    public SSLChannel(SelectorThread selector, SocketChannel socketchannel, ChannelListener pilot, SSLEngine engine)
            throws IOException
    {
        super(selector, socketchannel, pilot);
        mySSlEngine = engine;
        mySelector = (SSLSelectorThread) selector;

        receivedData = ByteBuffer.allocate((mySSlEngine.getSession().getPacketBufferSize()));

        decryptedData = ByteBuffer.allocate((mySSlEngine.getSession().getApplicationBufferSize()));

        sendData = ByteBuffer.allocate(mySSlEngine.getSession().getPacketBufferSize());

        myWorkingBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];

        myZeroBuffer = new byte[mySSlEngine.getSession().getPacketBufferSize()];
        Arrays.fill(myZeroBuffer, (byte) 0);

        // Moving position to limit makes both read-mode buffers start out empty.
        decryptedData.position(decryptedData.limit());
        sendData.position(sendData.limit());
        unused = ByteBuffer.allocate(0);
    }

    public void complete() throws IOException
    {
        // When called off the selector thread this queues the socket's registration, with no
        // interest and this object attached, ahead of any interest change queued by the handshake
        // below, since both use the same ordered queue.
        mySelectorThread.RegisterDelayedChannelInterest(mySocketChannel, 0, this);

        long timestart = 0;
        long timefinish;
        long timeElapsed;
        if (fConnectionDetails.sEnableConnectionDebug)
            timestart = System.currentTimeMillis();

        mySSlEngine.beginHandshake();

        currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
        executingInitialHandshake = true;

        // The handshake flag is already set, so this only records read interest;
        // completeInitialHandshake replays it later.
        registerForRead();
        // May return before the handshake ends, when it must wait for more data or for a flush;
        // handleRead and handleWrite resume it.
        executeHandshake();

        if (fConnectionDetails.sEnableConnectionDebug)
        {
            timefinish = System.currentTimeMillis();
            timeElapsed = timefinish - timestart;
            fConstants.logger.log("SSL : Handshake completed in " + timeElapsed + "ms");
        }
    }

    public SSLSession getSession()
    {
        return mySSlEngine.getSession();
    }

    public boolean isClosed()
    {
        return hasClosed;
    }

    public synchronized void addHandshakeCompletedListener(HandshakeCompletedListener listener)
    {
        myHandshakeListener = listener;
        // Called at once with a null event when no initial handshake is in progress, which
        // includes before complete() has run; only one listener is kept.
        if (!executingInitialHandshake)
            myHandshakeListener.handshakeCompleted(null);
    }

    public synchronized void removeHandshakeCompletedListener()
    {
        myHandshakeListener = null;
    }

    private void checkSSLChannelIsOK() throws IOException
    {
        if (hasClosed)
            throw new ClosedChannelException();

        if (hasGeneratedException != null)
            throw new IOException("SSL Channel generated exception : " + hasGeneratedException.getMessage(),
                hasGeneratedException);
    }

    public int read(ByteBuffer b) throws IOException
    {
        checkSSLChannelIsOK();

        // Returns 0 rather than blocking while the handshake runs.
        if (executingInitialHandshake)
            return 0;

        if (mySSlEngine.isInboundDone())
            return -1;

        // before we can exit from this method we need to ensure that the
        // selector thread is unblocked if the decrypted buffer is empty

        synchronized (decryptedData)
        {
            if (!decryptedData.hasRemaining())
            {

                int ret = readAndDecrypt();

                // 0 or -1 is passed straight back. If no plaintext is buffered OP_READ is armed
                // again; if some is, the listener is called at once to drain it.
                if (ret == -1 || ret == 0)
                {
                    if (decryptedData.remaining() == 0)
                    {
                        registerSelectorThreadRead(); // force selector thread
                        // to be unblocked
                    }
                    else
                        fireReadEvent();

                    return ret;
                }
            }

            // Copies as much as fits: e.g. 300 plaintext bytes with 100 free in b copies 100 and
            // leaves 200 for the next call, without re-arming.
            int bytesToRead = Math.min(decryptedData.remaining(), b.remaining());

            // myWorkingBuffer has the packet buffer size, which also caps one copy.
            bytesToRead = Math.min(bytesToRead, myWorkingBuffer.length);

            decryptedData.get(myWorkingBuffer, 0, bytesToRead);

            b.put(myWorkingBuffer, 0, bytesToRead);

            if (decryptedData.remaining() == 0)
                registerSelectorThreadRead(); // appears to cause issues with
            // non selector threads if not done

            // do not know which position the array is in so need to clear the
            // entire thing
            System.arraycopy(myZeroBuffer, 0, myWorkingBuffer, 0, bytesToRead);

            return bytesToRead;
        }
    }

    /**
     * Reads what the socket has into receivedData, unwraps it into decryptedData and returns the
     * plaintext available, or -1 at end of stream or on a peer close.
     */
    private int readAndDecrypt() throws IOException
    {
        // this stops the selector such that we do not get a race condition
        // where
        // a decrypted byte has been read from the input stream yet the selector
        // scans the buffer and thinks there are more bytes that have not been
        // read

        synchronized (decryptedData)
        {
            if (decryptedData.remaining() != 0)
                return decryptedData.remaining();
        }

        // At end of stream inbound is closed; -1 comes back only when nothing is left to unwrap or
        // the last unwrap needed more bytes, otherwise the leftover bytes are still decrypted.
        if (mySocketChannel.read(receivedData) == -1)
        {
            mySSlEngine.closeInbound();
            // force the decryption of the last buffer
            if ((receivedData.position() == 0) || (myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW))
            {
                return -1;
            }
        }

        synchronized (decryptedData)
        {
            // Starting from clear is allowed because the check above returned early while
            // plaintext was still unread.
            decryptedData.clear();

            receivedData.flip();

            SSLEngineResult r;

            do
            {
                // Repeats while handshake records are consumed without producing plaintext and the
                // engine still wants to unwrap.
                r = mySSlEngine.unwrap(receivedData, decryptedData);
            }
            while ((r.getStatus() == SSLEngineResult.Status.OK)
                && (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
                && (r.bytesProduced() == 0));

            if (r.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED)
                completeInitialHandshake();

            // force a flip if we haven't generated anything for this channel
            // assuming that OK is just fine
            if ((decryptedData.position() == 0) && (r.getStatus() == SSLEngineResult.Status.OK) && receivedData.hasRemaining())
            {
                // Process any remaining bytes
                r = mySSlEngine.unwrap(receivedData, decryptedData);
            }

            myStatus = r.getStatus();
            currentHandshakeStatus = r.getHandshakeStatus();

            // compact keeps unconsumed bytes, such as a partial record, and puts receivedData back
            // in write mode; flip puts decryptedData into read mode.
            receivedData.compact();

            decryptedData.flip();
        }

        if (myStatus == SSLEngineResult.Status.CLOSED)
        {
            // The peer closed the session, so the close reply is sent and the caller sees end of
            // stream.
            hasShutdown = true;
            executeShutdown();
            return -1;
        }

        // Unwrapping can leave handshake work pending, such as delegated tasks or records to send
        // during renegotiation, so the handshake loop runs before returning.
        if ((currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK)
            || (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP)
            || (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED))
        {
            executeHandshake();
        }

        return decryptedData.remaining();
    }

    public int write(ByteBuffer b) throws IOException
    {
        checkSSLChannelIsOK();

        if (executingInitialHandshake)
            return 0;

        // Only one wrapped batch is in flight: while sendData still holds bytes the call returns 0
        // and the caller must retry after a write event.
        if (sendData.hasRemaining())
            return 0;

        sendData.clear();

        SSLEngineResult result;

        // Wraps are serialised on the engine, the same lock the handshake and shutdown wraps take.
        synchronized (mySSlEngine)
        {
            result = mySSlEngine.wrap(b, sendData);
        }

        sendData.flip();

        flushOutgoingData();

        // Returns plaintext bytes consumed, not bytes written; any unsent ciphertext is flushed
        // later by handleWrite.
        return result.bytesConsumed();
    }

    public void registerForRead() throws IOException
    {
        checkSSLChannelIsOK();

        if (hasReadInterest)
            return;

        hasReadInterest = true;

        if (executingInitialHandshake)
            return;

        // Plaintext already buffered is signalled through mySelector rather than socket OP_READ,
        // since the socket may have nothing new to read.
        if (decryptedData.hasRemaining())
            mySelector.registerForRead(this);
        else if (receivedData.position() != 0 && myStatus != SSLEngineResult.Status.BUFFER_UNDERFLOW)
        {
            // after a send another message could be sitting on the wire that
            // will never call the selector therefore we need to simulate the
            // selector
            // by registering to call fireReadEvent()
            fireReadEvent();
        }
        else
            registerSelectorThreadRead();
    }

    public void unregisterForRead() throws IOException
    {
        checkSSLChannelIsOK();
        hasReadInterest = false;

        mySelector.unregisterForRead(this);
    }

    public void registerForWrite() throws IOException
    {
        checkSSLChannelIsOK();
        if (hasWriteInterest)
            return;

        hasWriteInterest = true;

        if (executingInitialHandshake)
            return;

        // While sendData holds bytes nothing more is needed: handleWrite re-registers once the
        // flush finishes, because hasWriteInterest is set.
        if (!sendData.hasRemaining())
            mySelector.registerForWrite(this);
    }

    public void unregisterForWrite() throws IOException
    {
        checkSSLChannelIsOK();
        hasWriteInterest = false;

        mySelector.unregisterForWrite(this);
    }

    void fireReadEvent()
    {
        // The flag is cleared before the callback so the listener can register again from inside
        // it.
        hasReadInterest = false;
        try
        {
            if (mySocketChannel.isOpen())
                myListener.handleRead();
            else
                myListener.handleClose();
        }
        catch (Throwable err)
        {
            fConstants.logger.debug(err);
        }
    }

    void fireWriteEvent()
    {
        hasWriteInterest = false;
        try
        {
            myListener.handleWrite();
        }
        catch (Exception err)
        {
            fConstants.logger.debug(err);
        }
    }

    private void executeShutdown() throws IOException
    {
        // With no stored error and outbound still open, both interests are dropped and a close
        // record is sent; otherwise the socket is simply closed.
        if ((hasGeneratedException == null) && !mySSlEngine.isOutboundDone())
        {
            unregisterForWrite();
            unregisterForRead();
            try
            {
                synchronized (mySSlEngine)
                {
                    // compact keeps unsent bytes at the front, wrap appends the close record after
                    // them, and flip makes the whole lot ready to write in order.
                    sendData.compact();
                    mySSlEngine.wrap(unused, sendData);
                    sendData.flip();
                }
                flushOutgoingData();
            }
            catch (SSLException sse)
            {
                // OK to ignore this error its just that the other side has
                // bailed out before we could send through the shutdown
                try
                {
                    mySocketChannel.close();
                }
                catch (IOException error)
                {
                }
            }
        }
        else
        {
            // this is the client side of the shutdown or there was an error
            // generated
            try
            {
                mySocketChannel.close();
            }
            catch (IOException error)
            {
            }
        }
    }

    public void close()
    {
        // After a peer shutdown the close reply has been handled already, so only the socket is
        // closed.
        if (hasShutdown)
        {
            hasClosed = true;
            try
            {
                mySocketChannel.close();
            }
            catch (IOException ioe)
            {
            }
            return;
        }

        try
        {

            boolean writeRegistered = false;
            int count = 0;
            // wait for pending data to be flushed, unless this is the selector thread itself
            while (mySocketChannel.isOpen() && sendData.remaining() != 0 && count < 3000
                && Thread.currentThread() != mySelector.getNative())
            {
                if (!writeRegistered)
                {
                    registerSelectorThreadWrite();
                    writeRegistered = true;
                }
                count++;
                fJDKHelper.park(10);
            }
        }
        catch (Throwable err)
        {
            fConstants.logger.info("An error occurred during SSL Channel close: " + err.getMessage());
            fConstants.logger.info(err);
        }

        // Clearing the stored error makes executeShutdown take the close-record path, and
        // closeOutbound makes its wrap produce that record.
        hasGeneratedException = null;

        mySSlEngine.closeOutbound();
        try
        {
            executeShutdown();
        }
        catch (IOException ioe)
        {
        }

        hasClosed = true;

        try
        {
            mySocketChannel.close();
        }
        catch (IOException ioe)
        {
        }
    }

    private void completeInitialHandshake() throws IOException
    {
        if (fConnectionDetails.sEnableConnectionDebug)
            fConstants.logger.log("Session Established using : Protocol:" + mySSlEngine.getSession().getProtocol()
                + " Cipher:" + mySSlEngine.getSession().getCipherSuite());

        // The flag is cleared first, so the interest replays below are no longer deferred.
        executingInitialHandshake = false;

        // Interest recorded during the handshake is replayed: read by arming socket OP_READ, write
        // through mySelector.
        if (hasReadInterest)
            registerSelectorThreadRead();

        if (hasWriteInterest)
            mySelector.registerForWrite(this);

        // Listener access takes the same lock as the add and remove methods.
        synchronized (this)
        {
            if (myHandshakeListener != null)
                myHandshakeListener.handshakeCompleted(null);
        }
    }

    /**
     * Drives the handshake from the current status until it finishes or has to wait; waits for
     * data or for a flush end with a return, and the selector callbacks call back in.
     */
    private void executeHandshake() throws IOException
    {
        while (true)
        {
            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED)
            {
                if (executingInitialHandshake)
                    completeInitialHandshake();

                return;
            }

            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK)
            {
                executeTasks();
                continue;
            }

            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)
            {
                // If we need more data then the selector will bring us back
                // into this method
                int ret;
                synchronized (receivedData)
                {
                    ret = readAndDecrypt();
                }

                // An underflow means a partial record, so socket read is armed again; a non-zero
                // result means plaintext arrived during the handshake and is signalled through
                // mySelector.
                if (myStatus == SSLEngineResult.Status.BUFFER_UNDERFLOW)
                    registerSelectorThreadRead();

                if (ret != 0)
                    mySelector.registerForRead(this);

                return;
            }

            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP)
            {
                if (sendData.hasRemaining()) // from the decrypt()
                {
                    // we will be recalled when the write is complete
                    return;
                }

                sendData.clear();

                SSLEngineResult result;

                synchronized (mySSlEngine)
                {
                    // Wraps from the empty buffer, so only handshake records are produced.
                    result = mySSlEngine.wrap(unused, sendData);
                }

                currentHandshakeStatus = result.getHandshakeStatus();
                sendData.flip();

                // If the write was partial OP_WRITE is now armed and handleWrite continues the
                // handshake; if complete the loop goes on to the next status.
                if (!flushOutgoingData())
                {
                    // we will be recalled when the write is complete
                    return;
                }

                continue; // we carry on executing in this method
            }

            if (currentHandshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING)
                return;
        }
    }

    /**
     * Called for a read event: the handshake, a pending peer shutdown or the listener gets it, and
     * an IOException is stored instead of thrown.
     */
    public void handleRead()
    {
        try
        {
            if (executingInitialHandshake)
            {
                executeHandshake();
            }
            else
            {
                if (hasShutdown)
                    executeShutdown();
                else
                    fireReadEvent();
            }

        }
        catch (IOException ex)
        {
            handleAsynchException(ex);
        }
    }

    private boolean flushOutgoingData() throws IOException
    {
        try
        {
            mySocketChannel.write(sendData);
        }
        catch (IOException ex)
        {
            // On a write failure sendData is marked empty so write and close do not wait on bytes
            // that can never be sent.
            sendData.position(sendData.limit()); // force no more writes to the
            // channel
            throw ex;
        }

        // A partial write arms OP_WRITE and returns false; true means everything in sendData
        // reached the socket.
        if (sendData.hasRemaining())
        {
            registerSelectorThreadWrite();
            return false;
        }

        return true;
    }

    /**
     * Called for a write event: once the flush completes, the handshake or shutdown that was
     * waiting goes on, or write interest is passed on to mySelector.
     */
    public void handleWrite()
    {
        try
        {
            // If we get a close message and there is data to flush we will
            // enter this method
            if (flushOutgoingData())
            {
                if (executingInitialHandshake)
                    executeHandshake();
                else
                {
                    if (hasShutdown)
                        executeShutdown();
                    else if (hasWriteInterest)
                    {
                        mySelector.registerForWrite(this);
                    }
                }
            }
        }
        catch (IOException ex)
        {
            handleAsynchException(ex);
        }
    }

    private void handleAsynchException(IOException e)
    {
        // A ClosedChannelException is stored without logging; other exceptions are logged with the
        // peer address when it can be read.
        if (!(e instanceof ClosedChannelException))
        {
            String clientsIP = null;
            try
            {
                clientsIP = mySocketChannel.socket().getRemoteSocketAddress().toString();
            }
            catch (Throwable t)
            { /* Ignore this is just making the description nicer this can
               * cause issues becuase the runnable we are being executed on is
               * called on shutdown/timeout */
            }
            if (clientsIP != null)
            {
                fConstants.logger.info("nio.SSLChannel raised an exception : " + e.getMessage() + " Remote IP:"
                 + clientsIP);
            }
            else
            {
                fConstants.logger.info("nio.SSLChannel raised an exception : " + e.getMessage());
            }
            fConstants.logger.info(e);
        }

        hasGeneratedException = e;

        // Pending interests are signalled so the listener calls back in and gets the stored error
        // from checkSSLChannelIsOK.
        if (hasWriteInterest)
            mySelector.registerForWrite(this);

        if (hasReadInterest)
            mySelector.registerForRead(this);

        mySSlEngine.closeOutbound();
    }

    private void registerSelectorThreadRead() throws IOException
    {
        // On the selector thread the key is changed at once (OR-ing in OP_READ); on any other
        // thread the change is queued as myReadMod.
        if (mySelectorThread.isThread(Thread.currentThread()))
            mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_READ);
        else
            mySelectorThread.RegisterDelayedChannelInterest(myReadMod);
    }

    private void registerSelectorThreadWrite() throws IOException
    {
        if (mySelectorThread.isThread(Thread.currentThread()))
            mySelectorThread.RegisterImmediateChannelInterest(mySocketChannel, SelectionKey.OP_WRITE);
        else
            mySelectorThread.RegisterDelayedChannelInterest(myWriteMod);
    }

    private void executeTasks()
    {
        Runnable task;

        // Delegated tasks run in turn on the calling thread until the engine has none left; the
        // status is then read again.
        while ((task = mySSlEngine.getDelegatedTask()) != null)
        {
            task.run();
        }

        currentHandshakeStatus = mySSlEngine.getHandshakeStatus();
    }
}
