package com.zalvavio.foundation.drivers.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Acts as a base class for WebSocketOutputStream
 */
public class fWebSocketOutputStream extends OutputStream
{
	/** First header byte: FIN bit set (not fragmented) and text opcode */
	protected final static byte sFullFrameOpCodeByte = (byte)0x81;

	/** The base stream to write to on our calling thread */
	protected final OutputStream myOutputStream;

    /** buffer to hold the header when flushing */
    protected final byte[] headerBuffer;

    /** Buffer to hold the written bytes as they come in */
	private final ByteArrayOutputStream buffer;
	
	/** shut down flag */
	private boolean isClosed = false;

	/**
	 * Instantiates a new buffering, non-masking output stream for a WebSocket.
	 * 
	 * @param aBaseOutputStream the base output stream to write to
	 */
	public fWebSocketOutputStream(OutputStream aBaseOutputStream)
	{
		this.myOutputStream = aBaseOutputStream;
		// Every write until the next flush collects here and leaves as one frame. The 1024 is only
		// the starting capacity; the buffer grows as needed.
		this.buffer = new ByteArrayOutputStream(1024);
		// 10 bytes fits the largest header form: 2 fixed bytes plus an 8-byte length. No mask key
		// bytes are reserved because frames are sent unmasked.
		this.headerBuffer = new byte[10];
	}
	
	/**
	 * Gets the base output stream for a WebSocket.
	 * 
	 * @return the base output stream
	 */
	public OutputStream getBaseStream()
	{
		return this.myOutputStream;
	}
	
	@Override
	public void close() throws IOException
	{
		if(this.isClosed)
		{
			return;
		}

		try
		{
			// If this final send throws, the finally block still marks the stream closed and
			// closes the base stream. The exception then reaches the caller.
			this.flush();
		}
		finally
		{
			// Set before the base stream is closed, so a later close returns at once even if that
			// base close threw.
			this.isClosed = true;
			this.myOutputStream.close();
			this.buffer.close();
		}
	}
	
	@Override
	public void write(int b) throws IOException
	{
		// Writes only append to memory. Nothing reaches the base stream until flush or close.
		this.buffer.write(b);
	}

	@Override
	public void write(byte[] b) throws IOException
	{
		write(b, 0, b.length);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		this.buffer.write(b, off, len);
	}

    /**
     * Writes a WebSocket frame header for a payload of the given length.
     * <p>
     * If len is < 126, it is stored directly in the 2nd byte (2 byte header).
     * <p>
     * If len is < 65536, 126 is set as the 2nd byte and the 3rd and 4th bytes
     * contain the length as an unsigned short (4 byte header).
     * <p>
     * Otherwise 127 is set as the 2nd byte and the 3rd - 10th bytes contain
     * the length as a 64 bit value (10 byte header).
     *
     * @param header
     *            The buffer to write the header into
     * @param len
     *            The length of the frame to encode
     * @return the number of header bytes written
     */
    protected static int constructHeader(byte[] header, long len)
    {
        int result;
        
        // Assemble the header depending on the payload length of the byte buffer.
        if(len < 126)
        {
            header[0] = fWebSocketOutputStream.sFullFrameOpCodeByte;
            // Fits in the low 7 bits, leaving the mask bit 0. For example, 100 becomes 0x64.
            header[1] = (byte)len;
            result = 2;
        }
        else if( len < 65536 )
        {
            header[0] = fWebSocketOutputStream.sFullFrameOpCodeByte;
            header[1] = 126;
            // Big-endian 16-bit length. For example, 300 gives 126, 0x01, 0x2C.
            header[2] = (byte)(len>>>8);
            header[3] = (byte)len;
            result = 4;
        }
        else
        {
            header[0] = fWebSocketOutputStream.sFullFrameOpCodeByte;
            header[1] = 127;
            // Lengths from flush are ints, so bytes 2 to 5 are always 0 there.
            header[2] = (byte)(len>>>56);
            header[3] = (byte)(len>>>48);
            header[4] = (byte)(len>>>40);
            header[5] = (byte)(len>>>32);
            header[6] = (byte)(len>>>24);
            header[7] = (byte)(len>>>16);
            header[8] = (byte)(len>>>8);
            header[9] = (byte)len;
            result = 10;
        }

            return result;
    }

    /**
     * Sends the buffered data over the network to which this stream is connected
     * <p>
     * Does not mask the data stream to be sent
     */
    public void flush() throws IOException
    {
        // don't send empty buffers
        if (this.buffer.size() == 0)
        {
            return;
        }

        // The whole buffer becomes one final text frame.
        int headerSize = constructHeader(this.headerBuffer, this.buffer.size());
        this.myOutputStream.write(this.headerBuffer, 0, headerSize);

        // write payload data 
        this.myOutputStream.write( this.buffer.toByteArray() );
        
        this.myOutputStream.flush();
        // Cleared only after the write and flush succeed, so data stays buffered if sending fails.
        this.buffer.reset();
    }
    
	/**
	 * Checks if this stream is closed.
	 * 
	 * @return true, if this stream is closed
	 */
	public boolean isClosed()
	{
		return this.isClosed;
	}
}
