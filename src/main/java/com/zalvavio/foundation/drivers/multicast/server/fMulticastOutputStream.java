package com.zalvavio.foundation.drivers.multicast.server;

import com.zalvavio.foundation.collections.maps.LinkedList;
import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.drivers.multicast.changeKeyInfo;
import com.zalvavio.foundation.drivers.multicast.crypto.fBufferEncoder;
import com.zalvavio.foundation.drivers.multicast.crypto.fDigest;
import com.zalvavio.foundation.drivers.multicast.fBuffer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fByteArrayOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream for writing data to a socket for the multicast driver
 *
 * Presumptions:
 *
 * 1. This class is only constructed with a reference to its explicit
 * multicast server. There is no null protection for the server reference.
 *
 */
public class fMulticastOutputStream extends OutputStream
{
    /**
     * Should partial writes be flushed to the endpoint
     */
    protected boolean allowPartialFlushes;

    /**
     * The encoder in use
     */
    private final fBufferEncoder myEncoder;

    /**
     * The digest in use
     */
    private final fDigest myDigest;

    /**
     * The multicast server using this stream
     */
    private final fMulticastServer myServer;

    /**
     * Is the stream closed
     */
    private boolean isClosed;

    /**
     * The packet size to use for chunking packets to endpoints
     */
    private int myPacketSize;

    /**
     * The current transmission ID
     */
    private long myTxId;

    /**
     * The base output stream
     */
    protected final fByteArrayOutputStream baos;

    /**
     * The list of key rolls to perform
     */
    private LinkedList rollingCodes;

    /**
     * The base output stream
     */
    protected OutputStream myOutput;

