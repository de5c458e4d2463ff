package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Provides a central object for all logging operations.
 */
public class fLogger 
{
    /**
     * The log level names.
     */
    public final static String[] sNames = {
                    "TRACE",
                    "DEBUG",
                    "INFO",
                    "WARN",
                    "ERROR",
                    "FATAL",
                    "LOG"
                    };
    
    /**
     * Levels are ordered from 0 to 7. A message is written only when its level is at or above the
     * global level and below 7, so a global level of sOff silences everything. sNames is indexed
     * by these same values.
     */
    public final static int sTrace    = 0;

    public final static int sDebug    = 1;

    public final static int sInfo     = 2;

    public final static int sWarn     = 3;

    public final static int sError    = 4;

    public final static int sFatal    = 5;

    public final static int sLog      = 6;

    public final static int sOff      = 7;

    /**
     * Named loggers, keyed by name. Filled by getInstance and also by the named constructor
     * itself.
     */
    private static final Map<String, fLogger> instances = new HashMap<String, fLogger>();

    /**
     * Servers start at FATAL and everything else starts at OFF, unless the LOGLEVEL property
     * overrides it in setupLogs.
     */
    private final static int SERVER_DEFAULT_LOG_LEVEL = sFatal;
    private final static int DEFAULT_LOG_LEVEL = sOff;
    
    /**
     * Returns the static log object
     * 
     * @return log object
     */
    static synchronized fLogger getLog()
    {
        // The log field is public and not final, so a null value is rebuilt here on System.out.
        if(log != null)
        {
            return log;
        }
        log = new fLogger(System.out);
        return log;
    }

    /**
     * Creating a named logger runs setupLogs, which re-reads the global properties and can reset
     * the level and history manager for every logger.
     */
    static synchronized fLogger getInstance(String name)
    {
        if(instances.containsKey(name))
        {
            return instances.get(name);
        }

        instances.put(name, new fLogger(name));
        return instances.get(name);
    }

    /**
     * Unlike getLog, this returns the field as it is and may return null.
     */
    static fLogger getInstance()
    {
        return log;
    }

    public static String sDefaultLogManager = "1";

    /**
     * Read once from the LOGSIZE system property when the class loads; the default is 100000000.
     */
    public static int sDefaultLogSize = Integer.getInteger("LOGSIZE", 100000000).intValue();

    /**
     * Overwritten from the LogFileDepth property (default 10) each time setupLogs runs.
     */
    public static int sRolledLogFileDepth = 0;


    /**
     * Set from the EmbedTag property in setupLogs. When true, formatted lines carry the level name
     * in brackets.
     */
    public static boolean sEmbedTag = false;

    public static boolean sDisplayThread = true;

    public static void setDisplayThread(boolean newSetting)
    {
        sDisplayThread = newSetting;
    }

    /**
     * These statics are declared before the static log field, so they are initialised before its
     * constructor runs setupLogs. Declared after it, they would overwrite the level and manager
     * that setupLogs read.
     */
    private static fLogHistoryManager myLogManager = new fVersionedLogHistoryManager();

    /**
     * The current logging level
     */
    private static int myLogLevel = DEFAULT_LOG_LEVEL;

    /**
     * The static fLogger that is used to provide a global log level and also act
     * as the system default log
     */
    public static fLogger log = new fLogger(System.out);

    private final LogRollHandler logRollHandler;

    /**
     * Copy-on-write lists let doReport and the roll handler iterate without holding the lock while
     * listeners are added or removed.
     */
    private final List<fLogListener> myListeners = new CopyOnWriteArrayList<fLogListener>();
    private final List<fLogRollListener> myRollListeners = new CopyOnWriteArrayList<fLogRollListener>();
    
    /**
     * The current log file
     */
    private fFixedLogStream myFixedLog;

    /**
     * The general print stream this can be sent to system err or system out or
     * attached to the log file
     */
    private PrintStream myPs;

    /**
     * Ring buffer of the last 20 formatted lines. myHistoryIdx is the next slot to write and
     * myHistorySize counts up to 20.
     */
    private final String[] myHistory = new String[20];

    private int myHistoryIdx = 0;

    private int myHistorySize = 0;

    /**
     * Caches the second for which prefix and suffix were built. Starting at time 0 forces a build
     * on the first line.
     */
    private Date dt = new Date(0);

    private String prefix;
    private String suffix;

    /**
     * Creates a new fLogger connected to the passed stream
     * 
     * @param pName
     *            the stream to be used when no log file is specified
     */
    private fLogger(PrintStream pName)
    {
        // Applets skip setupLogs, so no properties are read and no file is opened.
        this.myPs = pName;
        logRollHandler = new LogRollHandler(this, myRollListeners);
        if (!fSystemConfiguration.isAnApplet())
        {
            setupLogs(null);
        }
    }

