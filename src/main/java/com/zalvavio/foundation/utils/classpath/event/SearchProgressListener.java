package com.zalvavio.foundation.utils.classpath.event;

import java.util.EventListener;

/**
 * Interface for receiving ClassPathSearchProgressEvents.
 *
 */
public interface SearchProgressListener extends EventListener{
  /** 
   *Called when accelerator search is in progress.
   *@param evt  the event data.
   */
  public void searchInProgress(SearchProgressEvent evt);
  
  /**
   *Called when accelerator search has ended.
   *@param evt  the event data.
   */
  public void searchComplete(SearchProgressEvent evt);
  
  /**
   *Called when no interfaces are found during accelerator search.
   *@param evt  the event data.
   */
  public void searchResultsEmpty(SearchProgressEvent evt);
}
