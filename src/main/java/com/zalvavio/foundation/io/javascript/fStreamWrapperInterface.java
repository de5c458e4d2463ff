/*
 * A base OutputStream for the message wrappers. It holds the underlying stream, the closed and
 * open-batch flags and a running bytesSent count. It also supplies helpers that write JSON-like
 * tokens (quoted strings, booleans, numbers, brackets, commas) and the response and event
 * envelopes. Subclasses decide the batch framing through markStartOfMessage and flush. The helpers
 * are synchronized on the wrapper, and each write helper throws IOException once close has run.
 */
package com.zalvavio.foundation.io.javascript;

import com.zalvavio.foundation.drivers.http.fWebSocketOutputStream;
import com.zalvavio.foundation.io.fChunkedOutputStream;
import com.zalvavio.foundation.utils.fAsciiEncoder;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.OutputStream;

public abstract class fStreamWrapperInterface extends java.io.OutputStream {

    private static final byte[] sStartPadding = "[".getBytes();
    private static final byte[] sEndPadding = "]".getBytes();
    private static final byte[] sQuote = "\"".getBytes();

    public static final byte[] sTrue = convertString("true");
    public static final byte[] sFalse = convertString("false");

    private static byte[] convertString(final String aString)
    {
        return fStringByteConverter.convert(aString);
    }

    public static final byte[] sComma = convertString(",");

    /// Response handling
    private static final byte[] packingStart2 = convertString("{\"r\":");
    /**
     * The response envelope is {"r":<id>,"d":[<message>, ... closed later by packingEnd2, "]}".
     */
    private static final byte[] packingMid2 = convertString(",\"d\":[");
    private static final byte[] packingEnd2 = convertString("]}");

    /// Event handling
    private static final byte[] packingStart1 = convertString("{\"d\":[");

    /**
     * A scratch buffer for number text: 63 binary digits of Long.MAX_VALUE plus 2 gives 65 bytes.
     * Encoders return the index where the digits begin, and the digits run to the end of the
     * buffer. The buffer is shared per instance, which is why the number writers are synchronized.
     */
    private final byte bytes[] = new byte[Long.toBinaryString(Long.MAX_VALUE).length() + 2];

    protected OutputStream myOutputStream;
    protected long bytesSent = 0;
    protected boolean isClosed = false;

    public fStreamWrapperInterface(OutputStream aOutputStream) {
        myOutputStream = aOutputStream;
    }

    /**
     * True from the first markStartOfMessage of a batch until the flush that closes it.
     */
    protected boolean isQueued = false;

    public abstract void markStartOfMessage() throws IOException;
    
    public OutputStream getBaseStream(){
    	// Unwraps one level for web-socket and chunked streams by returning their own base stream;
    	// any other stream is returned as is.
    	if (myOutputStream instanceof fWebSocketOutputStream){
    		return ((fWebSocketOutputStream) myOutputStream).getBaseStream();
    	}else if (myOutputStream instanceof fChunkedOutputStream){
    		return ((fChunkedOutputStream) myOutputStream).getBaseStream();
    	}    	
    	return myOutputStream;
    }

	@Override
	public synchronized void close() throws IOException {
		// The flag is set before the underlying close, so later writes fail even if that close
		// throws.
		isClosed = true;
		myOutputStream.close();
	}

