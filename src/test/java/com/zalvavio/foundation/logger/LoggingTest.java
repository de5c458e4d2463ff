package com.zalvavio.foundation.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.persist.fPersistantEventManager;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.store.StoreTestEvent;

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
 * J20: loggers from fLoggingFactory honour the level, file logs roll with versioned and dated
 * history, and fAudit tells its listeners.
 */
public class LoggingTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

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
    fLogging log = fLoggingFactory.getLogger("J20.level", new File(tmp.getRoot(), "level.log").getPath());
    final List<String> seen = new ArrayList<String>();
    fLogListener listener = new fLogListener()
    {
      public void report(int level, String msg) { seen.add(level + ":" + msg.substring(msg.indexOf("] ") + 2)); }
      public void report(String msg) { }
    };
    log.addLogListener(listener);
    fLoggingFactory.setLogLevel(fLogLevel.WARN);
    log.info("quiet");
    log.warn("loud");
    log.error("louder");
    log.deleteLogListener(listener);
    assertFalse(log.isInfoEnabled());
    assertTrue(log.isWarningEnabled());
    assertEquals(fLogLevel.WARN, log.getLogLevel());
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
    fLogging log = fLoggingFactory.getLogger("J20.versioned", file.getPath());
    fLogger.setLogManager("2");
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
    assertTrue(read(v1).contains("line 3") && read(v1).contains("closing note"));
    assertTrue(read(v2).contains("line 2"));
    assertFalse(new File(file.getPath() + ".3").exists());
    assertTrue(read(file).contains("opening note") && !read(file).contains("line"));
  }

  @Test(timeout = 20000)
  public void fileLogsRollWithDatedHistory() throws Exception
  {
    File file = new File(tmp.getRoot(), "d.log");
    fLogging log = fLoggingFactory.getLogger("J20.dated", file.getPath());
    fLogger.setLogManager("1");
    fLogger.setLogLevel(fLogLevel.INFO.getIntMapping());
    log.info("before the roll");
    log.rollLog();
    File[] rolled = tmp.getRoot().listFiles((dir, name) -> name.matches("d_\\d{4}-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d\\d-\\d{3}\\.log"));
    assertEquals(1, rolled.length);
    assertTrue(read(rolled[0]).contains("before the roll"));
    assertFalse(read(file).contains("before the roll"));
  }

  /** A stored event that keeps the dictionary fAudit gives it */
  static class AuditEvent extends StoreTestEvent
  {
    private fEventDictionary dict;
    AuditEvent() { super(0, "audit", true, 0); }
    public void setDictionary(fEventDictionary d) { dict = d; }
    public fEventDictionary getDictionary() { return dict; }
  }

  @Test
  public void auditTellsItsListener() throws Exception
  {
    StoreTestEvent.Factory factory = new StoreTestEvent.Factory()
    {
      public fBaseEvent getEvent(int id) { return new AuditEvent(); }
    };
    String file = new File(tmp.getRoot(), "audit").getPath();
    fAudit.setOut(new fPersistantEventManager(file, factory), factory, 1, file);
    final List<String> seen = new ArrayList<String>();
    fAuditListener listener = new fAuditListener()
    {
      public void report(fBaseEvent event) { seen.add(fAudit.eventToString(event)); }
    };
    fAudit.log.addListener(listener);
    try
    {
      fAudit.log.audit("bob@host", "/orders", fAudit.sChannel, fAudit.sCreate);
      fAudit.log.setAuditMap(~(1 << fAudit.sQueue));
      fAudit.log.audit("bob@host", "/q", fAudit.sQueue, fAudit.sDelete);
      fAudit.log.audit("bob@host", "/orders", fAudit.sChanACL, fAudit.sModify, 1L, 3L);
    }
    finally
    {
      fAudit.log.delListener(listener);
      fAudit.log.setAuditMap(-1);
      fAudit.stop();
    }
    assertEquals(2, seen.size());
    assertTrue(seen.get(0), seen.get(0).endsWith("Channel Create  by bob@host  on /orders "));
    assertTrue(seen.get(1), seen.get(1).endsWith("ChannelACL Modify  by bob@host  on /orders  Old Perms [1] New Perms [3]"));
  }
}
