package com.zalvavio.foundation.drivers.rdma;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

/**
 * Common class for RDMA, holds shared values and utility methods. Also includes all the native
 * methods which are used by RDMAClient and RDMAServer classes.
 */
public class RDMACommon {
    /**
     * Time to wait (in ms) for the initial handshake to complete before assuming that the
     * connection has timed out.
     */
    public static final int sConnectionTimeOut=10000;

    /**
     * The index fields and the padding in the stream classes assume 64 byte cache lines.
     */
    public static final int CACHE_LINE_SIZE = 64;

    /**
     * Header buffer size, three cache lines.
     */
    public static final int HEADER_SIZE = CACHE_LINE_SIZE * 3;

    /**
     * Max number of writes we can have outstanding before flushing in java.
     */
    public static final int MAX_BUFFER_OUTSTANDING_SIZE = 65536;

    /**
     * Size of buffer, defaulted to 128MB
     */
    public final static int sBufferSize = findNextPowerOfTwo(64 * 1024 * 1024 * 2);
    /**
     * Offsets are measured from the start of a buffer of sBufferSize + HEADER_SIZE bytes. The
     * connect flag sits 96 bytes before the end, that is sBufferSize + 96.
     */
    public final static int CONNECT_INDEX_OFFSET = sBufferSize + HEADER_SIZE - (CACHE_LINE_SIZE + CACHE_LINE_SIZE / 2);
    /**
     * The read index sits 56 bytes into the header, at sBufferSize + 32 + 16 + 8.
     */
    public final static int READ_INDEX_OFFSET = sBufferSize + CACHE_LINE_SIZE / 2 + CACHE_LINE_SIZE / 4 + CACHE_LINE_SIZE / 8;
    /**
     * The write index occupies the last 8 bytes of the header, at sBufferSize + 184.
     */
    public final static int WRITE_INDEX_OFFSET = sBufferSize + HEADER_SIZE - CACHE_LINE_SIZE / 8;


    public final static boolean sDEBUG = fEnvironment.isDebugEnabled("RDMA");

    /**
     * Whether RDMA driver support is enabled or not.
     */
    public final static boolean sEnabled = init();

    private static boolean init() {
        try {
            //If system is unable to find the library it will immedatly throw an error and abandon loading RDMACommon
            if(sDEBUG)log("Locating and loading RDMA native code");
            // A missing library is reported as UnsatisfiedLinkError and simply turns RDMA off; any
            // other error propagates out of class initialisation.
            System.loadLibrary("RDMACommon");
            log("Native RDMA library found, enabling support for RDMA drivers, Library Version : "+getLibraryVersion());
            return true;
        } catch(UnsatisfiedLinkError e) {
            log("Native RDMA library not found, dropping support for RDMA drivers");
            return false;
        }
    }

    public static void log(String aMsg) {
        fConstants.logger.info("RDMA> " + aMsg);
        if(sDEBUG)System.err.println("RDMA> " + aMsg);
    }

    public static void log(Exception e) {
        fConstants.logger.warn(e);
    }

    /**
     * Caps the result at 2^30, the largest power of two an int can hold. Inputs of 1 or less give
     * 1, and 100 gives 128.
     */
    public static int findNextPowerOfTwo(int aValue) {
        if (aValue >= 1 << 30) {
            return 1 << 30;
        }
        int npo2 = 1;
        while (npo2 < aValue) {
            npo2 <<= 1;
        }
        return npo2;
    }

    /**
     * Reads the private address() of a direct buffer by reflection; any failure is rethrown
     * unchecked. This only makes sense for direct buffers.
     */
    protected static long getMemoryAddress(ByteBuffer aBuffer) {
        try {
            Method mh = aBuffer.getClass().getDeclaredMethod("address");
            mh.setAccessible(true);
            return (Long)mh.invoke(aBuffer);
        }catch(Exception e) {
            throw new RuntimeException(e);
        }
    }

    //InfiniBand verbs work completion status names
    private static final String[] ERR_CODES={
        "IBV_WC_SUCCESS",
        "IBV_WC_LOC_LEN_ERR",
        "IBV_WC_LOC_QP_OP_ERR",
        "IBV_WC_LOC_EEC_OP_ERR",
        "IBV_WC_LOC_PROT_ERR",
        "IBV_WC_WR_FLUSH_ERR",
        "IBV_WC_MW_BIND_ERR",
        "IBV_WC_BAD_RESP_ERR",
        "IBV_WC_LOC_ACCESS_ERR",
        "IBV_WC_REM_INV_REQ_ERR",
        "IBV_WC_REM_ACCESS_ERR",
        "IBV_WC_REM_OP_ERR",
        "IBV_WC_RETRY_EXC_ERR",
        "IBV_WC_RNR_RETRY_EXC_ERR",
        "IBV_WC_LOC_RDD_VIOL_ERR",
        "IBV_WC_REM_INV_RD_REQ_ERR",
        "IBV_WC_REM_ABORT_ERR",
        "IBV_WC_INV_EECN_ERR",
        "IBV_WC_INV_EEC_STATE_ERR",
        "IBV_WC_FATAL_ERR",
        "IBV_WC_RESP_TIMEOUT_ERR",
        "IBV_WC_GENERAL_ERR",
    };

    /**
     * Status codes outside the table give "Unknown" rather than throwing.
     */
    public static String errIdLookup(int aErrId) {
        if(aErrId < 0 || aErrId >= ERR_CODES.length) return("Unknown");
        else return ERR_CODES[aErrId];
    }

    //Server side native methods

    //Called to update the native values to match the Java settings
    public static native void setConstants(int aMaxOutstanding,int aReadIndex,int aWriteIndex,int aConnIndex,int aBufferLength,int aSingleDataBufferLength,int aHeaderSize,int aCacheLineSize);

    //Get full library version
    public static native float getLibraryVersion();

    //Called to allocate and initialize an RDMA port ready for use by the server class
    protected static native long allocateRDMAPort(int RDMA_PORT,RDMACallback aCallback);

    //Complete a client connection.
    protected static native long completeConnection(long aRHandle, long aOffsetRead,long aOffsetWrite,int aHeaderSnBuffer,int aConnectionTimeout,RDMAStatusCallback aStatusCallback);

    //Called to release the allocated RDMA port
    protected static native long releaseRDMAPort(long aRHandle);

    //Handler to wait for connection requests from clients, creates and sends on new client connection handles
    //when it discovers one, should be run in it's own thread.
    protected static native long eventHandler(long aRHandle);

    //Client side native methods

    protected static native long connectToServer(String aServerName,String aPort,long aReadAddress,long aWriteAddress,int aBufferSize,int aTimeout,RDMAStatusCallback aCallback);

    protected static native long clientEventHandler(long aHandle);
    protected static native long closeClient(long aHandle);

    protected static native long send(long aHandle, int aOffset, int aLength, long aWritePosition);

    /**
     * Polls the completion queue for the client connection.
     */
    protected static native long clientPollCQ(long aHandle);

    protected static native long ackBufferPosition(long aHandle, long aReadPosition);
}
