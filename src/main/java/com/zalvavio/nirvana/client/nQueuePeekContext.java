package com.zalvavio.nirvana.client;

/**
 * Cursor state for paging through a queue with peeks; the index and hasMore flag are updated
 * between calls.
 */
public final class nQueuePeekContext
{
    private int myCurrentIdx;
    private int myWindowSize;
    private boolean hasMore;
    private final String myFilter;

    public nQueuePeekContext(){
        // Window size 0 with no filter.
        this(0,null);
    }
    
    public nQueuePeekContext(int windowSize){
        this(windowSize,null);
    }
    
    public nQueuePeekContext(int windowSize,String filter){
        myWindowSize = windowSize;
        myCurrentIdx = 0;
        // Starts true so the first peek is always attempted, even on an empty queue.
        hasMore = true;
        myFilter = filter;
    }
    
    /**
     * Checks for more records to read
     * 
     * @return true if there may be more to read
     */
    public final boolean hasMore(){
        return hasMore;
    }

    /**
     * Gets the current cursor position in the server
     * 
     * @return the current cursor position to the server
     */
    public final int getIndex(){
        return myCurrentIdx;
    }

    /**
     * Sets the current cursor position in the server
     * 
     * @param idx the new cursor position
     */
    public final void setIndex(int idx){
        myCurrentIdx = idx;
    }

    /**
     * Gets the window size
     * 
     * @return the window size used in a peek
     */
    public final int getWindowSize(){
        return myWindowSize;
    }
    
    /**
     * Sets the window size
     * @param windowSize the new window size
     */
    public final void setWindowSize(int windowSize){
        myWindowSize = windowSize;
    }

    public final void setHasMore(boolean val)
    {
        hasMore = val;
        
    }

    /**
     * Gets the client filter
     * 
     * @return the filter used with this peek
     */
    public final String getSelector()
    {
        return myFilter;
        
    }
    
    
}
