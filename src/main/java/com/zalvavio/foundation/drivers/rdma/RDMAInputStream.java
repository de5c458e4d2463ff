/*
 * Reads bytes that the peer places in the client's read buffer, a ring of bufferSize bytes
 * followed by a header that holds the peer's write index. read compares its own readSequence with
 * that volatile index and spins until they differ. It then copies the contiguous part of the ring
 * and reports progress through ackBufferPosition once enough has been consumed since the last
 * report.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.shm.DirectBufferAccess;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Optimised InputStream implementation used by RDMAClient to manage data sent to the server
 * by the remote client.
 */
public class RDMAInputStream extends InputStream {
    final private byte[] temp = new byte[1];
    private final DirectBufferAccess directInBufferAccess;
    private final RDMAClient client;
    private final int bufferSize;
    private boolean isClosed;
    private long padA0;
    private long padA1;
    private long padA2;
    private long padA3;
    private long padA4;
    private long padA5;
    private long padA6;
    private long readSequence;
    private long padB0;
    private long padB1;
    private long padB2;
    private long padB3;
    private long padB4;
    private long padB5;
    private long padB6;
    private long lastAckSequence;
    private long padC1;
    private long padC2;
    private long padC3;
    private long padC4;
    private long padC5;
    private long padC6;
    private long padC7;
    private long treadSequenceCache;
    private final long mask;
    private final int ackSize;

    public RDMAInputStream(RDMAClient aClient,ByteBuffer aBuffer,int aBufferSize) {
        bufferSize=aBufferSize;
        client=aClient;
        DirectBufferAccess bdba=new DirectBufferAccess(aBuffer);
        directInBufferAccess=bdba;
        // bufferSize comes from findNextPowerOfTwo, so sequence & mask is the ring offset, e.g.
        // sequence 18 with size 16 gives 2.
        mask=bufferSize-1;
        isClosed=false;
        readSequence=0;
        lastAckSequence=0;
        // An ack is sent only after more than two-thirds of the ring is consumed, e.g. 89478485
        // bytes for the 134217728-byte default.
        ackSize=(bufferSize*2)/3;
    }

    public void close() throws IOException {
        super.close();
        isClosed=true;
        // Overwriting the write index wakes a thread spinning in read, which then sees isClosed
        // and throws.
        directInBufferAccess.putLongVolatile(RDMACommon.WRITE_INDEX_OFFSET,-1L);
    }

    public int available() throws IOException {
        return (int)(directInBufferAccess.getLongVolatile(RDMACommon.WRITE_INDEX_OFFSET)-readSequence);
    }

    public synchronized int read() throws IOException {
        if(read(temp,0,1)==-1) {
            throw new IOException("RMDA> Stream closed");
        }
        return temp[0] & 0xFF;
    }

    public int read(byte[] b) throws IOException {
        return read(b,0,b.length);
    }

    public int read(byte[] b,int off,int len) throws IOException {
        if(isClosed)throw new IOException("RDMA> Stream has been closed");
        long readTo=directInBufferAccess.getLongVolatile(RDMACommon.WRITE_INDEX_OFFSET);
        // Long.MAX_VALUE in the write index marks a remote close, so no spin is done for it.
        if(readSequence==readTo && readTo!=Long.MAX_VALUE) {
            do {
                readTo =directInBufferAccess.spinWhileEqual(RDMACommon.WRITE_INDEX_OFFSET,readSequence, Constants.SPIN_COUNT);
            }
            while(readSequence==readTo); //Re-read the value
        }
        if(isClosed)throw new IOException("RDMA> Stream has been closed");
        if(readTo==Long.MAX_VALUE)throw new IOException("RDMA> Remote connection has closed stream");
        int readLimitA;
        long currentAvailable=readTo-readSequence;
        int intReadPosition=(int)(readSequence&mask);
        readLimitA=(int)Math.min(currentAvailable,len);
        // Reads stop at the ring's end: size 16, readSequence 14, readTo 20, len 10 gives
        // available 6, then min(16-14, 6) = 2 bytes; the rest comes on the next call.
        readLimitA=Math.min(bufferSize-intReadPosition,readLimitA);
        directInBufferAccess.get(intReadPosition,b,off,readLimitA);

        readSequence+=readLimitA;
        // Sequences only grow, so the difference is bytes read since the last ack.
        if(readSequence-lastAckSequence>ackSize) {
            if(RDMACommon.sDEBUG)RDMACommon.log("Current Read:"+readSequence);
            RDMACommon.ackBufferPosition(client.myHandle,readSequence);
            lastAckSequence=readSequence;
        }
        return readLimitA;
    }
}
