package com.zalvavio.foundation.logger;

import com.zalvavio.foundation.io.fBaseEvent;

/**
 * Told of every event fAudit stores, synchronously, in the order listeners were added.
 */
public interface fAuditListener
{
  /**
   * A listener that throws stops later listeners from getting the event.
   */
  void report(fBaseEvent event);
}
