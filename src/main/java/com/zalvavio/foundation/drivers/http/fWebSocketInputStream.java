package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses WebSocket frames from the underlying stream and returns their unmasked payload; the parts
 * of a fragmented message are collected in frameBuffer before any of it is returned.
 */
public class fWebSocketInputStream extends InputStream
{
    // Opcode of the WebSocket Close frame
    private final static byte OP_CODE_CLOSE_VALUE = 0x8;
    private final static byte OP_CODE_PING_VALUE = 0x9;
    private final static byte OP_CODE_PONG_VALUE = 0xA;
    private final static byte PAYLOAD_LENGTH_MASK = 0x7F;
    
    private final InputStream myInputStream;
    private final fWebSocketProtocol myProtocolHandler;
    private final byte myMaskingKey[];
    private int myMaskingKeyIdx;
    /**
     * Payload bytes not yet handed to the caller; for a fragmented message this is the sum of all
     * its fragment lengths.
     */
    private long myAvailable;
    private boolean isClosed = false;
    /**
     * Zero or negative means no limit, since the check only applies when it is above 0.
     */
    private int maxBufferSize;
    
    // Buffer for fragmented events.
    private List<byte[]> frameBuffer = null;
    /**
     * Position in frameBuffer: which buffered frame, and the byte offset inside it; both go back
     * to 0 once the buffer is drained.
     */
    private int readFrameIndex = 0;
    private int readFramePos = 0;
    
    public fWebSocketInputStream(InputStream aInputStream, fWebSocketProtocol aProtocolHandler)
    {
        myInputStream = aInputStream;
        myAvailable = 0;
        myProtocolHandler = aProtocolHandler;
        // Masking key is 4 bytes long
        myMaskingKey = new byte[4];
    }

    @Override
    public synchronized int read() throws IOException
    {
        readFromUnderlyingStream();
        if (myAvailable > 0)
        {
            myAvailable--;

            if (frameBuffer != null)
            {
                return readFrameBuffer();
            }
            else
            {
                int nVal = myInputStream.read();
                if( nVal != -1 )
                {
                    // unmask the next byte of data
                    nVal = ((nVal & 0xff) ^ (int) (myMaskingKey[myMaskingKeyIdx % 4])) & 0xff;
                    myMaskingKeyIdx++;
                }
                return nVal;
            }
        }
        return 0;
    }
    
    @Override
    public synchronized int read(byte[] aBuffer, int aByteOffset, int aByteCount) throws IOException
    {
        if (myAvailable == 0)
        {
            readFromUnderlyingStream();
            if (myAvailable == 0)
            {
                return 0;
            }
        }
        
        int nRead;
        // Clamped to the pending payload so a read never runs into the next frame's header bytes.
        aByteCount = (int) Math.min(aByteCount, myAvailable);
        if (frameBuffer != null)
        {
            nRead = readFrameBuffer(aBuffer, aByteOffset, aByteCount);
        }
        else
        {
            nRead = readInternalStream(aBuffer, aByteOffset, aByteCount);
        }

        myAvailable -= nRead;
        return nRead;
    }

    @Override
    public void close() throws IOException
    {
        this.isClosed = true;
        super.close();
    }
    
