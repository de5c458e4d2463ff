/*
 * Checks that a store trace logger stays off until the context's level and its list of enabled
 * stores both include that store. It then checks that a trace line reaches a trace.log file in the
 * store's own folder under the context's log path.
 */
package com.zalvavio.foundation.logger.storelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A store trace log written through Log4J2LoggerProvider, the provider the context loads by
 * default.
 */
public class StoreTraceLogTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void storeTraceLogIsWrittenThroughLog4j2() throws Exception
  {
    EventTraceLoggerContext ctx = new EventTraceLoggerContext("Test") { };
    assertEquals(Log4J2LoggerProvider.class, ctx.getLoggerProvider().getClass());
    ctx.setLogPath(tmp.getRoot().getPath());
    StoreLoggerImpl orders = new StoreLoggerImpl("orders", ctx);
    assertFalse(orders.isTraceEnabled());

    ctx.setLogLevel(StoreLogConfigLevel.TRACE);
    ctx.setEnabledStores("orders, other");
    // Changes to the context reach an existing logger only when updateStoreLogger is called for
    // it.
    ctx.updateStoreLogger(orders);
    assertTrue(orders.isTraceEnabled());
    orders.trace("added " + EventTraceLoggerContext.eidFormat(new long[] { 4, 5 }), "orders");
    // Flushes so the line is on disk before the file is read back.
    ctx.getLoggerProvider().flush();
    String log = new String(Files.readAllBytes(new File(tmp.getRoot(), "orders/trace.log").toPath()), StandardCharsets.UTF_8);
    // The message and the store name each appear as a bracketed field.
    assertTrue(log, log.contains("[added EIDs=[4, 5]][orders]["));

    // The level is still TRACE, so dropping "orders" from the list alone is enough to switch its
    // logger off.
    ctx.setEnabledStores("other");
    ctx.updateStoreLogger(orders);
    assertFalse(orders.isTraceEnabled());
    ctx.setLogLevel(StoreLogConfigLevel.OFF);
  }
}
