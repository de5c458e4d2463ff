/*
 * Checks the threading layer one piece at a time. A two-thread pool must finish three one-shot
 * tasks, and the shared scheduler must run a delayed task no earlier than about its delay. The
 * timer's tick count must also advance while the test sleeps. A second test registers a throwing
 * recurring task beside a counting one and requires the counting one to keep firing.
 */
package com.zalvavio.foundation.threads;

import static org.junit.Assert.assertTrue;

import com.zalvavio.foundation.base.fTimer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * fThreadPool and fThreadScheduler run their tasks and fTimer ticks.
 */
public class ThreadsTest
{
  @Test(timeout = 10000)
  public void poolSchedulerAndTimerRunTheirTasks() throws Exception
  {
    // There is one count per task, and reQueue returns false, so each task runs once and the latch
    // reaches zero only when all three have run.
    final CountDownLatch pooled = new CountDownLatch(3);
    fThreadPool pool = new fThreadPool("pool", 2);
    for (int i = 0; i < 3; i++)
    {
      pool.addTask(new fTask()
      {
        public void execute() { pooled.countDown(); }
        public boolean reQueue() { return false; }
      });
    }
    assertTrue(pooled.await(5, TimeUnit.SECONDS));
    pool.close();

    final CountDownLatch scheduled = new CountDownLatch(1);
    long start = System.currentTimeMillis();
    fThreadScheduler.getInstance().addTask(new fScheduledTask()
    {
      public void execute() { scheduled.countDown(); }
      public long reSchedule() { return 0; }
    }, 200);
    assertTrue(scheduled.await(5, TimeUnit.SECONDS));
    // The task was scheduled 200 ms ahead, and the check leaves 50 ms of slack below that delay.
    assertTrue(System.currentTimeMillis() - start >= 150);

    long ticks = fTimer.getTicks();
    Thread.sleep(300);
    // Across a 300 ms sleep the count must rise by at least 100, which means on average a tick
    // every 3 ms or sooner.
    assertTrue(fTimer.getTicks() - ticks >= 100);
  }

  @Test(timeout = 10000)
  public void failingRecurringTaskLeavesOthersRunning() throws Exception
  {
    final CountDownLatch runs = new CountDownLatch(5);
    fScheduledTask counting = new fScheduledTask()
    {
      public void execute() { runs.countDown(); }
      public long reSchedule() { return 0; }
    };
    fScheduledTask failing = new fScheduledTask()
    {
      public void execute() { throw new IllegalStateException("task failed"); }
      public long reSchedule() { return 0; }
    };
    fThreadScheduler scheduler = fThreadScheduler.getInstance();
    // The failing task is scheduled every 10 ms and the counting one every 30 ms, so reaching five
    // counted runs means the scheduler went on through many thrown exceptions.
    scheduler.addReoccuringTask(counting, 30);
    scheduler.addReoccuringTask(failing, 10);
    try
    {
      assertTrue(runs.await(5, TimeUnit.SECONDS));
    }
    finally
    {
      // Both tasks are removed in finally, even when the await fails, because the scheduler is the
      // shared instance and would otherwise keep running them after this test.
      scheduler.delReoccuringTask(failing);
      scheduler.delReoccuringTask(counting);
    }
  }
}
