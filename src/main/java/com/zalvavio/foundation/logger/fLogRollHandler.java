package com.zalvavio.foundation.logger;

import java.util.List;

/**
 * Lets fFixedLogStream gather the roll listeners' closing and opening lines, one inner list per
 * listener, and write them back to the log.
 */
interface fLogRollHandler
{
  /**
   * Each line is written through the logger at LOG level.
   */
  void writeToLog(List<List<String>> messages);

  List<List<String>> collectLogClosing();

  List<List<String>> collectLogOpening();
}
