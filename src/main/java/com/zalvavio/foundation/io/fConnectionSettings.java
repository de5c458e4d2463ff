package com.zalvavio.foundation.io;

/**
 *
 * Various settings to control the functionality or general perform
 * of the fConnection object.
 *
 */
public class fConnectionSettings
{
    /**
     * The setters do no checking. Keeping the low mark below the high mark is up to the caller.
     */
    private static int lowWMark = 1000;
    private static int highWMark = 3000;

    /**
     * All wait and block limits here are in milliseconds.
     */
    public static int pushWaitLimit = 200;

    public static int accessWaitLimit = 200;

    public static int queueBlockLimit = 500;

    public static int queueBlockWeighting = 5;

    /**
     * 30000 ms is 30 seconds.
     */
    public static int socketConnectionTimeout = 30000;

    /**
     * These are the write handler type codes selected through sMyWriteHandlerType.
     */
    public static final int sDefaultWriteHandler = 0;
    public static final int sBufferedWriteHandler = 1;
    public static final int sDirectWriteHandler = 2;
    public static final int sPeakWriteHandler = 3;
    public static final int sFlushWriteHandler = 4;
    public static final int sQueuedWriteHandler = 5;

    /**
     * 300000 ms is 5 minutes.
     */
    public static final long sIdleSessionDelay = 300000;
    public static final int sIdleSessionTimeout = 300000;
    /**
     * The default 3 selects sPeakWriteHandler.
     */
    public static int sMyWriteHandlerType=sPeakWriteHandler;
    public static boolean sAllowWriteHandlerOverride = true;
    /**
     * This is the global per-second write count that switches every peak handler into peak mode. A
     * value of 0 or less disables it.
     */
    public static long sMyMaxNoOfEventsPerSecond = 100000;
    /**
     * 0 or less turns off the keep alive receive check. A value N closes the connection after N
     * keep alive intervals of silence plus 5000 ms.
     */
    public static int sPermittedMissedKeepAlives = 0;
    public static String sCertificateAlias = null;
    
    /**
     * Set the time that the driver will wait for the socket to open before it times out
     * @param aConnectTimeout Connection timeout in ms
     */
    public static void setSocketConnectTimeout(int aConnectTimeout)
    {
        socketConnectionTimeout = aConnectTimeout;
    }
    /**
     * Gets the Socket timeout
     * @return Connection timeout in ms
     */
    public static int getSocketConnectTimeout()
    {
    	return socketConnectionTimeout;
    }
    
    /**
     * Set the Upper Queue Size - when the Queue gets bigger than this
     * size, any events arriving from the Msgin channel will be set to
     * a low priority and no longer be processed until the Queue Size
     * returns to its low water mark. Default size is 3000
     * @param aHWm - Upper Queue Size - Default Value of 3000
     *
     */
    public static void setHWMark( int aHWm )
    {
        highWMark = aHWm;
    }
    
    /** 
     * Set the lower Queue Size - when the Queue gets smaller than this
     * size, any events arriving from the Msgin channel will be set back
     * to the normal priority. Default size is 1000.
     * @param aLWm - Lower Queue Size, default value of 1000
     */
    public static void setLWMark( int aLWm )
    {
        lowWMark = aLWm;
    }
    /**
     * Once the Queue grows beyond the High Water Mark,
     * it is considered blocked. If it stays blocked for over this length
     * of time, the queue listener is notified and an action is performed
     * @param aBlockLimit - time in ms
     */
    public static void setBlockLimit(int aBlockLimit)
    {
        queueBlockLimit = aBlockLimit;
    }
    
    /**
     * if the queue is blocked more than once, this value is used
     * to weight how frequently the blocked state will appear
     * @param aWeighting - default 5
     */
    public static void setBlockWeighting(int aWeighting)
    {
        queueBlockWeighting=aWeighting;
    }

    /**
     * The internal thread to the channel will block, waiting on the Queue
     * for a specific time when the Queue is shrinking, before checking
     * to see whether the queue has exceeded the Queue limit. The value is in ms
     * @param aAccessLimit - time in ms
     */
    public static void setAccessWaitLimit(int aAccessLimit)
    {
        accessWaitLimit = aAccessLimit;
    }
    /**
     * The internal thread to the channel will block, waiting on the Buffer
     * for a specific time when the Buffer is filling up, before checking
     * to see whether the buffer has exceeded the Queue limit. The value is in ms
     * @param aAccessLimit - time in ms
     */
    public static void setPushWaitLimit(int aAccessLimit)
    {
        pushWaitLimit = aAccessLimit;
    }

    /**
     * Returns the HWM
     *
     * @return HWM
     */
    public static int getHWMark()
    {
        return highWMark;
    }

    /**
     * Returns the LWM
     *
     * @return LWM
     */
    public static int getLWMark()
    {
        return lowWMark;
    }

    /**
     * Returns the time to block waiting for the buffer to empty before checking the Queue size, whne active
     *
     * @return Time in ms
     */
    public static int getPushWaitLimit()
    {
        return pushWaitLimit;
    }

    /**
     * Returns the time to block waiting for the Queue to empty before checking the Queue size, whne active
     *
     * @return Time in ms
     */
    public static int getAccessWaitLimit()
    {
        return accessWaitLimit;
    }

    /**
     * Returns the time a the Queue is blocked before it takes action
     *
     * @return blockLimit in ms
     */
    public static int getBlockLimit()
    {
        return queueBlockLimit;
    }

    /**
     * Returns the weighting of time the queue is blocked. If it is blocked and then unblocks
     * and then blocks again, then the time blocked is only calculted x%
     *
     * @return weighting
     */
    public static int getBlockWeighting()
    {
        return queueBlockWeighting;
    }
    
    public static void setHonour3rdPartyCookies( boolean aFlag )
    {
    	honour3rdPartyCookies = aFlag;
    }
    
    public static boolean getHonour3rdPartyCookies()
    {
    	return honour3rdPartyCookies;
    }

    /**
     * This is declared after its accessors, which is fine because it is only read and written
     * through them.
     */
    private static boolean honour3rdPartyCookies = true;
}
