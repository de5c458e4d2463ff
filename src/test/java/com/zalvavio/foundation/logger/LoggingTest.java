/*
 * Checks that loggers from fLoggingFactory drop messages below one process-wide level, and that
 * rolling a file log keeps either numbered copies or copies named by date and time. The level, log
 * manager and rolled depth are static on fLogger and shared by every logger. Tests change them,
 * and restore puts them back after each test so no test depends on run order.
 */
package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loggers from fLoggingFactory honour the level and file logs roll with versioned and dated
 * history.
 */
public class LoggingTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit builds a new instance for each test, so this records the level in force just before that
   * test for restore to reinstate.
   */
  private final fLogLevel levelBefore = fLogger.getfLogLevel();

  @After
  public void restore()
  {
    fLogger.setLogLevel(levelBefore.getIntMapping());
    fLogger.setLogManager(fLoggerDefaults.DEFAULT_LOG_MANAGER);
    fLogger.sRolledLogFileDepth = fLoggerDefaults.ROLLED_LOG_FILE_DEPTH;
  }

  private static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  @Test
  public void loggersHonourTheLevel()
  {
    fLogging log = fLoggingFactory.getLogger("test.level", new File(tmp.getRoot(), "level.log").getPath());
    final List<String> seen = new ArrayList<String>();
    fLogListener listener = new fLogListener()
    {
      // Drops everything up to the first "] " so the record holds the level's number and the bare
      // message, e.g. "<WARN number>:loud".
      public void report(int level, String msg) { seen.add(level + ":" + msg.substring(msg.indexOf("] ") + 2)); }
      public void report(String msg) { }
    };
    log.addLogListener(listener);
    // The level is changed after the logger exists, so the asserts show existing loggers follow
    // the new level.
    fLoggingFactory.setLogLevel(fLogLevel.WARN);
    log.info("quiet");
    log.warn("loud");
    log.error("louder");
    log.deleteLogListener(listener);
    assertFalse(log.isInfoEnabled());
    assertTrue(log.isWarningEnabled());
    assertEquals(fLogLevel.WARN, log.getLogLevel());
    // Under WARN only the warn and error calls get through; info is dropped.
    assertEquals(2, seen.size());
    assertTrue(seen.get(0), seen.get(0).startsWith(fLogLevel.WARN.getIntMapping() + ":") && seen.get(0).endsWith("loud"));
    fLoggingFactory.setLogLevel(fLogLevel.OFF);
    log.fatal("nothing");
    assertEquals(2, seen.size());
  }

  @Test(timeout = 20000)
  public void fileLogsRollWithVersionedHistory() throws Exception
  {
    File file = new File(tmp.getRoot(), "v.log");
    fLogging log = fLoggingFactory.getLogger("test.versioned", file.getPath());
    fLogger.setLogManager("2");
    // With depth 2 at most two older files, .1 and .2, are expected to survive.
    fLogger.sRolledLogFileDepth = 2;
    fLogger.setLogLevel(fLogLevel.INFO.getIntMapping());
    log.addRollListener(new fLogRollListener()
    {
      public List<String> logFileClosing() { return Collections.singletonList("closing note"); }
      public List<String> logFileOpening() { return Collections.singletonList("opening note"); }
    });
    for (int i = 1; i <= 3; i++)
    {
      log.info("line " + i);
      log.rollLog();
    }
    File v1 = new File(file.getPath() + ".1"), v2 = new File(file.getPath() + ".2");
    // The closing note is written into the file being closed, so it ends up in the newest copy.
    assertTrue(read(v1).contains("line 3") && read(v1).contains("closing note"));
    assertTrue(read(v2).contains("line 2"));
    assertFalse(new File(file.getPath() + ".3").exists());
    // The fresh file holds only the opening note written by the listener when it was reopened.
    assertTrue(read(file).contains("opening note") && !read(file).contains("line"));
  }

  @Test(timeout = 20000)
  public void fileLogsRollWithDatedHistory() throws Exception
  {
    File file = new File(tmp.getRoot(), "d.log");
    fLogging log = fLoggingFactory.getLogger("test.dated", file.getPath());
    fLogger.setLogManager("1");
    fLogger.setLogLevel(fLogLevel.INFO.getIntMapping());
    log.info("before the roll");
    log.rollLog();
    // Rolled copies insert the date and time, to the millisecond, between the base name and
    // ".log".
    File[] rolled = tmp.getRoot().listFiles((dir, name) -> name.matches("d_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.log"));
    assertEquals(1, rolled.length);
    assertTrue(read(rolled[0]).contains("before the roll"));
    assertFalse(read(file).contains("before the roll"));
  }
}
