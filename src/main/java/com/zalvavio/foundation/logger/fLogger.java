/*
 * Formats log lines and sends them to a PrintStream that is either standard output or a rolling
 * file stream, keeping the last twenty lines in memory and passing each line to registered
 * listeners. One shared default logger is built during class initialisation, and named loggers are
 * cached per file. The threshold level and the history manager are static, so every fLogger shares
 * them, and each constructor call to setupLogs re-reads them from configuration. Roll listeners
 * are reached through a nested handler that the file stream calls when a file closes or opens, and
 * their messages come back through report.
 */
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
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class fLogger
{
  /**
   * Indexed directly by the numeric level in doReport, so every level passed to report must be a
   * valid index into this array.
   */
  public static final String sNames[] = { "TRACE", "DEBUG", "INFO", "WARN",  "ERROR", "FATAL", "LOG" }; //$NON-NLS-2$
  public static final int sTrace = fLogLevel.TRACE.getIntMapping();
  public static final int sDebug = fLogLevel.DEBUG.getIntMapping();
  public static final int sInfo = fLogLevel.INFO.getIntMapping();
  public static final int sWarn = fLogLevel.WARN.getIntMapping();
  public static final int sError = fLogLevel.ERROR.getIntMapping();
  public static final int sFatal = fLogLevel.FATAL.getIntMapping();
  public static final int sLog = fLogLevel.LOG.getIntMapping();
  public static final int sOff = fLogLevel.OFF.getIntMapping();
  /**
   * Named loggers keyed by log file name, guarded by the synchronized static getInstance.
   */
  private static final Map<String, fLogger> instances = new HashMap<String, fLogger>();
  public static String sDefaultLogManager = fLoggerDefaults.DEFAULT_LOG_MANAGER;
  public static int sDefaultLogSize = fLoggerDefaults.DEFAULT_LOG_SIZE;
  public static int sRolledLogFileDepth = fLoggerDefaults.ROLLED_LOG_FILE_DEPTH;
  public static boolean sEmbedTag = fLoggerDefaults.EMBED_TAG;
  public static boolean sDisplayThread = fLoggerDefaults.DISPLAY_THREAD;

  private final LogRollHandler logRollHandler;
  /**
   * Copy-on-write sets let doReport and closeExistingStream iterate a snapshot, so a listener
   * added or removed during a report does not disturb that iteration.
   */
  private final Set<fLogListener> myListeners = new CopyOnWriteArraySet<fLogListener>();
  private final Set<fLogRollListener> myRollListeners = new CopyOnWriteArraySet<fLogRollListener>();
  /**
   * Ring buffer of the last twenty formatted lines; myHistoryIdx is the next slot to write and
   * myHistorySize counts filled slots up to the array length.
   */
  private final String myHistory[] = new String[20];
  private fFixedLogStream myFixedLog;
  private PrintStream myPs;
  private int myHistoryIdx = 0;
  private int myHistorySize = 0;
  /**
   * Static, so one history manager serves every logger; setupLogs and setLogManager replace it.
   */
  private static fLogHistoryManager myLogManager = new fVersionedLogHistoryManager();
  private static fLogLevel myLogLevel = fLoggerDefaults.DEFAULT_LOG_LEVEL;
  /**
   * Starts at time zero, so the first appendDateString call after the first second of the epoch
   * finds a different second and builds prefix and suffix.
   */
  private final Date dt = new Date(0L);
  private String prefix;
  private String suffix;

  // Must be initialised after the static log manager and log level defaults
  public static fLogger log = new fLogger(System.out);

  /**
   * Rebuilds the default logger on standard output if the field has been set to null.
   */
  static synchronized fLogger getLog()
  {
    if (log != null)
      return log;
    else
    {
      log = new fLogger(System.out);
      return log;
    }
  }

  /**
   * Creates the logger on first request; the constructor opens the file named by the key and also
   * registers itself in instances.
   */
  static synchronized fLogger getInstance(String name)
  {
    if (!instances.containsKey(name))
    {
      instances.put(name, new fLogger(name));
    }
    return instances.get(name);
  }

  /**
   * Applets skip setupLogs, so they keep standard output and do not read the level, manager or
   * file settings.
   */
  private fLogger(PrintStream aStream)
  {
    myPs = aStream;
    logRollHandler = new LogRollHandler(this, myRollListeners);
    if (!fSystemConfiguration.isAnApplet())
    {
      setupLogs(null);
    }
  }

  /**
   * Falls back to standard output if setupLogs cannot open the file.
   */
  private fLogger(String file)
  {
    myPs = System.out;
    logRollHandler = new LogRollHandler(this, myRollListeners);
    setupLogs(file);
    instances.put(file, this);
  }

  public static void setDisplayThread(boolean sDisplayThread)
  {
    fLogger.sDisplayThread = sDisplayThread;
  }

  /**
   * True only for levels at or above the shared threshold and below OFF, so a threshold of OFF
   * blocks every level.
   */
  boolean canLog(int level)
  {
    if (level >= getLogLevel() && level < fLogger.sOff)
      return true;
    else
      return false;
  }

  /**
   * Adds a listener for log rolling
   * 
   * @param aListener
   */
  void registerRollListener(fLogRollListener aListener)
  {
    myRollListeners.add(aListener);
  }

  /**
   * Removes a listener for log rolling
   * 
   * @param aListener
   */
  void removeRollListener(fLogRollListener aListener)
  {
    myRollListeners.remove(aListener);
  }

  void delAllRollListeners()
  {
    myRollListeners.clear();
  }

  /** Rolls the log */
  void rollFile()
  {
    if (myFixedLog != null) myFixedLog.rollFile();
  }

  /**
   * Set where the log will go
   * @param aPs
   */
  void setOut(PrintStream aPs)
  {
    // Closing first writes the roll listeners' closing messages and the closing banner to the old
    // destination before it is replaced.
    closeExistingStream();
    myPs = aPs;
  }

  public static void setOut(String logfileName) throws IOException
  {
    getLog().setOutInternal(logfileName);
  }

  void setOutInternal(String logfileName) throws IOException
  {
    closeExistingStream();
    // The roll handler lets the file stream ask the roll listeners for messages when it rolls; the
    // notice below becomes the new file's first line if LOG passes the threshold.
    myFixedLog = new fFixedLogStream(logfileName, myLogManager, this, logRollHandler);
    myPs = new PrintStream(myFixedLog);
    report(fLogger.sLog, "  Copyright (c) Example Vendor Ltd. All rights reserved", false); //$NON-NLS-1$
  }

  void addListener(fLogListener aListener)
  {
    myListeners.add(aListener);
  }

  void delListener(fLogListener aListener)
  {
    myListeners.remove(aListener);
  }

  void delAllListeners()
  {
    myListeners.clear();
  }

  void close()
  {
    closeExistingStream();
  }

  /**
   * Formats one line, prints it and stores it in history under this object's lock, then notifies
   * listeners after releasing the lock; any Throwable during formatting or storing is swallowed.
   */
  private void doReport(int level, String aMsg, boolean plain)
  {
    StringBuilder sb = new StringBuilder();
    // lock me because the history buffer is updated
    String str = ""; //$NON-NLS-1$	  
    synchronized (this)
    {
      try
      {
        // Plain lines such as the closing banner get no timestamp, tag or thread name.
        if (!plain)
        {
          appendDateString(sb);
          if (sEmbedTag)
          {
            sb.append("[").append(sNames[level]).append("] "); //$NON-NLS-2$ //$NON-NLS-3$
          }
          if (sDisplayThread)
          {
            sb.append("[") //$NON-NLS-1$
                .append(Thread.currentThread().getName()).append("] "); //$NON-NLS-1$
          }
        }
        sb.append(aMsg);
        str = sb.toString();
        try
        {
          // A failing stream is ignored so the line still reaches history and listeners.
          myPs.println(str);
        }
        catch (Exception e)
        {
        }
        // Example with a full buffer and myHistoryIdx 19: the line goes into slot 19, the index
        // becomes 20 and wraps to 0, and the size stays at 20.
        myHistory[myHistoryIdx] = str;
        myHistoryIdx++;

        if (myHistorySize < myHistory.length)
        {
          myHistorySize++;
        }
        if (myHistoryIdx == myHistory.length)
        {
          myHistoryIdx = 0;
        }
      }
      catch (Throwable t)
      {
      }
    }

    // Listeners get the same formatted string that was printed, and they run outside the lock, so
    // a slow listener does not block other threads that report.
    Iterator<fLogListener> it = myListeners.iterator();
    while (it.hasNext())
    {
      fLogListener aListener = it.next();
      aListener.report(level, str);
    }
  }

  void report(int level, String aMsg, boolean plain)
  {
    // Same test as canLog; a level that is filtered out is neither printed, stored nor passed to
    // listeners.
    if ((getLogLevel() <= level) && (level < sOff))
    {
      doReport(level, aMsg, plain);
    }
  }

  public void report(int level, String aMsg)
  {
    report(level, aMsg, false);
  }

  public void report(int level, Throwable e)
  {
    if ((getLogLevel() <= level) && (level < sOff))
    {
      // The lock is reentrant, so doReport can take it again, and holding it keeps this message
      // and its stack trace together in the stream.
      synchronized (this)
      {
        report(level, getMessage(e), false);
        // The stack trace goes only to the stream; history and listeners see just the one-line
        // message.
        e.printStackTrace(myPs);
      }
    }
  }

  void report(int level, String aMsg, Throwable e)
  {
    if ((getLogLevel() <= level) && (level < sOff))
    {
      synchronized (this)
      {
        report(level, aMsg, false);
        report(level, getMessage(e), false);
        e.printStackTrace(myPs);
      }
    }
  }

  /**
   * Returns the stored lines newest first.
   */
  String[] getHistory()
  {
    String rc[];
    synchronized (this)
    {
      rc = new String[myHistorySize];
      int start = myHistoryIdx;

      // Until the buffer fills, the oldest line sits in slot 0; once it is full, the oldest line
      // is in the slot about to be overwritten.
      if (myHistorySize != myHistory.length)
      {
        start = 0;
      }
      int idx = myHistorySize;
      while (idx > 0)
      {
        if (start == myHistory.length)
        {
          start = 0;
        }
        // Reads from oldest to newest while filling rc from the end: with A, B, C in slots 0 to 2,
        // rc becomes C, B, A.
        rc[idx - 1] = myHistory[start];
        start++;
        idx--;
      }
    }
    return rc;
  }

  /**
   * @param aLogManager
   */
  public static void setLogManager(String aLogManager)
  {
    // Only "0", "1" and "2" pick a manager; any other value is stored but leaves the current
    // manager in place.
    sDefaultLogManager = aLogManager;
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

    // Pushes the manager to the default logger and every named logger that writes to a file, so
    // open files pick it up too.
    if (log != null && log.myFixedLog != null)
    {
      log.myFixedLog.setLogHistoryManager(myLogManager);
    }

    Iterator<fLogger> it = instances.values().iterator();
    while (it.hasNext())
    {
      fLogger log = it.next();
      if (log != null && log.myFixedLog != null)
      {
        log.myFixedLog.setLogHistoryManager(myLogManager);
      }
    }
  }

  public static void setLogLevel(int level)
  {
    // The level is static, so this changes the threshold for every fLogger, and the notice below
    // appears only if LOG passes the new threshold.
    myLogLevel = fLogLevel.valueFrom(level);
    fLogger.getLog().report(fLogger.sLog, "Setting log level to " + fLogLevel.valueFrom(level));
  }

  public static int getLogLevel()
  {
    return myLogLevel.getIntMapping();
  }
  
  static fLogLevel getfLogLevel()
  {
    return myLogLevel;
  }

  /**
   * Uses toString, which holds the class name and message, when there is a message, and otherwise
   * only the class.
   */
  private String getMessage(Throwable e)
  {
    if (e != null)
    {
      if (e.getMessage() != null)
        return e.toString();
      else
      {
        return e.getClass().toString();
      }
    }
    else
      return "Unknown exception raised, is Null";
  }

  private void setupLogs(String logFile)
  {
    // Runs for each new logger and overwrites the shared tag flag, roll depth, level and manager,
    // so creating a named logger resets settings made earlier through the setters.
    sEmbedTag = Boolean.getBoolean("EmbedTag");
    sRolledLogFileDepth = fLoggerDefaults.ROLLED_LOG_FILE_DEPTH;
    
    // The fallback is an ordinal string that valueFrom reads as an integer below; servers and
    // other processes get different default levels.
    final String def = fRuntime.isServer() ? String.valueOf(fLoggerDefaults.SERVER_DEFAULT_LOG_LEVEL.ordinal()) : String.valueOf(fLoggerDefaults.DEFAULT_LOG_LEVEL.ordinal());
    // Get log level from configurator
    String logLevel =fSystemConfiguration.getProperty("LOGLEVEL", def );

    if ((logLevel != null) && (logLevel.length() != 0))
    {
      if (logLevel.trim().length() >= 1)
      {
        try
        {
          // A value that is not an integer throws here and is ignored, so the level stays as it
          // was.
          myLogLevel = fLogLevel.valueFrom(Integer.parseInt(logLevel));
        }
        catch (Exception e)
        {
        }
      }
    }
    
    
    
    // An unrecognised value keeps the current manager; when the property is missing, OLDMANAGER is
    // used.
    String mgrStr = fSystemConfiguration.getProperty("LOGMANAGER", "OLDMANAGER");
    if (mgrStr != null)
    {
      if (mgrStr.equalsIgnoreCase("OLDMANAGER"))
      {
        myLogManager = new fLogHistoryManager();
      }
      else if (mgrStr.equalsIgnoreCase("DATEMANAGER"))
      {
        myLogManager = new fDatedLogHistoryManager();
      }
      else if (mgrStr.equalsIgnoreCase("NUMBERMANAGER"))
      {
        myLogManager = new fVersionedLogHistoryManager();
      }
    }

    String file = null;

    // An explicit file name wins; otherwise the LOGFILE system property decides, and if it is
    // absent output stays on myPs.
    if (StringUtils.isEmptyTrimmed(logFile))
    {
      file = System.getProperty("LOGFILE");
    }
    else
    {
      file = logFile;
    }
    
    if (file != null)
    {
      try
      {
        // If opening fails, the trace goes to standard error and output stays on the stream set
        // before.
        myFixedLog = new fFixedLogStream(file, myLogManager, this, logRollHandler);
        myPs = new PrintStream(myFixedLog);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes through report, so the closing messages and banner are still filtered by the level
   * threshold.
   */
  private void closeExistingStream()
  {
    if (myPs != null)
    {
      Iterator<fLogRollListener> rollListenerIt = myRollListeners.iterator();
      while (rollListenerIt.hasNext())
      {
        fLogRollListener listener = rollListenerIt.next();
        Iterator<String> messageIt = listener.logFileClosing().iterator();
        while (messageIt.hasNext())
        {
          report(fLogger.sLog, messageIt.next(), false);
        }
      }

      // Plain, so the banner carries no timestamp or tags.
      report(fLogger.sLog, "--------- Log File Closed ---------", true);
      myPs.println();
      myPs.println();

      // Standard output and standard error are left open because other code still uses them.
      if ((myPs != System.err) && (myPs != System.out))
      {
        myPs.close();
      }
    }

    if (myFixedLog != null)
    {
      try
      {
        myFixedLog.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Shares the owner's roll listener set by reference, so listeners registered after construction
   * are also seen.
   */
  private static class LogRollHandler implements fLogRollHandler
  {
    private final fLogger logger;
    private final Set<fLogRollListener> logRollListeners;

    LogRollHandler(fLogger logger, Set<fLogRollListener> logRollListeners)
    {
      this.logger = logger;
      this.logRollListeners = logRollListeners;
    }

    /**
     * Each message in each listener's list is written at LOG level through the owning logger, with
     * the usual prefix.
     */
    public void writeToLog(List<List<String>> messages)
    {
      Iterator<List<String>> it = messages.iterator();
      while (it.hasNext())
      {
        Iterator<String> stringIt = it.next().iterator();
        while (stringIt.hasNext())
        {
          logger.report(fLogger.sLog, stringIt.next(), false);
        }
      }
    }

    /**
     * Collects one message list per roll listener, in set iteration order, for the stream to write
     * through writeToLog.
     */
    public List<List<String>> collectLogClosing()
    {
      List<List<String>> list = new ArrayList<List<String>>();
      Iterator<fLogRollListener> it = logRollListeners.iterator();
      while (it.hasNext())
      {
        fLogRollListener listener = it.next();
        list.add(listener.logFileClosing());
      }
      return list;
    }

    public List<List<String>> collectLogOpening()
    {
      List<List<String>> list = new ArrayList<List<String>>();
      Iterator<fLogRollListener> it = logRollListeners.iterator();
      while (it.hasNext())
      {
        fLogRollListener listener = it.next();
        list.add(listener.logFileOpening());
      }
      return list;
    }
  }

  private void appendDateString(StringBuilder sb)
  {
    // Example: t = 12345 gives secs = 12000 and millis = 345.
    long t = System.currentTimeMillis();
    long secs = (t / 1000) * 1000;
    long millis = t % 1000;

    // The bracketed prefix and suffix are rebuilt only when the second changes; doReport holds the
    // lock, so these fields are not rebuilt by two threads at once.
    if (dt.getTime() != secs)
    {
      dt.setTime(secs);
      String s = dt.toString();
      // Date.toString puts day of week, month, day and time to the second in its first 19
      // characters, with zone and year after, so milliseconds are inserted between them.
      prefix = "[" + s.substring(0, 19) + ".";
      suffix = s.substring(19) + "] ";
    }
    sb.append(prefix);

    // Pads to three digits: 7 becomes 007, 45 becomes 045, and 345 is written as is.
    if (millis < 100)
    {
      if (millis >= 10)
      {
        sb.append("0");
      }
      else
      {
        sb.append("00");
      }
    }

    sb.append(millis);
    sb.append(suffix);
  }
}