    protected void readWebSocketHeader() throws IOException
    {
        int nVal;
        
        // Read OpCode
        nVal = myInputStream.read();

        if (nVal == -1)
        {
            throw new IOException("Stream has been closed");
        }
        
        // check if this is the final frame of this message
        boolean isFinalFrame = ((nVal & 0x80) == 0x80);
        
        // Extract the opcode
        int opcode = nVal & 0xf;
        
        switch (opcode)
        {
        // Control frames notify the handler first, then skip their own length, key and payload so
        // the stream stays aligned on the next header.
        case OP_CODE_CLOSE_VALUE:
            myProtocolHandler.closeReceived();
            handleInterleavedControlFrame(opcode);
            break;
        case OP_CODE_PING_VALUE:
            myProtocolHandler.pingReceived();
            handleInterleavedControlFrame(opcode);
            break;
        case OP_CODE_PONG_VALUE:
            myProtocolHandler.pongReceived();
            handleInterleavedControlFrame(opcode);
            break;
        default:
            long fragSize;
       
            // Read length bytes
            nVal = myInputStream.read();
 
            // check for masking bit
            boolean isMasked = ((nVal & 0x80) > 0);
            
            // extract frag size
            fragSize = nVal & PAYLOAD_LENGTH_MASK;
            
            // If the length is 126, extract next two bytes
            if ( fragSize == 126 )
            {
                // Length 126 means a 16-bit big-endian length follows; e.g. bytes 0x01 0x00 give
                // 256.
                fragSize = (long) (((myInputStream.read() & 0xff) << 8)) +
                            ((myInputStream.read() & 0xff));
            }
            // If the length is 0x7F, extract next 8 bytes
            else if (fragSize == 127)
            {
                // Length 127 means a 64-bit big-endian length follows.
                fragSize = ((myInputStream.read() & 0xFFl) << 56) +
                            ((myInputStream.read() & 0xFFl) << 48) +
                            ((myInputStream.read() & 0xFFl) << 40) +
                            ((myInputStream.read() & 0xFFl) << 32) +
                            ((myInputStream.read() & 0xFFl) << 24) +
                            ((myInputStream.read() & 0xFFl) << 16) +
                            ((myInputStream.read() & 0xFFl) << 8) +
                            (myInputStream.read() & 0xFFl);
            }
            
            // Added before the checks below, so the buffer limit applies to the whole fragmented
            // message, not just this frame.
            myAvailable += fragSize;
            
            if( this.maxBufferSize > 0 && myAvailable > this.maxBufferSize )
            {
                fConstants.logger.error("IO : Input exceeded input buffer size");
                throw new IOException("IO : Input exceeded input buffer size");
            }

            // Frames are read into byte arrays indexed by int, so a length above Integer.MAX_VALUE
            // cannot be held.
            if (fragSize > Integer.MAX_VALUE)
            {
                throw new IOException("IO : Cannot handle event of size "+fragSize+" bytes.");
            }

            int frameSize = (int) fragSize;
            
            // If the mask bit is set, read the masking key
            if( isMasked )
            {
                // Read mask key
                myInputStream.read(myMaskingKey);
            }
            else
            {
                // sending unmasked data is app layer error; just zero the key
                myMaskingKey[0] = 0;
                myMaskingKey[1] = 0;
                myMaskingKey[2] = 0;
                myMaskingKey[3] = 0;
            }

            // Set the masking key read loop pointer
            myMaskingKeyIdx = 0;

            if (isClosed)
            {
                // Once closed, the new frame's payload is not reported as available.
                myAvailable = 0;
            }
            
            if (isFinalFrame)
            {
                // A final frame with a nonzero opcode is a whole message; its payload stays in the
                // stream and is read and unmasked on demand. A final frame with opcode 0 ends a
                // fragmented message.
                if (opcode > 0)
                {
                    // single frame event; 
                    // no buffering needed
                    if(fConnectionDetails.sEnableConnectionDebug)
                    {
                        fDriver.log("WebSocketInput stream "+this.hashCode()+" received single-frame event, size: "+fragSize);
                    }
                }
                else
                {
                    // this is the cont frame of a multi-frame event
                    // buffer the frame and decode
                    if(fConnectionDetails.sEnableConnectionDebug)
                    {
                        fDriver.log("WebSocketInput stream "+this.hashCode()+" received final frame index: "+frameBuffer.size()+", size: "+fragSize);
                    }
                    readFrameToBuffer(frameSize);    
                }
            }
            else
            {
                // Only a nonzero opcode starts a new buffer; continuation frames (opcode 0) append
                // to the existing one.
                if (opcode > 0)
                {
                    // first frame of a fragmented event
                    frameBuffer = new ArrayList<byte[]>();
                }   
                
                if(fConnectionDetails.sEnableConnectionDebug)
                {
                    fDriver.log("WebSocketInput stream "+this.hashCode()+" received fragmented frame index: "+frameBuffer.size()+", size: "+fragSize);
                }
                
                readFrameToBuffer(frameSize);
                // Reads the next fragment's header at once, so the whole message is buffered
                // before read returns any of it; recursion depth grows by one per fragment.
                readWebSocketHeader();
            }
            break;
        }
    }