    private fLogger(String logName)
    {
        this.myPs = System.out;
        logRollHandler = new LogRollHandler(this, myRollListeners);
        setupLogs(logName);
        instances.put(logName, this);
    }

    /**
     * Indicates if we can potentially do a log at the passed level
     * 
     * @param pLevel
     *            the level of the log
     * @return true if we can log at that level
     */
    boolean canLog(int pLevel)
    {
        // true if we can log at this level
        return (pLevel >= getLogLevel()) && (pLevel < 7);
    }

    void registerRollListener(fLogRollListener theListener)
    {
        myRollListeners.add(theListener);
    }

    void removeRollListener(fLogRollListener theListener)
    {
        myRollListeners.remove(theListener);
    }

    void delAllRollListeners()
    {
        myRollListeners.clear();
    }

    void rollFile()
    {
        if (myFixedLog != null)
        {
            myFixedLog.rollFile();
        }
    }

    /**
     * Sets the general print stream
     * 
     * @param pOut
     *            the stream to set
     */
    void setOut(PrintStream pOut)
    {
        // The current stream is closed, with its closing messages, before the new one takes over.
        // System.out and System.err are never closed.
        closeExistingStream();
        this.myPs = pOut;
    }
    
    

    /**
     * Attaches a log file to be the destination of the logs
     * 
     * @param pFileName
     *            the file to log to
     * @throws IOException
     *             if the file cannot be overwritten for writing or the file
     *             cannot be created
     */
    public static void setOut(String pFileName) throws IOException
    {
        getLog().setOutInternal(pFileName);
    }

    void setOutInternal(String pFileName) throws IOException
    {
        closeExistingStream();
        myFixedLog = new fFixedLogStream(pFileName, myLogManager, this, logRollHandler);
        myPs = new PrintStream(myFixedLog);
        // Written at level 6, so this header is dropped while the global level is sOff.
        report(6, "  Copyright (c) Example Vendor Inc. All rights reserved", false);
    }

    /**
     * Adds a listener to the logs
     * 
     * @param pListener
     *            the listener to add
     */
    void addListener(fLogListener pListener)
    {
        myListeners.add(pListener);
    }

    /**
     * Removes a listener from this fLogger object
     * 
     * @param pListener
     *            the listener to remove
     */
    void delListener(fLogListener pListener)
    {
        myListeners.remove(pListener);
    }

    /**
     * Removes all log listeners from an object
     */
    void delAllListeners()
    {
        myListeners.clear();
    }

    void close()
    {
        closeExistingStream();
    }

    /**
     * Formatting, writing and the history update happen under one lock, so lines keep their order.
     * Listeners are called after the lock is released. Any failure inside the lock is swallowed,
     * and listeners then get an empty string.
     */
    private void doReport(int logLevel, String logMsg, boolean raw) 
    {
        StringBuilder sb = new StringBuilder();
        String logline = "";
        synchronized (this)
        {
            
            try 
            {
                if (!raw)
                {
                    appendDateString(sb);
                    if (sEmbedTag)
                    {
                        sb.append("[").append(sNames[logLevel]).append("] ");
                    }
                    if (sDisplayThread)
                    {
                        sb.append("[").append(Thread.currentThread().getName()).append("] ");
                    }
                    sb.append(logMsg);
                }
                else
                {
                    sb.append(logMsg);
                }
                logline = sb.toString();

                try
                {
                    myPs.println(logline);
                }
                catch (Exception e)
                {

                }
                // Every written line enters the history, whether or not it was raw.
                myHistory[myHistoryIdx] = logline;
                myHistoryIdx++;
                if (myHistorySize < myHistory.length)
                {
                    myHistorySize++;
                    
                }
                // Wraps the write index so the oldest entry is overwritten next.
                if (myHistoryIdx == myHistory.length)
                {
                    myHistoryIdx = 0;
                }

            }
            catch (Throwable e) 
            {

            }
        }

        // An exception thrown by a listener reaches the caller of report, and later listeners are
        // skipped.
        for (fLogListener listener : myListeners)
        {
            listener.report(logLevel, logline);
        }

    }

    /**
     * Reports a message to the logs and to the log listeners
     * 
     * @param level
     *            the level of the message
     * @param message
     *            the actual message
     * @param raw
     *            will the message be formatted or raw text
     */
    void report(int level, String message, boolean raw)
    {
        // Levels below the global level, and level 7 or above, are dropped before any formatting.
        if (getLogLevel() > level || level >= 7) { return; }
        doReport(level, message, raw);
    }

