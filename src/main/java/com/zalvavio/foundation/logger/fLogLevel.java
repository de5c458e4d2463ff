package com.zalvavio.foundation.logger;

/**
 * Log levels, lowest first. The int mapping is the ordinal, which indexes fLogger.sNames.
 */
public enum fLogLevel
{
  /**
   * Order matters. Thresholds compare ordinals and fLogger.sNames is indexed by them, so a new
   * level must keep both in step.
   */
  TRACE, DEBUG, INFO, WARN, ERROR, FATAL, LOG, OFF;

  public int getIntMapping()
  {
    return ordinal();
  }

  public static fLogLevel valueFrom(int level)
  {
    for (fLogLevel l : values())
    {
      if (l.getIntMapping() == level)
      {
        return l;
      }
    }
    // OFF (7) is accepted here. Any other value outside 0..7 throws.
    throw new IllegalArgumentException("Unknown log level " + level);
  }
}
