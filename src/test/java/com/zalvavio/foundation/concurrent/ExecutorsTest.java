/*
 * Drives the fan-out executor with 20 tasks of 10 targets each, counting every run in a shared
 * array. It then feeds ten tasks to the batch-aware executor and checks their order. A second test
 * fills array queues to capacity, and a third checks that SpinLock refuses a second lock by its
 * holder and can still be taken afterwards.
 */
package com.zalvavio.foundation.concurrent;

import com.zalvavio.foundation.concurrent.fanout.FanOutExecutor;
import com.zalvavio.foundation.concurrent.fanout.FanOutTask;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.BatchAwareSingleThreadedExecutor;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.ManyToOneConcurrentArrayQueue;
import com.zalvavio.foundation.concurrent.threadedQueueExecutor.ThreadStrategy;
import org.junit.Test;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

import static org.junit.Assert.*;

/**
 * The fan-out executor runs every target of every submitted task once, spread over its
 * workers, and hands a failing target to its exception handler; the batch-aware executor runs
 * tasks in order and marks the end of each batch.
 */
public class ExecutorsTest
{
  static class Delivery implements FanOutTask
  {
    /**
     * Static because the executor makes its tasks through Delivery::new; slot myTask * 10 + target
     * counts one target's runs, so target 7 of task 3 is slot 37, and 200 slots cover 20 tasks of
     * 10 targets.
     */
    static final AtomicIntegerArray sRuns = new AtomicIntegerArray(20 * 10);
    static final CountDownLatch sDone = new CountDownLatch(20 * 10);
    int myTask;

    public int getTargetListSize() { return 10; }
    public void run(int target)
    {
      sRuns.incrementAndGet(myTask * 10 + target);
      // The count comes before the throw, so the failing target still releases the latch.
      sDone.countDown();
      if (myTask == 3 && target == 7) throw new IllegalStateException("target 7 of task 3");
    }
    public void reset() { }
    public long age() { return -1; }
  }

  @Test(timeout = 10000)
  public void fanOutRunsEachTargetOnceAndBatchAwareRunsInOrder() throws Exception
  {
    final List<String> failures = new CopyOnWriteArrayList<String>();
    FanOutExecutor<Delivery> fanOut = new FanOutExecutor<Delivery>(8, 3, Delivery::new,
        (exception, task) -> failures.add(exception.getMessage()));
    for (int i = 0; i < 20; i++)
    {
      // A sequence is claimed, the task object held for it is filled, then submit hands it to the
      // workers, so myTask must be set before submit.
      long sequence = fanOut.next();
      fanOut.getTask(sequence).myTask = i;
      fanOut.submit(sequence);
    }
    assertTrue(Delivery.sDone.await(5, TimeUnit.SECONDS));
    fanOut.shutdown();
    for (int i = 0; i < Delivery.sRuns.length(); i++)
    {
      assertEquals("run count of task " + i / 10 + " target " + i % 10, 1, Delivery.sRuns.get(i));
    }
    // Exactly one failure reaches the handler: the one thrown by target 7 of task 3.
    assertEquals(Collections.singletonList("target 7 of task 3"), failures);

    final List<String> ran = new CopyOnWriteArrayList<String>();
    final CountDownLatch done = new CountDownLatch(1);
    // The handler marks a task that ends a batch with '|'; t9 opens the latch because it is the
    // last task executed.
    BatchAwareSingleThreadedExecutor batch = new BatchAwareSingleThreadedExecutor(4, ThreadStrategy.BLOCK,
        (task, endOfBatch) -> { ran.add(task + (endOfBatch ? "|" : "")); if ("t9".equals(task)) done.countDown(); },
        (exception, task) -> fail(exception.toString()), "fanout", 1000);
    for (int i = 0; i < 10; i++)
    {
      batch.execute("t" + i);
    }
    assertTrue(done.await(5, TimeUnit.SECONDS));
    batch.shutdown();
    StringBuilder order = new StringBuilder();
    // The split of the ten tasks into batches may vary, so the marks are removed before the order
    // is checked; only the last task must end a batch.
    for (String s : ran) order.append(s.replace("|", ""));
    assertEquals("t0t1t2t3t4t5t6t7t8t9", order.toString());
    assertTrue(ran.get(ran.size() - 1).endsWith("|"));
  }

  @Test(timeout = 5000)
  public void queuesHoldAsManyTasksAsTheirCapacity() throws Exception
  {
    ManyToOneConcurrentArrayQueue<String> one = new ManyToOneConcurrentArrayQueue<String>(1);
    one.put("a");
    assertEquals("a", one.take());
    ManyToOneConcurrentArrayQueue<String> four = new ManyToOneConcurrentArrayQueue<String>(4);
    for (int i = 0; i < 4; i++) four.put("t" + i);
    assertEquals(4, four.getSize());
    for (int i = 0; i < 4; i++) assertEquals("t" + i, four.take());

    final CountDownLatch ran = new CountDownLatch(2);
    // A queue of one task: the second execute must still get through once the first has run.
    BatchAwareSingleThreadedExecutor single = new BatchAwareSingleThreadedExecutor(1, ThreadStrategy.BLOCK,
        (task, endOfBatch) -> ran.countDown(), (exception, task) -> fail(exception.toString()), "single", 1000);
    single.execute("a");
    single.execute("b");
    assertTrue(ran.await(2, TimeUnit.SECONDS));
    single.shutdown();
  }

  @Test(timeout = 5000)
  public void spinLockStaysUsableAfterARefusedSecondLock() throws Exception
  {
    final SpinLock lock = new SpinLock();
    lock.lock();
    try
    {
      // The holder's own second lock must throw IllegalStateException.
      lock.lock();
      fail("a second lock before unlock is refused");
    }
    catch (IllegalStateException expected)
    {
    }
    lock.unlock();
    Thread other = new Thread(() -> { lock.lock(); lock.unlock(); });
    other.setDaemon(true);
    other.start();
    // join waits at most 2 s; a thread still alive after that never got the lock.
    other.join(2000);
    assertFalse("another thread gets the lock once it is released", other.isAlive());
  }
}
