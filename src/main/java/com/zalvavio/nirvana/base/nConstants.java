package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.io.ConnectionSingletons;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;

/**
 * Server constants
 */
public class nConstants {
    /**
     * Logger named after this package.
     */
    public static final fLogging logger = fLoggingFactory.getLogger(nConstants.class.getPackage().getName());
    public static final String sharedQueueFolder = "namedsubqueues" ;

    public static final String sIllegalDeadEventHandlerNonExistant = "Could not find dead event handler store that was provided";

    public static final long EXCLUSIVE_SESSION_CHECK = -2;

    /**
     * Realm specific data, such as the sys channels
     */
    public static final String sRealmSpecific           = "/RealmSpecific";

    /**
     * The channel name used for status info from the server
     */
    public static final String sMyStatusChannelName     = sRealmSpecific+"/NirvanaStatusChannel";

    /**
     * Transaction info for the realm
     */
    public static final String sMyTXChannelName         = sRealmSpecific+"/NirvanaTxChannel";
    /**
     * Transaction info for the realm in cluster mode
     */
    public static final String sMyTXClusterChannelName  = sRealmSpecific+"/NirvanaTxClusterChannel";

    /**
     * The default naming context channel
     */
    public static final String sDefContextChannelName   =  "/naming/defaultContext";

    public static final String lockFileName = "RealmServer.lck";

    public final static int DEFAULT_SERVER_WINDOW_SIZE=-1;
    public final static int INFINITE_WINDOW=0;
    /** Reliable channel type */
    public final static int CHAN_RELIABLE=1;
    /** Pesistent channel type */
    public final static int CHAN_PERSISTENT=2;
    /** Mixed channel type */
    public final static int CHAN_MIXED=3;
    /** Simple channel type */
    public final static int CHAN_SIMPLE=4;
    /** Transient channel type */
    public final static int CHAN_TRANSIENT=5;
    /** Off heap channel type */
    public final static int CHAN_OFF_HEAP=7;
    /** Paged store channel type */
    public final static int CHAN_PAGED=8;
    public final static int TRANSIENT_LIKE_TTL=1;
    /** Names for each channel type */
    public final static String CHAN_TYPES[] = { "N/A", "Reliable", "Persistent", "Mixed"};
    
    /** Normal channel mode */
    public final static int CHAN_MODE_NORMAL=100;
    /** Queue channel mode */
    public final static int CHAN_MODE_QUEUE=101;
    
    public final static int DICTIONARY_STAMPING_ENABLED           =  1;
    public final static int DICTIONARY_STAMPING_DISABLED          = -1;
    public final static int DICTIONARY_STAMPING_DEFAULT           =  0;
//////////////////////////////////////////
    // Default values for a event store
//////////////////////////////////////////
    /** Default time to live for an event store */
    public static int DEFAULT_STORE_TTL = 0;
    /** Default size for an event store */
    public static int DEFAULT_STORE_CAPACITY = 0;
    /** Default size of each spindle in the store */
    public static final int SERVER_DEFAULT_STORE_EVENTS_PER_SPINDLE=0;
    /** Should the store reject new publishes if it reaches capacity */
    public static final boolean SERVER_DEFAULT_STORE_CAPACITY_HONORING=false;
    /** Should the store run the store maintenance automatically */
    public static final boolean SERVER_DEFAULT_STORE_AUTO_MAINTANANCE=false;
    /** Initial EventID value */
    public static final int INITIAL_EID=-1;
    /** Default set up for privilages */
    public static final int DEFAULT_STORE_PRIVILEGES=-1;

    public static final byte JMS_BASE_MESSAGE_TYPE = 0;
    public static final byte JMS_MAP_MESSAGE_TYPE = 1;
    public static final byte JMS_BYTES_MESSAGE_TYPE = 2;
    public static final byte JMS_OBJECT_MESSAGE_TYPE = 3;
    public static final byte JMS_STREAM_MESSAGE_TYPE = 4;
    public static final byte JMS_TEXT_MESSAGE_TYPE = 5;

    private static long EVENTWAIT  = 60000;
    private static long TXPUBWAIT  = 20000;
    private static long SLEEP      = 50;

    public static final int WAIT_UNTIL_RESPONSE_IS_RECEIVED = -1;

