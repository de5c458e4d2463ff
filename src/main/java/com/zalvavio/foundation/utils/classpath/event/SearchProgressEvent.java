package com.zalvavio.foundation.utils.classpath.event;

import java.util.EventObject;

/**
 * Event data passed to a SearchProgressListener about a class path search.
 */
public class SearchProgressEvent extends EventObject {
  /**
   * Fixed serialization version; change it only when the serialized form of this class changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @param source the search that sends the event
   */
  public SearchProgressEvent(Object source) {
    super(source);
  }
}
