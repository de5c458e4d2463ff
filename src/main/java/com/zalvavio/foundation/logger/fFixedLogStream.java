package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is responsible for safely rolling log files when their size
 * exceeds a defined value. The user writes to this object as if it were any
 * other OutputStream object they then manage the log file history by calling
 * the rollFile() method.
 * <p>
 * When an attempt is make to rename an existing log file and failure seems
 * to have occurred the rollFileOnSizeExcess() method may decide to
 * continue allowing the log to grow.
 * <p>
 * Opening a new filestream is re-tried if the first attempt fails.
 */
public final class fFixedLogStream extends OutputStream {
  /**
   * rollFile polls once per millisecond up to this many times, so it waits roughly 5 seconds
   * before returning anyway.
   */
  private static final long sMaxTimeToWaitForRoll = 5000;
  private final String myLogName;
  private final LogRollTask logRollTask;
  private final Object synchronisationObject;
  private volatile boolean isClosed;
  private FileOutputStream myOutput;
  private fLogHistoryManager myHistoryManager;
  private long myCurrentLogSize;

  private static final byte[] sLogFileEnd = fStringByteConverter.convert("\n<<<<<<<<<< Log has been closed and a new one created >>>>>>>>>>>>");

  /******************************************************************
   * Constructor
   * @throws IOException
   */
  public fFixedLogStream(String logName, Object synchronisationObject) throws IOException {
    this(logName, new fLogHistoryManager(), synchronisationObject, null);
  }

  /******************************************************************
   * Constructor
   * @throws IOException
   */
  fFixedLogStream(String logName, fLogHistoryManager historyManager, Object synchronisationObject, fLogRollHandler logRollHandler) throws IOException {
    myLogName = logName;
    logRollTask = new LogRollTask(logRollHandler);
    this.synchronisationObject = synchronisationObject;
    isClosed = false;
    try {
      // The existing file is appended to below, so its length counts toward the roll size.
      // File.length gives 0 when the file does not exist.
      myCurrentLogSize = new File(myLogName).length();
    } catch (Exception e) {
      myCurrentLogSize = 0;
    }
    myHistoryManager = historyManager;
    myOutput = new FileOutputStream(myLogName, true);
  }

  /******************************************************************
   * Writes an int
   * @param aChar the int to write
   */
  public final void write(int aChar) throws IOException {
    // The roll task replaces myOutput only while holding synchronisationObject. Writes made
    // without that lock may reach either the old or the new stream.
    myOutput.write(aChar);
    // Each single-byte write counts 4 toward the size, so 1000 calls add 4000.
    myCurrentLogSize += 4;
    rollFileOnSizeExcess();
  }

  /******************************************************************
   * Writes a byte array
   * @param aCharArray the byte array to write
   */
  public final void write(byte[] aCharArray) throws IOException {
    myOutput.write(aCharArray);
    myCurrentLogSize += aCharArray.length;
    rollFileOnSizeExcess();
  }

  /******************************************************************
   * Writes a byte array from a position with a certain length
   * @param aCharArray the byte array to write
   * @param aOffset the start position
   * @param aLength the number of bytes to write
   */
  public final void write(byte[] aCharArray, int aOffset, int aLength) throws IOException {
    myOutput.write(aCharArray, aOffset, aLength);
    myCurrentLogSize += aLength;
    rollFileOnSizeExcess();
  }

  /******************************************************************
   * Flushes the log
   */
  public final synchronized void flush() throws IOException {
    myOutput.flush();
  }

