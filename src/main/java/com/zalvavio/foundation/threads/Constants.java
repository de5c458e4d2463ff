package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.utils.fEnvironment;

/**
 * Work pool constants.
 */
public class Constants
{
  /** Debugging scheduling */
  public final static boolean sSchedulingDebug = fEnvironment.isDebugEnabled("Scheduling");  
}