    /**
     * Reports a message to the logs and to the log listeners
     * 
     * @param level
     *            the level of the message
     * @param message
     *            the message it self.
     */
    public void report(int level, String message)
    {
        report(level, message, false);
    }

    /**
     * Reports an exception to the logs and to the log listeners
     * 
     * @param level
     *            the level of the exception
     * @param e
     *            the exception stack trace to be reported
     */
    public void report(int level, Throwable e)
    {
        if (getLogLevel() > level || level >= 7) { return; }
        // The message and the stack trace are written under one lock, so lines from other threads
        // cannot fall between them. The nested report call re-enters the same lock. The stack
        // trace goes only to the stream, not to listeners or history.
        synchronized (this)
        {
            report(level, getMessage(e), false);
            e.printStackTrace(myPs);
        }
    }

    /**
     * Reports a message and stack trace to the logs and to the log listeners
     * 
     * @param level
     *            the level of the message
     * @param message
     *            the message it self
     * @param e
     *            the stack trace to be reported
     */
    void report(int level, String message, Throwable e)
    {
        if (getLogLevel() > level || level >= 7) { return; }
        synchronized (this)
        {
            report(level, message, false);
            report(level, getMessage(e), false);
            e.printStackTrace(myPs);
        }
    }

    /**
     * Returns the last n lines of the log
     * 
     * @return the log history
     */
    String[] getHistory()
    {
        // Returns the lines newest first. After A, B, C have been logged, idx starts at 0 and
        // fills result[2]=A, result[1]=B, result[0]=C. Once the buffer is full, myHistoryIdx
        // already points at the oldest line.
        String[] result;
        synchronized (this)
        {
            result = new String[myHistorySize];
            int idx = myHistoryIdx;
            if (myHistorySize != myHistory.length)
            {
                idx = 0;
            }
            int idy = myHistorySize;
            while (idy > 0)
            {
                if (idx == myHistory.length)
                {
                    idx = 0;
                }
                result[idy - 1] = myHistory[idx];
                idx++;
                idy--;
            }
        }
        return result;
    }

    /**
     * Sets the default log manager used by all fLogger objects: "0" selects
     * fLogHistoryManager, "1" fDatedLogHistoryManager and "2"
     * fVersionedLogHistoryManager. Existing log files are switched to the new
     * manager.
     * 
     * @see fLogHistoryManager
     * @see fDatedLogHistoryManager
     * @param pManager
     *            log history manager
     */
    public static void setLogManager(String pManager)
    {
        // Unrecognised values keep the previous manager but are still stored in
        // sDefaultLogManager.
        sDefaultLogManager = pManager;
        if (sDefaultLogManager.equalsIgnoreCase("0"))
        {
            myLogManager = new fLogHistoryManager();
        }
        else if (sDefaultLogManager.equalsIgnoreCase("1"))
        {
            myLogManager = new fDatedLogHistoryManager();
        }
        else if (sDefaultLogManager.equalsIgnoreCase("2"))
        {
            myLogManager = new fVersionedLogHistoryManager();
        }

        // The new manager is applied to the global log and to every open named log file.
        if (log != null && log.myFixedLog != null)
        {
            log.myFixedLog.setLogHistoryManager(myLogManager);
          
        }

        for (fLogger logInstance : instances.values())
        {
            if (logInstance != null && logInstance.myFixedLog != null)
            {
                logInstance.myFixedLog.setLogHistoryManager(myLogManager);
            }
        }
    }

    /**
     * Sets the current log level
     * 
     * @param pLevel
     */
    public static void setLogLevel(int pLevel)
    {
        // The level is stored before reporting, so this message is filtered by the new level.
        myLogLevel = pLevel;
        getLog().report(6, "Setting log level to " + fLogLevel.valueFrom(pLevel));
    }

    /**
     * Returns the current log level
     * 
     * @return log level
     */
    public static int getLogLevel()
    {
        return myLogLevel;
    }

    /**
     * Formats the message in the passed exception
     * 
     * @param pE
     *            the exception
     * @return the exception's string form, its class if it has no message, or
     *         a fixed text if the exception is null
     */
    private String getMessage(Throwable pE)
    {
        if (pE != null)
        {
            if (pE.getMessage() != null)
            {
                // toString already includes the class name along with the message.
                return pE.toString();
            }
            return pE.getClass().toString();
        }
        return "Unknown exception raised, is Null";
    }

    /**
     * Passes roll events from fFixedLogStream to the roll listeners and writes their messages at
     * level 6.
     */
    private static class LogRollHandler implements fLogRollHandler
    {

        private final fLogger logger;
        private final List<fLogRollListener> logRollListeners;

        LogRollHandler(fLogger logger, List<fLogRollListener> logRollListeners)
        {
            this.logger = logger;
            this.logRollListeners = logRollListeners;
        }

