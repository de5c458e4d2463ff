/*
 * Turns a series of separate HTTP requests that share one cookie key into one continuous inbound
 * stream. Each accepted request's parameters and optional body are framed as a four-byte length
 * followed by the bytes and written into a pipe whose reading end is this driver's input stream,
 * and a registered read listener is told data is ready. A per-driver request number stops repeated
 * requests from being delivered twice. Identity, security and addresses come from the carrying
 * HTTP driver and its lower driver, while close tears down the pipe, streams and listener after
 * calling the server's closeDriver.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.drivers.fHTTPInstanceDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.PipedInputStream;
import com.zalvavio.foundation.io.PipedOutputStream;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

public abstract class fBaseCometDriver extends fHTTPInstanceDriver {
    fBaseCometDriver(fHTTPDriver myDriver, fLoginContext lc, fSubject sub, fHTTPHeader header, fServerHTTPDriver myBase) {
        super(lc);

        this.myBase = myBase;

        myKey = header.getLongCookie();
        myCookie = header.getCookie();

        // The pipe is sized from sPipedBufferSize when the driver is built, so changing that value
        // later affects only drivers created afterwards.
        setInputStream(new PipedInputStream(sPipedBufferSize));
        myPos = new PipedOutputStream((PipedInputStream) getInputStream());
        mySubject = sub;
        this.myDriver = myDriver;
        corsSupport = header.isCORSSupport();
    }

    final fServerHTTPDriver myBase;
    final boolean corsSupport;
    protected final long myKey;
    int myNextRequestNumber;

    private final byte[] myCookie;
    private final fHTTPDriver myDriver;

    private final PipedOutputStream myPos;
    private static final byte[] packing = "&".getBytes();

    private static final AtomicLong sUniqueId = new AtomicLong(10);

    static int sPipedBufferSize = 5 * 1024;

    public static void setBufferSize(int size) {
        // Sizes outside the open range 1024 to 102400 are ignored without error, e.g. 1024 itself
        // leaves the size unchanged while 2048 is taken.
        if ((size > 1024) && (size < (1024 * 100))) {
            sPipedBufferSize = size;
        }
    }

    public static int getBufferSize() {
        return sPipedBufferSize;
    }

    /**
     * Keeps the text before the first colon and puts a fresh number from the shared counter after
     * it, so "abc:77" becomes "abc:10" and then "abc:11" on the next call; ids without a colon
     * come back unchanged.
     */
    private static String generateId(String id) {
        int indexOfColon = id.indexOf(":");
        if (indexOfColon != -1) {
            return id.substring(0, indexOfColon) + ":" + sUniqueId.getAndIncrement();
        }
        return id;
    }
    
    @Override
    public boolean sendTimeOutEvent(){
    	return false;
    }

    @Override
	public boolean isSecure() {
		return myDriver.isSecure();
	}
	
    @Override
	public boolean isRequireClientAuth() {
		return false;
	}
    
    @Override
    public boolean isNative(){
    	return(false);
    }
    
    @Override
    public void setTimeout(int timeout) {
    }
    
    @Override
    public void registerListener(fAsyncReadListener listener) throws Exception {
        // Data pushed before registration raised no signal because myListener was null in
        // pushData, so the buffer is checked once the listener exists.
        super.registerListener(listener);

        // Check buffer for messages
        if (getInputStream().available() != 0) {
            myListener.dataReady();
        }
    }

    @Override
    public void close() throws IOException {
        // A driver already marked closed returns here without touching its streams again.
        if (isClosed()) {
            return;
        }
        
        if (fConstants.logger.isDebugEnabled()) {
            fConstants.logger.debug("Protocol: " + getProtocolIdentifier() + ": " + getId() + " disconnected.");
        }

        setClosed(true); // set flag so other threads don't try to use this 
        // driver -> often when driver closed a thread is 
        // also blocked for reading from the input stream in pulldata()
        myBase.closeDriver(this);
        getInputStream().close(); //Will cause any thread waiting to leave
        // do this after setting closed to true to reduce 
        // chances of NPE of inputstream

        super.close();
        
        myPos.close();
        getOutputStream().close();
        // The listener is null when none was ever registered.
        if (myListener != null) {
            myListener.close();
        }
        setOutputStream(null);
    }

    @Override
    public fSubject getSubject() {
        return mySubject;
    }

    @Override
    public void setSubject(fSubject sub) {
        mySubject = sub;
    }

    @Override
    public boolean pushData(InputStream is, fHTTPDriver driver, fHTTPHeader header) throws IOException {
        // Only requests numbered above the last one pushed go through, so a resent request is not
        // delivered twice; 0 means nothing has been seen yet.
        boolean push = myNextRequestNumber < header.cometRequestNumber();
        if (myNextRequestNumber == 0) {
            push = true;
        }

        // A request with no parameter section is refused before its remainder is loaded.
        if (header.getParametersEndIndex() == -1) {
            throw new IOException("Received request but no parameters found in request");
        }

        // Runs whether or not push is set, so a skipped duplicate has its remainder loaded just
        // like a new request.
        header.loadRemaining(is);

        if (push) {
            // E.g. with 4 stored, request 5 is pushed and 5 is stored, while a resent 5 or 4 is
            // skipped.
            myNextRequestNumber = header.cometRequestNumber();
            // With a body, the data starts at the end-of-header location; without one, -1 marks no
            // data so no separator or body is written.
            if (header.ContentLength() > 0) {
                pushData(header.getBuffer(), header.getParametersStartIndex(), header.getParametersEndIndex()
                        - header.getParametersStartIndex(), header.getEndoOfHeaderLocation(), header.ContentLength());
            }
            else {
                pushData(header.getBuffer(), header.getParametersStartIndex(), header.getParametersEndIndex()
                        - header.getParametersStartIndex(), -1, 0);
            }
        }
        return true;
    }

    /**
     * Synchronized so frames from concurrent requests cannot interleave in the pipe. A frame is
     * the length, the parameters, then '&' and the body when there is one; e.g. 10 parameter bytes
     * and a 20-byte body give 10 + 20 + 1 = 31.
     */
    synchronized void pushData(byte[] params, int parameterStart, int parameterLength, int dataStart, int dataLength)
            throws IOException {
        pushSize(parameterLength + (dataStart > 0 ? dataLength + 1 : 0));
        if (myListener != null) {
            myListener.dataReady();
        }
        pushAll(params, parameterStart, parameterLength);
        if (dataStart > -1) {
            pushAll(packing, 0, 1);
            pushAll(params, dataStart, dataLength);
        }
    }

    /**
     * Writes the length big-endian in four bytes, so 31 goes out as 0, 0, 0, 31 and 300 as 0, 0,
     * 1, 44.
     */
    private void pushSize(int len) throws IOException {
        myPos.write((len >> 24) & 0xFF);
        myPos.write((len >> 16) & 0xFF);
        myPos.write((len >> 8) & 0xFF);
        myPos.write(len & 0xFF);
        myPos.flush();
    }

    private void pushAll(byte[] params, int location, int length) throws IOException {
        myPos.write(params, location, length);
        myPos.flush();
    }

    @Override
    public long getKey() {
        return myKey;
    }

    @Override
    public byte[] getCookieAsBytes() {
        return myCookie;
    }

    @Override
    public String getId() {
        // Since generateId takes a new counter value on every call, two calls to getId on the same
        // driver return different ids.
        return generateId(myDriver.getLowerDriver().getId());
    }
    
    @Override
    public String getLocalId() {
        return  myDriver.getLowerDriver().getLocalId();
    }

    @Override
    public int getLocalPort() {
        return  myDriver.getLowerDriver().getLocalPort();
    }

    public boolean isCORSSupport() {
        return corsSupport;
    }

}
