/*
 * Stages written bytes in the local write buffer, used as a ring, and pushes ranges of it to the
 * peer through RDMACommon.send. writeSequence counts staged bytes and lastFlush counts bytes
 * already sent; flush sends the range between them with the new sequence. Before each copy,
 * waitForReader reads the peer's read position from the control buffer's header, so staged data
 * never runs more than bufferSize ahead of it.
 */
package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.concurrent.Constants;
import com.zalvavio.foundation.drivers.shm.DirectBufferAccess;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.LockSupport;

/**
 * RDMA Output stream
 */
public class RDMAOutputStream extends OutputStream {
    private final RDMAClient client;
    private final int mask;
    private final DirectBufferAccess directBufferAccess;
    private final DirectBufferAccess controlAccess;
    private long lastFlush;
    private long padA0;
    private long padA1;
    private long padA2;
    private long padA3;
    private long padA4;
    private long padA5;
    private long padA6;
    private long writeSequence;
    private long padB0;
    private long padB1;
    private long padB2;
    private long padB3;
    private long padB4;
    private long padB5;
    private long padB6;
    private long readSequenceCache;
    private long padC1;
    private long padC2;
    private long padC3;
    private long padC4;
    private long padC5;
    private long padC6;
    private long padC7;
    private long treadSequenceCache;
    private final int bufferSize;

    final private byte[] temp = new byte[1];

    public RDMAOutputStream(RDMAClient aClient,ByteBuffer aWriteBuffer,ByteBuffer aControlBuffer,int aBufferSize) {
        client=aClient;
        bufferSize =aBufferSize;
        mask=bufferSize-1;
        lastFlush=0;
        writeSequence=0;
        directBufferAccess=new DirectBufferAccess(aWriteBuffer);
        controlAccess =new DirectBufferAccess(aControlBuffer);
    }

    public void write(int b) throws IOException {
        if(client.closed)throw new IOException("RDMA Channel reached EOF");
        temp[0]=(byte)b;
        write(temp,0,1);
    }

    public void write(byte[] b) throws IOException {
        write(b,0,b.length);
    }

    public void write(byte[] b,int off,int len) throws IOException {
        if(client.closed)throw new IOException("RDMA Channel reached EOF");
        if(len==0) {
            flush();
            return;
        }
        long readSequenceA=waitForReader();
        int intWritePosition=(int)(writeSequence&mask);
        // Limited by ring end, free space and len: size 16, writeSequence 30, read 20, len 10
        // gives position 14, free 6, to-end 2, so 2 bytes.
        int writeLimitA=Math.min(bufferSize-intWritePosition,Math.min((int)(bufferSize-(writeSequence-readSequenceA)),len));
        directBufferAccess.put(intWritePosition,b,off,writeLimitA);
        writeSequence+=writeLimitA;
        // send takes one offset and length, so reaching the ring's end flushes before the position
        // wraps to 0.
        if(intWritePosition+writeLimitA==bufferSize)flush();
        if(writeLimitA<len) {
            flush();
            // The remainder is written recursively after flushing, each pass waiting again for
            // free space.
            write(b,off+writeLimitA,len-writeLimitA);
        }
        // Keeps unsent data bounded: once more than 65536 bytes are staged, they are sent.
        if(writeSequence-lastFlush>RDMACommon.MAX_BUFFER_OUTSTANDING_SIZE) {
            flush();
        }
        if(RDMACommon.sDEBUG)RDMACommon.log("Pushed "+len+" into buffer, Current WriteSequence:"+writeSequence+" Flush:"+lastFlush);
    }

    public void flush() throws IOException {
        if(client.closed)throw new IOException("RDMA Channel reached EOF");
        // Nothing staged since the last send, so no native call is made.
        if(writeSequence==lastFlush)return;
        long currentWrite=writeSequence;
        RDMACommon.send(client.myHandle,(int)(lastFlush&mask),(int)(currentWrite-lastFlush),currentWrite);
        if(RDMACommon.sDEBUG)RDMACommon.log("Flushed "+(currentWrite-lastFlush));
        lastFlush=currentWrite;
    }

    private long waitForReader() throws IOException {
        long aWriteSequence=writeSequence;
        // The writer may not pass read + bufferSize: with size 16 and writeSequence 40, wrapPoint
        // is 24 and the read position must exceed 24 before writing.
        long wrapPoint=aWriteSequence-bufferSize;
        long aWrappedReadPosition=readSequenceCache;
        // Polling gives up after sConnectionTimeOut, 10000 ms, with an IOException.
        long endTime=System.currentTimeMillis()+RDMACommon.sConnectionTimeOut;
        if(wrapPoint>=aWrappedReadPosition) {
            do {
                aWrappedReadPosition=controlAccess.getLongVolatile(RDMACommon.READ_INDEX_OFFSET);
                if(wrapPoint<aWrappedReadPosition)break;
                LockSupport.parkNanos(Constants.LOCK_WAIT);
                if(endTime<System.currentTimeMillis())throw new IOException("Wait timed out");
            }while(true);
            // Caching the position lets later writes skip the volatile read while the cached value
            // still leaves room.
            readSequenceCache=aWrappedReadPosition;
        }
        return aWrappedReadPosition;
    }
}
