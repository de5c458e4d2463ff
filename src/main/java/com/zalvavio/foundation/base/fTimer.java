package com.zalvavio.foundation.base;

import com.zalvavio.foundation.concurrent.CacheLinePadAtomicLong;
import com.zalvavio.foundation.vm.VMHelper;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The fTimer class is a static class that provides a periodic 20ms tick timer
 * and a one minute tick timer.
 *
 * It is important to note that this timer is not configured for accurate time
 * keeping, for this it is best to use {@link #nanoTime()}.
 *
 */
public final class fTimer
{
  /** The tick interval in millis. */
  private static final long sMyTick = 20;

  /** The system time in millis when the class was loaded. */
  private static final long myInitialMilliseconds = System.currentTimeMillis();
  /**
   * Counts milliseconds, not ticks: it grows by sMyTick (20) per tick.
   */
  private static final CacheLinePadAtomicLong myTicks = new CacheLinePadAtomicLong();
  private static final CopyOnWriteArrayList<fMinuteListener> myMinuteListeners = new CopyOnWriteArrayList<fMinuteListener>();
  private static final CacheLinePadAtomicLong myLastMilliseconds = new CacheLinePadAtomicLong();

  static
  {
    myLastMilliseconds.set(System.currentTimeMillis());

    Timer t = VMHelper.getTimer("UM Transport high accuracy tick timer");
    // Both tasks share one Timer thread, so a slow minute listener delays the following ticks.
    VMHelper.scheduleAtFixedRate(t, new TickTimer(), sMyTick, sMyTick);
    // The first minute tick fires 60 s after class load, not on a wall-clock minute.
    VMHelper.scheduleAtFixedRate(t, new MinuteTimer(), 60 * 1000L, 60 * 1000L);
  }

  /**
   * Returns the number of milliseconds counted by the tick timer since the
   * class was loaded. The counter advances in steps of the tick interval.
   * <b>Note</b> the tick counter not guaranteed to be accurate, therefore for
   * accurate time keeping measurements it is recommended to use the
   * {@link #nanoTime()} method.
   *
   * @return the number of ticks since start
   */
  public static long getTicks()
  {
    return myTicks.get();
  }

  /**
   * Converts a tick count into an actual millis
   * Note : This won't be exact to the tick. But will be close.
   *
   * @param tick
   * @return the time for that tick.
   */
  public static long convertTickToMillis(long tick)
  {
    // A tick value is milliseconds since load, so conversion is an addition. Tick 1000 maps to
    // load time + 1000. It drifts from real time if ticks run late.
    return myInitialMilliseconds + tick;
  }

  /**
   * Converts the millis into tick as close as possible.
   * <p>
   * Note : May be up to a tick interval away from the correct value.
   *
   * @param millis
   * @return the tick for that {@link System#currentTimeMillis() time}.
   */
  public static long convertMillisToTick(long millis)
  {
    // Inverse of convertTickToMillis(); a time before class load gives a negative tick.
    return millis - myInitialMilliseconds;
  }

  /**
   * Returns a value that is interpolated to the value at which
   * {@link System#currentTimeMillis()} would have returned. The interpolated
   * value is at a resolution of the current tick interval. That is, the value
   * returned will only have a ticks interval resolution. It is not possible
   * with this method to obtain more percise timing measurements. It is not
   * guaranteed to be updated to a tick boundary. If a percise and accurate
   * timer is required then the {@link #nanoTime()} method should be used.
   * <p>
   * Note : This is unlikely to line up directly with the System millis. But
   * will be close. and will move forward with the same granularity.
   * </p>
   * @return The {@link System#currentTimeMillis()} with a granularity of the
   * current tick interval.
   */
  public static long currentTimeMillis()
  {
    // Set only by the tick task, so it can lag the system clock by about one tick (20 ms) or more
    // if the timer is delayed.
    return myLastMilliseconds.get();
  }

  /**
   * Returns the value of the most precise available system timer, in
   * nanoseconds as returned from the call {@link System#nanoTime()}.
   *
   * @return a nanosecond precision time snapshot.
   */
  public static long nanoTime()
  {
    return System.nanoTime();
  }

  public static void addMinuteListener(fMinuteListener listener)
  {
    myMinuteListeners.add(listener);
  }

  public static void delMinuteListener(fMinuteListener listener)
  {
    myMinuteListeners.remove(listener);
  }

  private static class TickTimer extends TimerTask
  {
    @Override
    public void run()
    {
      myTicks.addAndGet(sMyTick);
      // Stores the real clock rather than load time plus ticks, so this value follows system clock
      // changes.
      myLastMilliseconds.set(System.currentTimeMillis());
    }
  }

  private static class MinuteTimer extends TimerTask
  {
    @Override
    public void run()
    {
      long now = System.currentTimeMillis();
      // Rounds up to the next minute boundary: now 125300 gives 120000 + 60000 = 180000.
      long nextMinute = (now - (now % (60 * 1000))) + (60 * 1000);
      // The iterator is a snapshot. Adding or removing listeners during a tick takes effect from
      // the next minute and never throws.
      for (Iterator iterator = myMinuteListeners.iterator(); iterator.hasNext();)
      {
        fMinuteListener listener = (fMinuteListener)iterator.next();
        listener.tick(nextMinute);
      }
    }
  }
}
