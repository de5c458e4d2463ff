package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;

/**
 * Decides what happens to a log file when it rolls. Called by fFixedLogStream after the file is
 * closed and before the same name is opened again. This one (LOGMANAGER OLDMANAGER, or "0") keeps
 * a single previous file, named "<log>_old".
 */
public class fLogHistoryManager
{
  public void manageHistory(String logName) throws IOException
  {
    File old = new File(logName + "_old");
    // The old copy is removed first because File.renameTo onto an existing file fails on some
    // platforms.
    if (old.exists() && !old.delete())
    {
      throw new IOException("Unable to delete " + old.getPath());
    }
    // If the log itself is missing, nothing is renamed, but any existing "_old" file has already
    // been deleted.
    rename(new File(logName), old);
  }

  /**
   * Renames the file, giving an IOException that names both files when it cannot. A missing file
   * is left alone.
   */
  protected static void rename(File from, File to) throws IOException
  {
    if (from.exists() && !from.renameTo(to))
    {
      throw new IOException("Unable to rename " + from.getPath() + " to " + to.getPath());
    }
  }
}
