package com.zalvavio.foundation.logger;

/**
 * Receives every line a logger writes, after formatting. report(int, String) carries the fLogLevel
 * int mapping of the line.
 */
public interface fLogListener
{
  /**
   * Called outside the logger lock, so calls from several threads can overlap.
   */
  void report(int level, String msg);

  void report(String msg);
}
