/*
 * Carries a queue peek between peers: a starting queue index, a window size, a has-more flag, a
 * selector string and an optional window of nPublished events. performWrite emits the superclass
 * fields and then these fields in a fixed order, and performRead consumes them in that same order,
 * so the two must change together. The reader ID and sub-connection are kept only in memory and
 * never go on the wire.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class nPeekQueue extends nCachedChannelAttributes
{
  protected nPublished[] myWindow;
  protected int myCurrentIdx;
  protected int myWindowSize; 
  protected boolean hasMore;
  protected String myFilter;
  protected fBaseConnection mySubConnection;
  /**
   * Set only by the full constructor; a read instance keeps the default 0 because performRead does
   * not restore it.
   */
  private int myReaderID;
  
  public nPeekQueue() 
  { 
    super(nEventFactory.QUEUE_PEEK); 
  }

  public nPeekQueue(nChannelAttributes ctx,
                   int qIdx, 
                   int windowSize, 
                   boolean hasMore, 
                   String filter,
                   int readerID)
  {
    super(nEventFactory.QUEUE_PEEK, ctx.getUniqueId());
    
    this.myCurrentIdx = qIdx;
    this.myWindowSize = windowSize;
    this.hasMore = hasMore;
    this.myFilter = filter;
    this.myReaderID = readerID;
  }

  public boolean hasMore()
  {
    return hasMore;
  }

  public int getIndex()
  {
    return myCurrentIdx;
  }
  
  public void setIndex(int idx)
  {
    myCurrentIdx = idx;
  }

  public int getWindowSize()
  {
    return myWindowSize;
  }

  public void setWindowSize(int windowSize)
  {
    myWindowSize = windowSize;
  }

  public void setHasMore(boolean hasMore)
  {
    this.hasMore = hasMore;
  }

  public String getSelector()
  {
    return myFilter;
  }

  public nPublished[] getWindow()
  {
    return myWindow;
  }
  
  public void setWindow(nPublished[] window)
  {
    myWindow = window;
  }

  public int getReaderID()
  {
    return myReaderID;
  }

  public String getEventName()
  {
    return "Queue Peek";
  }

  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);
    myCurrentIdx = in.readInt();
    myWindowSize = in.readInt();
    hasMore = in.readBoolean();
    myFilter = in.readString();
    // A count of zero or less leaves myWindow untouched, so a fresh instance keeps null, and an
    // empty array written by performWrite comes back as null.
    int sz = in.readInt();
    if (sz > 0)
    {
      List<nPublished> window = new ArrayList<nPublished>();
      for(int i=0;i<sz;i++)
      {
        window.add((nPublished) in.readEvent());
      }
      myWindow = window.toArray(new nPublished[window.size()]);
    }
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);
    out.writeInt(getIndex());
    out.writeInt(getWindowSize());
    out.writeBoolean(hasMore());
    out.writeString(getSelector());
    // Null and an empty window both write a count of 0, so the reader cannot tell them apart.
    if ( myWindow == null)
    {
      out.writeInt(0);
    }
    else
    {
      out.writeInt(myWindow.length);
      for(int i=0;i<myWindow.length;i++)
      {
        out.writeEvent(myWindow[i]);
      }
    }
  }

  public fBaseConnection getSubConnection()
  {
    return mySubConnection;
  }
  
  public void setSubConnection(fBaseConnection con)
  {
    mySubConnection = con;
  }
}
