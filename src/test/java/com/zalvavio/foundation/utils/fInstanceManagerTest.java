package com.zalvavio.foundation.utils;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * fInstanceManager runs the main of the class its IMPLEMENTATION_CLASS setting names.
 */
public class fInstanceManagerTest
{
  /**
   * Static so that Target.main, which the test never calls itself, can hand its arguments back.
   */
  static String[] sReceived;

  /** The class the setting names */
  public static class Target
  {
    public static void main(String[] args)
    {
      sReceived = args;
    }
  }

  @Test
  public void runsTheMainOfTheNamedClass() throws Exception
  {
    // read once, when fInstanceManager loads
    System.setProperty("IMPLEMENTATION_CLASS", Target.class.getName());
    fInstanceManager.main(new String[] { "-start", "realm1" });
    // Cleared before the assertion, so a failing assertion does not leave the setting for later
    // tests.
    System.clearProperty("IMPLEMENTATION_CLASS");
    assertArrayEquals(new String[] { "-start", "realm1" }, sReceived);
  }
}