    public synchronized void writeString (final byte[] aBytes) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }

        // The bytes go out as given between the quotes; a null or empty array gives "".
        myOutputStream.write(sQuote);
        bytesSent += sQuote.length ;

        if (aBytes != null && aBytes.length > 0){
            myOutputStream.write(aBytes);
            bytesSent += aBytes.length;
        }

        myOutputStream.write(sQuote);
        bytesSent += sQuote.length;
    }

    public synchronized void writeString () throws IOException
    {
        //Writes an empty quoted string
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }

        myOutputStream.write(sQuote);
        bytesSent += sQuote.length ;
        myOutputStream.write(sQuote);
        bytesSent += sQuote.length ;
    }

    public synchronized void writeString(final String aString) throws IOException
    {
        // Converts with fStringByteConverter, then reuses the byte path; the monitor is reentrant,
        // so the nested synchronized call does not block.
        writeString(fStringByteConverter.convert(aString));
    }

    public synchronized void writeBoolean(final boolean aValue) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }

        if (aValue){
            myOutputStream.write(sTrue);
            bytesSent += sTrue.length ;
        }else{
            myOutputStream.write(sFalse);
            bytesSent += sFalse.length ;
        }
    }

   public synchronized void writeInt(final byte aInteger[]) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
         // Writes digits that were already encoded, as given.
         myOutputStream.write(aInteger);
         bytesSent += aInteger.length;
    }

    public synchronized void writeInt(final int aInteger) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        int endIndex = fAsciiEncoder.encodeInt(aInteger, bytes);
        // bytes.length - endIndex is the digit count; with the 65-byte buffer and endIndex 63, two
        // bytes are written and counted.
        myOutputStream.write(bytes, endIndex, bytes.length - endIndex);
        bytesSent += bytes.length - endIndex;
    }

    public synchronized void writeLong(final long aInteger) throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
    	int endIndex = fAsciiEncoder.encodeLong(aInteger, bytes);
        myOutputStream.write(bytes, endIndex, bytes.length - endIndex);
        bytesSent += bytes.length - endIndex;
    }
    
     public synchronized void writeStartResponse(final long aCallbackId, final byte[] aMessage) throws IOException {
         if (isClosed){
             throw new IOException("Stream Closed, Unable to write");
         }
         // Opens the batch or writes a comma first, so each response is its own array element.
         markStartOfMessage();
         myOutputStream.write(packingStart2);
         // writeLong and writeArraySeparator count their own bytes, so the sum below leaves them
         // out. For id 7 the output so far is {"r":7,"d":[MSG, and writeEndResponse later closes
         // it.
         writeLong(aCallbackId);
         myOutputStream.write(packingMid2);
         myOutputStream.write(aMessage);
         writeArraySeparator();
         // The counter is updated only after all writes, so bytes from a write that throws
         // part-way are not counted.
         bytesSent += packingStart2.length + packingMid2.length + aMessage.length;     
     }

    public synchronized void writeEndResponse() throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }

        // Writes "]}", closing the d array and the object, the same bytes writeEndEvent uses.
        myOutputStream.write(packingEnd2);
        bytesSent += packingEnd2.length;
    }

    public synchronized void writeStartEvent(final byte[] aMessage) throws IOException {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        markStartOfMessage();
        // The event envelope has no r field: {"d":[MSG, followed by whatever the caller adds and
        // then writeEndEvent.
        myOutputStream.write(packingStart1);
        myOutputStream.write(aMessage);
        writeArraySeparator();
        bytesSent += packingStart1.length + aMessage.length;     
    }

    public synchronized void writeEndEvent() throws IOException
    {
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
        myOutputStream.write(packingEnd2);
        bytesSent += packingEnd2.length;
    }

 	public synchronized void writeArrayStart() throws IOException{
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
 	    // These array helpers carry the bracket framing used by fStreamWrapper and
 	    // fChunkedStreamWrapper.
 	    myOutputStream.write(sStartPadding);
         bytesSent += sStartPadding.length;
    }
 	
 	public synchronized void writeArrayEnd() throws IOException{
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
 	    myOutputStream.write(sEndPadding);
        bytesSent += sEndPadding.length;
    }
 	
 	public synchronized void writeArraySeparator() throws IOException{
        if (isClosed){
            throw new IOException("Stream Closed, Unable to write");
        }
 	    myOutputStream.write(sComma);
         bytesSent += sComma.length;
    }

    public void flushImmediately(){

    }
    
    /**
     * Counts every byte written through the helpers and the subclass write overrides since
     * construction, framing included.
     */
    public long getBytesSent(){
    	return bytesSent;
    }
}