    /**
     * Constructor 
     *
     * @param server the data drivers multicast server
     * @param encoder the encoder to use
     * @param digest the digest to use
     * @param config the config settings to use
     * @throws IOException
     */
    public fMulticastOutputStream(fMulticastServer server, fBufferEncoder encoder, fDigest digest, fMulticastConfig config) throws IOException
    {
        myServer = server;
        myEncoder = encoder;
        myPacketSize = config.getPacketSize();
        myDigest = digest;
        isClosed = false;
        rollingCodes = new LinkedList();
        allowPartialFlushes = true;
        // Initial capacity of ten packets' worth of bytes.
        baos = new fByteArrayOutputStream(myPacketSize*10);
        myOutput = baos;
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#close()
     */
    public void close()
    {
        // Bytes not yet flushed are not sent; later writes and flushes throw.
        isClosed = true;
        try
        {
            baos.close();
        }
        catch (IOException e)
        {
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public void write(int b) throws IOException
    {
        if(isClosed)
        {
            throw new IOException("Stream is closed");
        }
        // The size check reads baos, so if myOutput is replaced by something that does not write
        // to baos, the partial flush never fires.
        myOutput.write(b);
        if(allowPartialFlushes)
        {
            // Flushes as soon as a packet's worth is buffered. With allowPartialFlushes false,
            // data waits for an explicit flush.
            if (baos.size() >= myPacketSize)
                flush();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.io.OutputStream#write(byte[], int, int)
     */
    public void write(byte b[], int off, int len) throws IOException
    {
        if(isClosed)
        {
            throw new IOException("Stream is closed");
        }
        myOutput.write(b, off, len);
        if(allowPartialFlushes)
        {
            if (baos.size() >= myPacketSize)
                flush();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#write(byte[])
     */
    public void write(byte b[]) throws IOException
    {
        if(isClosed)
        {
            throw new IOException("Stream is closed");
        }
        myOutput.write(b);
        if(allowPartialFlushes)
        {
            if (baos.size() >= myPacketSize)
                flush();
        }
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    public void flush() throws IOException
    {
        if(isClosed)
        {
            throw new IOException("Stream is closed");
        }
        baos.flush();
        byte[] b = baos.toByteArray();
        int len = b.length;
        // Emptied before sending, so each flush sends only what was written since the previous
        // one.
        baos.reset();

        // Chunk the packet if needed.
        int p  = 0;
        // 16 bytes per packet are reserved, plus the digest length when a digest is used. Packet
        // size 1400 with a 20-byte digest leaves 1364 bytes, so 3000 bytes go out as 1364, 1364
        // and 272.
        int packetSize  = (myPacketSize-16);
        if (myDigest != null)
        {
            packetSize -= myDigest.getLength(); //Make room for the hash value for a packet;
        }
        // Strictly greater, so an exact multiple leaves one full chunk for the final send. An
        // empty flush sends nothing.
        while (len > packetSize) {
            fBuffer buf = createBuffer(b, p, packetSize);
            myServer.broadcastPackets(buf);
            len -= packetSize;
            p += packetSize;
        }
        if (len != 0)
        {
            fBuffer buf = createBuffer(b, p, len);
            myServer.broadcastPackets(buf);
        }
    }

    /**
     * Creates an encoded buffer from a byte array
     *
     * @param b the byte array
     * @param p the position within the array to be used as the start
     * @param len the length of data to use
     * @return the encoded buffer
     * @throws IOException
     */
    private fBuffer createBuffer(byte[] b, int p, int len) throws IOException
    {
         try
        {
            // Every chunk takes the next id, so ids run consecutively across chunks and flushes.
            long theId = myTxId++;

            // If we have a pending rolling code to use and are right at the transaction where its expected to be used
            // change the rolling code.
            if (rollingCodes.size() > 0)
            {
                changeKeyInfo aROC = (changeKeyInfo)rollingCodes.getFirst();
                long theChangeKeyAt = aROC.getMyChangekeyAt();
                // Only the head roll is checked, and only on an exact id match. A changeKeyAt of 0
                // never matches.
                if(theId != fBuffer.sResetId && theChangeKeyAt != 0 && theId == theChangeKeyAt)
                {
                    // The key changes before encoding, so buffer theId is the first one encoded
                    // with the new key.
                    changeEncodingKey();
                }
            }

            if (myEncoder != null)
            {
                fBuffer  buf = fBufferCacheManager.getInstance().allocate();
                buf.reset(theId, myEncoder.encode(theId, b, p, len));
                return buf;
            }
            fBuffer  buf = fBufferCacheManager.getInstance().allocate();
            buf.reset(theId, b, p, len);
            return buf;
        }
        catch (Exception thr)
        {
            // Any failure, the encoder's included, surfaces as an IOException keeping only the
            // message.
            throw new IOException(thr.getMessage());
        }
    }

    /**
     * Returns the current TXID of the stream
     *
     * @return the TXID for the next sent transaction
     */
    protected long getCurrentTXId()
    {
        return myTxId;
    }

    /**
     * Sets the new encryption key information
     *
     * @param myChangekeyAt
     * @param aKey
     * @param aCookie
     */
    public void changeEncodingKey(long myChangekeyAt, byte[] aKey, byte[] aCookie)
    {
        // Rolls are applied from the head in call order, so they must be added in increasing id
        // order.
        rollingCodes.addLast(new changeKeyInfo(myChangekeyAt, aKey, aCookie));
    }

    /**
     * Sets the key encoding on the encoder
     */
    private void changeEncodingKey()
    {
        try
        {
            changeKeyInfo aROC = (changeKeyInfo) rollingCodes.removeFirst();
            if (myEncoder != null)
            {
                myEncoder.changeKey(aROC.getMyNewKey(), aROC.getCookie());
            }
        }
        catch (Exception thr)
        {
            // If changeKey fails, the roll has already left the queue and encoding carries on with
            // the current key.
            fConstants.logger.warn(thr);
        }
    }

    /**
     * Are there any pending key change requests
     *
     * @return TRUE if there are requests, FALSE otherwise
     */
    public boolean hasQueuedKeyEncoding()
    {
        return rollingCodes.size() != 0;
    }

}
