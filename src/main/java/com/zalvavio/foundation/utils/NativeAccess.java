package com.zalvavio.foundation.utils;

/**
 * Entry points of the optional native helper library used by the shared memory driver for spin
 * waits. No native library ships with this build, so isAvailable() is false and callers take
 * their Java paths.
 */
public class NativeAccess
{
  /**
   * Always false in this build, so spinWhileEqual() must not be reached.
   */
  public static boolean isAvailable()
  {
    return false;
  }

  /**
   * A CPU pause hint inside a spin loop
   */
  public static void pause()
  {
    // Needs no native library, so the Java paths may call it.
    Thread.onSpinWait();
  }

  /**
   * Would spin while the long at the native address equals value; only callable when
   * isAvailable() is true.
   */
  public static long spinWhileEqual(long address, long value, long spins)
  {
    // Always throws in this build.
    throw new UnsupportedOperationException("No native access library is available");
  }
}
