/*
 * Runs pops in their own threads against an empty fCircularBuffer and checks, through a queue
 * polled with timeouts, which element each pop returns and when.
 */
package com.zalvavio.foundation.collections;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A pop on an empty buffer, blocking or yielding, waits until an element is put, and hands each
 * element to one waiting consumer.
 */
public class fCircularBufferTest
{
  /** Starts a daemon thread that pops one element into popped, and returns once it waits. */
  private static Thread popper(final fCircularBuffer<String> buffer, final BlockingQueue<String> popped) throws InterruptedException
  {
    Thread consumer = new Thread(() -> popped.add(String.valueOf(buffer.pop())));
    consumer.setDaemon(true);
    consumer.start();
    // WAITING means the consumer is blocked inside pop, so the put that follows cannot come before
    // the pop has started.
    while (consumer.getState() != Thread.State.WAITING)
      Thread.sleep(1);
    return consumer;
  }

  @Test(timeout = 10000)
  public void blockingPopWaitsPastANullPut() throws Exception
  {
    fCircularBuffer<String> buffer = new fCircularBuffer<String>(4);
    BlockingQueue<String> popped = new LinkedBlockingQueue<String>();
    popper(buffer, popped);
    buffer.put(null);
    // String.valueOf turns a pop that returned the null element into the text "null", so only a
    // pop that is still waiting leaves the queue empty for the 500 ms.
    assertNull("pop returns only once an element is put", popped.poll(500, TimeUnit.MILLISECONDS));
    buffer.put("a");
    assertEquals("a", popped.poll(5, TimeUnit.SECONDS));
  }

  @Test(timeout = 15000)
  public void everyWaitingPopIsWokenByLaterPuts() throws Exception
  {
    fCircularBuffer<String> buffer = new fCircularBuffer<String>(4);
    BlockingQueue<String> popped = new LinkedBlockingQueue<String>();
    popper(buffer, popped);
    popper(buffer, popped);
    buffer.put("a");
    assertEquals("a", popped.poll(5, TimeUnit.SECONDS));
    // The second put must wake the consumer that the first put left waiting.
    buffer.put("b");
    assertEquals("b", popped.poll(5, TimeUnit.SECONDS));
  }

  @Test(timeout = 30000)
  public void yieldingPopsEachWaitForTheirOwnElement() throws Exception
  {
    for (int round = 0; round < 1000; round++)
    {
      // A new yielding buffer each round; 1000 rounds give many interleavings of the two pops with
      // the puts.
      final fCircularBuffer<String> buffer = new fCircularBuffer<String>(4, true, false, fCircularBuffer.sYield);
      final BlockingQueue<String> popped = new LinkedBlockingQueue<String>();
      final CountDownLatch started = new CountDownLatch(2);
      Runnable pop = () -> { started.countDown(); popped.add(String.valueOf(buffer.pop())); };
      new Thread(pop).start();
      new Thread(pop).start();
      // The latch only shows that both threads have started, not that they are inside pop, so a
      // put may come before a pop begins; either way the pops must return a, then b.
      started.await();
      buffer.put("a");
      String first = popped.poll(5, TimeUnit.SECONDS);
      buffer.put("b");
      assertEquals("round " + round, "[a, b]", Arrays.asList(first, popped.poll(5, TimeUnit.SECONDS)).toString());
    }
  }
}
