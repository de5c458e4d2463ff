package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;

/**
 * Log manager "2" (NUMBERMANAGER): the rolled file becomes "<log>.1", and earlier ones move up by
 * one ("<log>.1" to "<log>.2" and so on). The file beyond fLogger.sRolledLogFileDepth is deleted.
 */
public class fVersionedLogHistoryManager extends fLogHistoryManager
{
  public void manageHistory(String logName) throws IOException
  {
    // A depth of 0 or below still keeps one rolled file, "<log>.1".
    int depth = Math.max(fLogger.sRolledLogFileDepth, 1);
    File last = new File(logName + "." + depth);
    if (last.exists() && !last.delete())
    {
      throw new IOException("Unable to delete " + last.getPath());
    }
    // Runs from the highest number down, so each target name is already free when its file moves
    // in. With depth 3, ".2" becomes ".3", then ".1" becomes ".2".
    for (int i = depth - 1; i >= 1; i--)
    {
      rename(new File(logName + "." + i), new File(logName + "." + (i + 1)));
    }
    rename(new File(logName), new File(logName + ".1"));
  }
}