    /**
     * Get the time to wait between retries in the client
     * @return The time in ms
     */
    public static long getSLEEP()
    {
        return SLEEP;
    }
    public static void setSLEEP(long value)
    {
        SLEEP=value;
    }

    /**
     * Get the time to wait for a client publish
     * @return The time in ms
     */
    public static long getTXPUBWAIT()
    {
        return TXPUBWAIT;
    }
    public static void setTXPUBWAIT(long value)
    {
        TXPUBWAIT=value;
    }

    /**
     * Get the client session wait time between retries
     * @return The time in ms
     */
    public static long getEVENTWAIT()
    {
        return EVENTWAIT;
    }
    public static void setEVENTWAIT(long value)
    {
        EVENTWAIT=value;
    }

    private static long sReconnectInterval       = 2000;   // 2 sec interval

    /** Reconnect immediately */
    private static boolean sReconnectImmediately = false;
    /**
     * Get the amount of time to wait before trying to reconnect
     * @return The time in ms
     */
    public static long getReconnectInterval()
    {
        return sReconnectInterval;
    }
    /**
     * Sets the time interval to wait before trying to reconnect
     * @param interval in ms
     */
    public static void setReconnectInterval(long interval)
    {
        nConstants.sReconnectInterval = interval;
    }
    /**
     * Returns the status of reconnect immediately
     * @return true if client reconnects immediately
     */
    public static boolean getReconnectImmediately(){ return sReconnectImmediately; }
    /**
     * Sets reconnect immediately
     * @param reconnect set to true if you want the client to reconnect immediately
     */
    public static void setReconnectImmediately(boolean reconnect){ sReconnectImmediately = reconnect; }

    /**
     * Get the keep alive wait interval in ms
     * @return The keep alive interval
     */
    public static long getKeepAliveInterval()
    {
        return ConnectionSingletons.getKeepAlive();
    }
    /**
     * Sets the interval to send keep alive messages on
     * @deprecated No longer used
     * @param interval The keep alive time in ms
     *
     */
    @Deprecated
    public static void setKeepAliveInterval(long interval)
    {

    }
    /** LOW Water mark for subscribe window */
    private static int sMySubLowWater =1000;
    /** hight water mark for subscribe window */
    private static int sMySubHighWater=3000 ;

    /**
     * Get the subscriber window low water mark
     * @return
     */
    public static int getSubLowWater()
    {
        return sMySubLowWater;
    }
    /**
     * Set the low water mark for the subscriber window
     * @param lw
     */
    public static void setSubLowWater(int lw)
    {
        sMySubLowWater=lw;
    }

    /**
     * Get the connection queue high water mark
     * @return
     */
    public static int getConnectionQueueHighWater()
    {
        return fConnectionSettings.getHWMark();
    }
    /**
     * Set the high water mark for the connection queue
     * @param hw
     */
    public static void setConnectionQueueHighWater(int hw)
    {
        fConnectionSettings.setHWMark(hw);
    }
    /**
     * Get the low water mark for the connection queue
     * @return
     */
    public static int getConnectionQueueLowWater()
    {
        return fConnectionSettings.getLWMark();
    }

    /**
     * Set the low mark for the connection queue
     * @param lw
     */
    public static void setConnectionQueueLowWater(int lw)
    {
        fConnectionSettings.setLWMark(lw);
    }

    /**
     * Get the block weighting, used if the high water mark is breached
     * @return
     */
    public static int getConnectionBlockWeighting()
    {
        return fConnectionSettings.getBlockWeighting();
    }
    /**
     * Set the block weighting, used if the high water mark is breached
     * @param weighting
     */
    public static void setConnectionBlockWeighting(int weighting)
    {
        fConnectionSettings.setBlockWeighting(weighting);
    }
    /**
     * Get the high water mark for the subscriber window
     * @return
     */
    public static int getSubHighWater()
    {
        return sMySubHighWater;
    }
    /**
     * <p>Set the high water mark for the subscriber window<p>
     * @param hw
     */
    public static void setSubHighWater(int hw)
    {
        sMySubHighWater=hw;
    }

    public static void setBlockLimit(int time) {
        fConnectionSettings.setBlockLimit(time);
    }
    public static void setAccessWaitLimit(int time) {
        fConnectionSettings.setAccessWaitLimit(time);
    }
    public static void setPushWaitLimit(int time) {
        fConnectionSettings.setPushWaitLimit(time);
    }

