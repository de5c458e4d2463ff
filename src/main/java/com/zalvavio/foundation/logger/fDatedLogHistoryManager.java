package com.zalvavio.foundation.logger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Log manager "1" (DATEMANAGER): the rolled file gets the roll time in its name, e.g. nirvana.log
 * becomes nirvana_2024-01-31-13-05-59-123.log. Only the newest fLogger.sRolledLogFileDepth rolled
 * files are kept.
 */
public class fDatedLogHistoryManager extends fLogHistoryManager
{
  public void manageHistory(String logName) throws IOException
  {
    File log = new File(logName).getAbsoluteFile();
    String name = log.getName();
    int dot = name.lastIndexOf('.');
    // Splits at the last dot. A name with no dot, or only a leading one, gets an empty ext and
    // keeps the whole name as base.
    final String base = (dot > 0 ? name.substring(0, dot) : name) + "_";
    final String ext = (dot > 0 ? name.substring(dot) : "");
    String stamp = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS").format(new Date());
    rename(log, new File(log.getParentFile(), base + stamp + ext));

    // The stamp sorts by time, so the oldest names come first.
    String[] rolled = log.getParentFile().list((dir, n) -> n.startsWith(base) && n.endsWith(ext)
        && n.length() == base.length() + stamp.length() + ext.length());
    if (rolled == null) return;
    Arrays.sort(rolled);
    // Deletes from the oldest end, so the newest sRolledLogFileDepth names remain, including the
    // one just made.
    for (int i = 0; i < rolled.length - fLogger.sRolledLogFileDepth; i++)
    {
      new File(log.getParentFile(), rolled[i]).delete();
    }
  }
}
