package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Supplies lines written at the end of a log file before it rolls or closes, and at the start of
 * the new file.
 */
public interface fLogRollListener
{
  /**
   * These lines are logged at LOG level, so they are dropped only when the threshold is OFF.
   */
  List<String> logFileClosing();

  List<String> logFileOpening();
}