    public static int getPushWaitLimit() {
        return fConnectionSettings.getPushWaitLimit();
    }

    public static int getAccessWaitLimit() {
        return fConnectionSettings.getAccessWaitLimit();
    }

    public static int getBlockLimit() {
        return fConnectionSettings.getBlockLimit();
    }

    /**
     * Normalises a store name or throws. Example: "a\b::c//" becomes "a/b/c/" after the
     * replacements, "/a/b/c/" after the leading-slash step and "/a/b/c" at the end. "/foo/"
     * becomes "foo".
     */
    public static String validate(String name) throws Exception
    {
        // Backslashes and "::" are turned into separators before checkName, because neither '\'
        // nor ':' is an allowed character. A lone ':' is still rejected.
        if (name.contains("\\")) {
            name=name.replace('\\','/');
        }
        if (name.contains("::")){
            name=name.replaceAll("::","/");
        }
        // replace works in one pass over non-overlapping pairs, so "///" leaves "//". The loop
        // below collapses what remains.
        if (name.contains("//")){
            name=name.replace("//","/");
        }
        checkName(name);
        // A name with a separator after its first character is made absolute.
        if(name.indexOf("/", 1)!=-1)
        {
            if(name.charAt(0)!='/')
                name="/"+name;
        }
        // An empty name throws StringIndexOutOfBoundsException here. Only one trailing slash is
        // removed.
        if(name.charAt(name.length()-1)=='/') {
            name=name.substring(0,name.length()-1);
        }
        while(name.indexOf("//")!=-1) {
            name=name.substring(0,name.indexOf("//"))+name.substring(name.indexOf("//")+1);
        }
        // A single-segment name drops its leading slash, so "/foo" and "foo" normalise to the same
        // name.
        if (name.length() > 0) {
            if (name.charAt(0) == '/' && name.length() > 1 && name.indexOf("/", 1) == -1) {
                name = name.substring(1);
            }
        }
        validateStoreNameLength(name);
        return name;
    }

    private final static int FILE_NAME_MAX = 255;
    /**
     * 255 minus the 16 hex digits of Long.MAX_VALUE minus 4 for ".mem" gives 235. This leaves room
     * in the file name for a hex long and that extension.
     */
    private final static int CHANNEL_NAME_MAX = FILE_NAME_MAX - Long.toHexString(Long.MAX_VALUE).length() - ".mem".length();

    private static void validateStoreNameLength(String name) throws Exception {
        // split drops trailing empty strings but keeps a leading one, so "/a/b" gives ["", "a",
        // "b"]. Every part but the last is checked as a directory, and the last as the store name.
        String[] parts = name.split("/");
// Check that directories are not longer than eFile max file name
        for (int i = 0; i < parts.length - 1; ++i) {
            if (parts[i].length() > FILE_NAME_MAX) {
                throw new Exception("A namespace/directory name cannot exceed "+ FILE_NAME_MAX +" characters total.");
            }
        }
        if (parts[parts.length - 1].length() > CHANNEL_NAME_MAX) {
            throw new Exception("A store name cannot exceed "+ CHANNEL_NAME_MAX +" characters total.");
        }
    }

    /**
     * Like validate but stricter. Any space is rejected up front with a shorter message, and "::"
     * is not converted, so ':' fails checkName. There is no single-segment slash stripping and no
     * length check.
     */
    public static String validateMountPoint(String name) throws Exception
    {

        if (name.indexOf(' ') != -1) {
            throw new Exception("Illegal name");
        }
        name=name.replace('\\','/');
        String res = checkName(name);
        if(res.indexOf("/", 1)!=-1)
        {
            if(res.charAt(0)!='/')
                res="/"+res;
        }
        if(res.charAt(res.length()-1)=='/') {
            res=res.substring(0,res.length()-1);
        }

        while(res.indexOf("//")!=-1) {
            res=res.substring(0,res.indexOf("//"))+res.substring(res.indexOf("//")+1);
        }

        return res;
    }