        @Override
        public void writeToLog(List<List<String>> messages)
        {
            for (List<String> msgList : messages)
            {
                for (String msg : msgList)
                {
                    logger.report(6, msg);
                }
            }
        }

        @Override
        public List<List<String>> collectLogClosing()
        {
            // Holds one list per listener, in registration order.
            List<List<String>> res = new ArrayList<List<String>>();
            for (fLogRollListener listener : logRollListeners)
            {
                res.add(listener.logFileClosing());
            }

            return res;
        }

        @Override
        public List<List<String>> collectLogOpening()
        {
            List<List<String>> res = new ArrayList<List<String>>();
            for (fLogRollListener listener : logRollListeners)
            {
                res.add(listener.logFileOpening());
            }

            return res;
        }
    }

    private void setupLogs(String logFileName)
    {
        // These statics are shared, so every logger created resets them for all loggers.
        sEmbedTag = Boolean.getBoolean("EmbedTag");
        sRolledLogFileDepth = Integer.getInteger("LogFileDepth", 10).intValue();
        String logLevel = fSystemConfiguration.getProperty("LOGLEVEL", String.valueOf( fRuntime.isServer() ? SERVER_DEFAULT_LOG_LEVEL : DEFAULT_LOG_LEVEL));
        // A value Integer.parseInt rejects, including one with surrounding spaces, leaves the
        // current level unchanged.
        if (logLevel != null && logLevel.length() != 0 && logLevel.trim().length() >= 1)
        {
            try
            {
                myLogLevel = Integer.parseInt(logLevel);
            }
            catch (Exception dummy)
            {

            }
        }
        // Unknown names leave the manager unchanged. The default OLDMANAGER selects
        // fLogHistoryManager.
        String manger = fSystemConfiguration.getProperty("LOGMANAGER", "OLDMANAGER");
        if (manger != null)
        {
            if (manger.equalsIgnoreCase("OLDMANAGER"))
            {
                myLogManager = new fLogHistoryManager();
            }
            else if (manger.equalsIgnoreCase("DATEMANAGER"))
            {
                myLogManager = new fDatedLogHistoryManager();
            }
            else if (manger.equalsIgnoreCase("NUMBERMANAGER"))
            {
                myLogManager = new fVersionedLogHistoryManager();
            }
        }
        // An empty or blank name falls back to the LOGFILE property. With neither set, output
        // stays on the stream given to the constructor.
        String logFile = StringUtils.isEmptyTrimmed(logFileName) ? System.getProperty("LOGFILE") : logFileName;
        if (logFile != null)
        {
            try
            {
                myFixedLog = new fFixedLogStream(logFile, myLogManager, this, logRollHandler);
                myPs = new PrintStream(myFixedLog);
                report(6, "  Copyright (c) Example Vendor Inc. All rights reserved", false);
            }
            catch (Exception e)
            {
                // If the file cannot be opened, the previous stream stays in use.
                e.printStackTrace();
            }
        }

    }

    private void closeExistingStream()
    {
        if (myPs != null)
        {
            // Closing messages and the raw marker are written before the stream is closed, so they
            // land in the file being closed.
            for (fLogRollListener lis : myRollListeners)
            {
                List<String> msgs = lis.logFileClosing();
                for (String msg : msgs)
                {
                    report(6, msg);
                }
            }
            report(6, "--------- Log File Closed ---------", true);
            myPs.println();
            myPs.println();
            if (myPs != System.err && myPs != System.out)
            {
                myPs.close();
            }
        }
        // The file stream is closed separately, and an IOException from it is ignored.
        if (myFixedLog != null)
        {
            try
            {
                myFixedLog.close();
            }
            catch (IOException ioe)
            {

            }
        }
    }

    private void appendDateString(StringBuilder sb)
    {
        long now = System.currentTimeMillis();
        // Truncates to the whole second. For now=12345, currentSecond is 12000 and thisMillis is
        // 345.
        long currentSecond = now / 1000 * 1000;
        long thisMillis = now % 1000;
        if (dt.getTime() != currentSecond) 
        {
            dt.setTime(currentSecond);
            String s = dt.toString();
            // Date.toString puts the time of day in the first 19 characters. The milliseconds are
            // inserted between the seconds and the zone and year that follow.
            prefix = "[" + s.substring(0, 19) + ".";
            suffix = s.substring(19) + "] ";
        }
        sb.append(prefix);
        // Pads to three digits, so 5 becomes "005" and 45 becomes "045".
        if (thisMillis < 100) 
        {
            if (thisMillis >= 10) 
            {
                sb.append("0");
            }
            else 
            {
                sb.append("00");
            }
        }

        sb.append(thisMillis);
        sb.append(suffix);
    }

}