  /******************************************************************
   * Forces the roll of this file stream
   */
  final void rollFile() {
    // This adds nothing if a roll is already pending. It returns once reQueue clears isScheduled
    // or the polls run out, whether or not the roll succeeded.
    logRollTask.schedule();
    int attempts = 0;
    /* If we are waiting too long for the roll - simply timeout and get out. */
    while (logRollTask.isScheduled.get() && attempts++ < sMaxTimeToWaitForRoll) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
      }
    }
  }

  /******************************************************************
   * Sets the history manager for this log
   * @param historyManager the history manager to use
   */
  public void setLogHistoryManager(fLogHistoryManager historyManager) {
    myHistoryManager = historyManager;
  }

  @Override
  public void close() throws IOException {
    isClosed = true;
    myOutput.close();
  }

  /******************************************************************
   * Schedules the roll of the log if the log size exceeds the predefined
   * rollout size.
   */
  private void rollFileOnSizeExcess() {
    if (myCurrentLogSize > getRolloutLogFileSize()) {
      logRollTask.schedule();
    }
  }
  
  /**
   * Tries a few times to open a filestream then throws an exception if it can't.
   * @throws IOException 
   */
  private FileOutputStream openNewFileStream(String fileName) throws IOException {
    for (int i=0;i<2;i++) {
      try {
        return new FileOutputStream(fileName, true);
      } catch (IOException e) {
        // Wait 10ms and retry once, then re-throw the exception.
        if (i == 0) {
          try {
            Thread.sleep(10);
          } catch (InterruptedException ignore) {
          }
        } else {
          throw e;
        }
      }
    }
    // This is not reached, because the second failure rethrows.
    return null;
  }
  
  /**
   * Tries once to close the specified filestream with additional logging then returns.
   * @throws IOException 
   */
  private void closeExistingFileStream(FileOutputStream fileStream) throws IOException {
    // The end marker is written before the close. If either step fails, one more close is tried
    // after 10 ms, and its exception reaches the task's catch.
    try {
      // Write an end of file marker, close then move on.
      fileStream.write(sLogFileEnd);
      fileStream.close();
    } catch (IOException e) {
      // Wait briefly, then attempt to close the file again.
      try {
        Thread.sleep(10); 
      } catch (InterruptedException ignore){}
      fileStream.close();
    }
  }

  /**
   * Returns the log file size that should be rolled out at given
   * the current state. For example, if there have been failures to roll out before
   * then this will increase to allow continued use of a fail log rather than
   * to start throwing stack traces all over the place.
   */
  private int getRolloutLogFileSize() {
    // The limit grows with each failed roll, e.g. after two failures a roll waits for three times
    // fLogger.sDefaultLogSize.
    return (logRollTask.failedRolloutAttempts+1) * fLogger.sDefaultLogSize;
  }

  /**
   * Performs the actually rolling of the log on a dedicated thread.
   */
  private class LogRollTask implements fTask {
    private final AtomicBoolean isScheduled = new AtomicBoolean(false);
    private final fLogRollHandler logRollHandler;
    private int failedRolloutAttempts = 0;
    private boolean abandonRolloutAttempts = false;

    public LogRollTask(fLogRollHandler logRollHandler) {
      super();
      this.logRollHandler = logRollHandler;
    }

    void schedule() {
      // Only the first caller queues the task. The flag stays set until reQueue, so size checks
      // made during a roll add nothing.
      if (!isScheduled.getAndSet(true)) {
        fThreadPool.getCommonThreadPool().addTask(this);
      }
    }

    @Override
    public void execute() {
      // Closed streams and clients that gave up skip the roll, but reQueue still clears the flag.
      if (isClosed) {
        return;
      }
      if (abandonRolloutAttempts) {
        return;
      }
      try {
        List closingLog = null;
        List openingLog = null;

        if (logRollHandler != null) {
          // These are gathered before taking synchronisationObject, so only writing them is done
          // while writers are held off.
          closingLog = logRollHandler.collectLogClosing();
          openingLog = logRollHandler.collectLogOpening();
        }

        synchronized (synchronisationObject) {

          if (logRollHandler != null) {
            // Closing lines go to the old file, ahead of the end marker.
            logRollHandler.writeToLog(closingLog);
          }

          closeExistingFileStream(myOutput);

          IOException logRenamingException = null;
          try {
            // History management runs after the old stream is closed and before the same name is
            // reopened.
            myHistoryManager.manageHistory(myLogName);
          } catch (IOException e) {
            logRenamingException = e;
          }

          // We still try to recreate the outstream regardless
          // of an exception on history management above. This handles
          // situations where there is an underlying issue with the
          // rollout capabilities and means the user can at least 
          // view the logs but may not want to perpetually rollout!
          myOutput = openNewFileStream(myLogName);

          // Size and failure count reset only when history management succeeded. Otherwise the
          // size keeps growing toward the raised limit.
          if (logRenamingException == null) {
            myCurrentLogSize = 0;

            // Success - so reset the attempt count
            failedRolloutAttempts = 0;

            if (logRollHandler != null) {
              logRollHandler.writeToLog(openingLog);
            }
          } else {
            failedRolloutAttempts++;

            // If the log file couldn't be renamed for some reason, on the server its always important that it can 
            // be rolled out.

            if (fRuntime.isServer()) {
              // A server keeps trying, at a limit that rises with each failure.
              myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to rename old log file " + myLogName + " whilst attempting to create a new log file. >>>>>>>>>>>>>>>>>>" +
                  "\n<<<<<<<<<<<<<< Reason: " + logRenamingException.getMessage() + "\n"));
              if (fLogger.getLogLevel() <= fLogger.sDebug) {
                // This trace goes through write, so it counts toward the size. isScheduled is
                // still set, so it cannot queue another roll.
                logRenamingException.printStackTrace(new PrintStream(fFixedLogStream.this));
              }
            } else {
              // On the client, keep writing to the same old log file and
              // stop attempting to roll out from now on.
              abandonRolloutAttempts = true;
              myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to rename log file - suppressing further roll out attempts >>>>>>>>>>>>>>>>>>"));
            }
          }

        }
      } catch (Throwable e) {
        if (fRuntime.isServer()) {
          // This path leaves failedRolloutAttempts unchanged and abandonRolloutAttempts unset, so
          // the server tries again at the next size check.
          fBaseApplication.getApplication().fileOperationFailure("Exception thrown attempting to switch log files: " + e.toString());
        } else {
          try {
            // From now on execute returns at once, so the client keeps writing to the current
            // stream.
            abandonRolloutAttempts = true;

            e.printStackTrace();
            // On the client, try to carry on writing to the current filestream.
            myOutput.write(fStringByteConverter.convert("\n<<<<<<<<<<<<<< Failed to roll out log file - suppressing further roll out attempts >>>>>>>>>>>>>>>>>> " + e.getMessage()));
          } catch (IOException runOverFailure) {
            runOverFailure.printStackTrace();
          }
        }
      }
    }

    public boolean reQueue() {
      // Clearing the flag lets the next size check or rollFile queue a new roll.
      isScheduled.getAndSet(false);
      return false;
    }
  }
}