    public synchronized void readFromUnderlyingStream() throws IOException
    {
        // A new header is parsed only after the current payload is fully consumed and the
        // underlying stream reports bytes ready.
        if (myAvailable == 0 && myInputStream.available() > 0)
        {
            // retrieve new packet
            readWebSocketHeader();
            // Wakes one thread waiting on this stream's monitor now that a new frame has been
            // parsed.
            notify();
        }
    }
    
    public synchronized int available() throws IOException
    {
        readFromUnderlyingStream();
        return (int) myAvailable;
    }

    private void handleInterleavedControlFrame(int aOpCode) throws IOException
    {
        // skip the length byte, the masking key and the payload of the control frame
        int nLen = myInputStream.read();
        // A control frame length fits the 7 low bits, plus 4 key bytes when the mask bit is set;
        // e.g. length byte 0x85 means 5 + 4 = 9 bytes skipped.
        int nSkip = (nLen & PAYLOAD_LENGTH_MASK) + ((nLen & 0x80) != 0 ? 4 : 0);
        for (int i = 0; i < nSkip; i++)
        {
            if (myInputStream.read() == -1)
            {
                throw new IOException("Stream has been closed");
            }
        }
        // Inside a fragmented message, the next header is read at once so the rest of the message
        // is still buffered.
        if (frameBuffer != null && frameBuffer.size() > 0)
        {
            if(fConnectionDetails.sEnableConnectionDebug)
            {
                fDriver.log("WebSocketInput stream "+this.hashCode()+" received a control frame with opcode "+aOpCode+" in between a multi-fragment event.");
            }
            // control frame interleaved within a fragmented event;
            // skip it and continue with the next frame
            readWebSocketHeader();
        }
    }
    
    private void readFrameToBuffer(int aFragSize) throws IOException
    {
        // read in a websocket fragment
        byte[] newFrame = new byte[aFragSize];
        // Unmasked while reading, so frameBuffer holds plain payload.
        readInternalStream(newFrame, 0, aFragSize);
        frameBuffer.add(newFrame);
    }
    
    /**
     * Reads exactly aBufLen bytes from the underlying stream, blocking until
     * they have arrived, and unmasks them.
     * @param aBuf The byte array to read into and unmask
     * @param aBufOffset unmask data begin offset
     * @param aBufLen Total number of bytes to read
     * @return the number of bytes read, or -1 if the underlying stream ended
     * @throws IOException if reading fails
     */
    private int readInternalStream(byte[] aBuf, int aBufOffset, int aBufLen) throws IOException
    {
        // Repeats until exactly aBufLen bytes have arrived; on end of stream it returns -1 and the
        // bytes read so far stay masked.
        for (int idx = 0; idx != aBufLen;)
        {
            int bytesRead = myInputStream.read(aBuf, aBufOffset + idx, aBufLen - idx);
            if (bytesRead != -1)
            {
                idx += bytesRead;
            }
            else
            {
                return -1;
            }
        }
        
        int maxIdx;
        // Four bytes per pass; because the key index also advances by 4, (myMaskingKeyIdx + k) % 4
        // keeps the key phase right.
        for(maxIdx = 0; maxIdx < aBufLen-3; maxIdx += 4 )
        {
            // unmask 4 bytes
            aBuf[aBufOffset+maxIdx] = (byte) (aBuf[aBufOffset+maxIdx] ^ (int)myMaskingKey[myMaskingKeyIdx % 4] );
            aBuf[aBufOffset+maxIdx+1] = (byte) (aBuf[aBufOffset+maxIdx+1] ^ (int)myMaskingKey[(myMaskingKeyIdx + 1) % 4] );
            aBuf[aBufOffset+maxIdx+2] = (byte) (aBuf[aBufOffset+maxIdx+2] ^ (int)myMaskingKey[(myMaskingKeyIdx + 2) % 4] );
            aBuf[aBufOffset+maxIdx+3] = (byte) (aBuf[aBufOffset+maxIdx+3] ^ (int)myMaskingKey[(myMaskingKeyIdx + 3) % 4] );

            ++myMaskingKeyIdx;
            ++myMaskingKeyIdx;
            ++myMaskingKeyIdx;
            ++myMaskingKeyIdx;
        }

        // unmask the remaining 0-3 bytes
        switch(aBufLen-maxIdx)
        {
            case 3:
                aBuf[aBufOffset+maxIdx+2] = (byte) (aBuf[aBufOffset+maxIdx+2] ^ (int)myMaskingKey[(myMaskingKeyIdx + 2) % 4] );
            case 2:
                aBuf[aBufOffset+maxIdx+1] = (byte) (aBuf[aBufOffset+maxIdx+1] ^ (int)myMaskingKey[(myMaskingKeyIdx + 1) % 4] );
            case 1:
                aBuf[aBufOffset+maxIdx] = (byte) (aBuf[aBufOffset+maxIdx] ^ (int)myMaskingKey[myMaskingKeyIdx % 4] );
        }
        // Keeps the key phase continuous across calls, so a frame read in chunks unmasks
        // correctly; e.g. after 7 bytes the next byte uses key byte 3.
        myMaskingKeyIdx += aBufLen - maxIdx;

        return aBufLen;
    }

