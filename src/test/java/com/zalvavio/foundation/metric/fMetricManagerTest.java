/*
 * Registers an anonymous metric with the fMetricManager singleton that counts its own call
 * invocations and returns 20 from reSchedule. The test waits for two calls, deregisters the
 * metric, then checks the count stays fixed. The timeout bounds the unbounded wait loop.
 */
package com.zalvavio.foundation.metric;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * fMetricManager runs its registered metrics on the thread scheduler.
 */
public class fMetricManagerTest
{
  @Test(timeout = 10000)
  public void deregisteredMetricStopsRunning() throws Exception
  {
    final AtomicInteger calls = new AtomicInteger();
    fMetric metric = new fMetric()
    {
      public fMetricData call() { calls.incrementAndGet(); return null; }
      public fMetricData getData() { return null; }
      public fMetricType getType() { return fMetricType.EVENT_USAGE; }
      public boolean isActive() { return true; }
      public void setActive(boolean isActive) { }
      public long reSchedule() { return 20; }
    };
    fMetricManager.getInstance().register(metric);
    while (calls.get() < 2) Thread.sleep(10);
    fMetricManager.getInstance().deregister(metric);
    // Lets a call already under way finish before the count is sampled, so only later runs would
    // make the assertion fail.
    Thread.sleep(100);
    int afterDeregister = calls.get();
    Thread.sleep(300);
    assertEquals(afterDeregister, calls.get());
  }
}