    /**
     * Returns name unchanged or throws, reporting a zero-based position. The final test alone
     * admits only letters, digits, '/', '-', '_' and '#'. isLetterOrDigit accepts Unicode letters
     * and digits, not just ASCII.
     */
    private static String checkName(String name) throws Exception
    {
        for (int j = 0; j < name.length(); j++)
        {
            char c = name.charAt(j);
            if (Character.isWhitespace(c))
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }
            if (Character.isIdentifierIgnorable(c))
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }
            if (Character.isDefined(c) == false)
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }
            if (Character.isISOControl(c))
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }
            if (Character.isSpaceChar(c))
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }

            if ( (!Character.isLetterOrDigit( c)) &&
                 (c != '/') &&
               (c != '-') &&
                 (c != '_') &&
               (c != '#') )
            {
                throw new Exception("Illegal name : Illegal charater at pos : " + j);
            }
        }
        return name;
    }

    /**
     * Check to see if this is a system store
     * @param chan The channel to check
     * @return True if it is, false if not
     */
    public static boolean isSystemStore(nChannelAttributes chan)
    {
        // substring(1) drops the leading slash, so "RealmSpecific" is found anywhere in the name,
        // including in names stored without a leading slash.
        return chan.getName().indexOf(sRealmSpecific.substring(1))!=-1;
    }

    /**
     * Check to see if this is a system store
     * @param chan The name of the channel to check
     * @return True if it is, false if not
     */
    public static boolean isSystemStore(String chan)
    {
        return chan.indexOf(sRealmSpecific.substring(1))!=-1;
    }

    public static boolean doReconnectAfterACLRevoked() {
        return sReconnectAfterAccessRevoked;
    }

    public static void setReconnectAfterACLRevoked(boolean reconnect) {
        sReconnectAfterAccessRevoked = reconnect;
    }

    private static boolean sReconnectAfterAccessRevoked = true;

    public static int getInitialConnectionTimeout() {
        return fConnectionSettings.getSocketConnectTimeout();
    }

    public static void setInitialConnectionTimeout(int timeout) {
        fConnectionSettings.setSocketConnectTimeout(timeout);
    }

    public static void setPermittedKeepAlivesMissed(int timeout) {
        fConnectionSettings.sPermittedMissedKeepAlives=timeout;
    }
    /**
     * Debug flags, enabled through the environment debug settings.
     */
    public static final boolean sExclusiveDurable           = fEnvironment.isDebugEnabled("ExclusiveDurable");
    /**
     * These flags, like the one above, are fixed when the class initialises. Later changes to the
     * debug settings do not affect them.
     */
    public static final boolean sSharedDurableDebug         = fEnvironment.isDebugEnabled("SharedDurable");
    public static final boolean sNamedPriorityDebug         = fEnvironment.isDebugEnabled("NamedPriority");
    public static final boolean sSerialDurableDebug         = fEnvironment.isDebugEnabled("SerialDurable");
    public static final boolean sIndexedQueueConsumerDebug  = fEnvironment.isDebugEnabled("QueueConsumer");
    public static final boolean debug                       = false;


    public static final int NO_PREFETCHING_USED = 0;
    public static final int DEFAULT_PREFETCHING_SIZE = 1;
    public static final int MIN_PREFETCHING_SIZE = 1;
    /**
     * Contains no regex metacharacters, so String.split matches it literally.
     */
    static final String ClientAppIDSessionNameSeparator = "~#~";

    public static final long UNUSED                     = -1;

    public static final long INITIAL_EID_BEGINING_OF_STORE  = -1L;
    public static final long INITIAL_EID_END_OF_STORE       = -2L;

    public static String[] splitClientAppIDAndSessionName(String connName) {
        // The limit of 2 keeps any further separators inside the session name. "app~#~s" gives
        // ["app","s"]. A name with no separator gives ["", name], which matches what
        // joinClientAppIDAndSessName produces for an empty app ID.
        String[] parts = connName.split(ClientAppIDSessionNameSeparator, 2);
        if ( parts.length <= 1 )
            return new String[]{"", connName};
        else
            return parts;
    }

    public static String joinClientAppIDAndSessName(String clientAppID, String sessName) {
        if ( StringUtils.isEmpty(clientAppID) )
            return sessName;
        else
            return clientAppID + ClientAppIDSessionNameSeparator + sessName;
    }

    /**
     * Returns the reference to the object containing the lock information
     * @return The file object
     */

    public static File getNewLockFileRef(String directory) {
        return new File(directory+ File.separator+lockFileName);
    }
}