    /**
     * Reads up to len bytes from the intermediate frame buffer into b,
     * continuing across buffered frames.
     *
     * @param b The buffer into which the data is read.
     * @param off The start offset of the data.
     * @param len The maximum number of bytes to read.
     * @return The total number of bytes read into the buffer.
     * @exception EOFException If the frame buffer is empty, or if more bytes
     * were requested than remained in the frame buffer.
     * @exception IndexOutOfBoundsException If off is negative, len is
     * negative, or len is greater than b.length - off.
     */
    private int readFrameBuffer(byte[] b, int off, int len)
            throws EOFException
    {
        if ((off < 0) || (len < 0) || (len > b.length - off))
        {
            throw new IndexOutOfBoundsException();
        }

        if (frameBuffer == null || frameBuffer.size() == 0)
        {
            throw new EOFException("End of frame buffer reached.");
        }

        byte[] array = frameBuffer.get(this.readFrameIndex);
        int frameLeft = array.length - this.readFramePos;
        int bytesRead = Math.min(len, frameLeft);

        System.arraycopy(array, this.readFramePos, b, off, bytesRead);

        // need to read another frame?
        if (len < frameLeft)
        {
            this.readFramePos += len;
            return bytesRead;
        }

        this.readFrameIndex++;
        this.readFramePos = 0;

        // Once the last buffered frame is consumed, the buffer is dropped so later reads go
        // straight to the stream.
        if (this.readFrameIndex == frameBuffer.size())
        {
            if (len > frameLeft)
            {
                this.readFrameIndex = 0;
                // clear the frame buffer
                frameBuffer = null;

                throw new EOFException("End of frame buffer reached.");
            }

            this.readFrameIndex = 0;
            // clear the frame buffer
            frameBuffer = null;
            return bytesRead;
        }

        // Continues in the next frame for the rest; e.g. frames of 3 and 5 bytes with len 6 take 3
        // from each and leave readFramePos at 3.
        return bytesRead +
                readFrameBuffer(b, off + bytesRead, len - bytesRead);
    }

    /**
     * Reads the next byte of data from this intermediate frame buffer.
     * The value byte is returned as an int in the range 0 to 255.
     *
     * @exception EOFException If the frame buffer is empty.
     */
    private int readFrameBuffer() throws EOFException
    {
        if (frameBuffer == null || frameBuffer.size() == 0)
        {
            throw new EOFException("End of frame buffer reached.");
        }

        byte[] array = frameBuffer.get(readFrameIndex);
        int bRes = array[readFramePos] & 0xff;

        this.readFramePos += 1;

        if (this.readFramePos != array.length)
        {
            return bRes;
        }

        this.readFramePos = 0;
        this.readFrameIndex++;

        if (this.readFrameIndex == frameBuffer.size())
        {
            this.readFrameIndex = 0;
            // clear the frame buffer
            frameBuffer = null;


            return bRes;
        }

        return bRes;
    }
    
    /**
     * Zero or less disables the limit.
     */
    public void setMaxBufferSize(int aMaxBufferSize)
    {
        this.maxBufferSize = aMaxBufferSize;
    }
}
