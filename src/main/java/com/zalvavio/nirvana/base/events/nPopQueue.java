/*
 * Carries a queue pop request or its result: a command (pop or close), the reader ID, a timeout, a
 * selector, a single event and/or an array of events, a delivery ID, and window, auto-ack and
 * prefetch settings. performRead and performWrite first handle the superclass fields. They then
 * pick a nested protocol from the serialization table by the stream factory's release identifier,
 * so the byte layout depends on the release. The two older protocols pack auto-ack, infinite
 * window and window size into one int via encodeWindowSize and processWindowSize. The two newer
 * ones send auto-ack and prefetch size directly and omit window and batch size.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fBaseConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Attempt to pop events from the queue
 */
public class nPopQueue extends nCachedChannelAttributes
{
  /**
   * Indexed by ReleaseIdentifiers ordinal in performRead and performWrite, so it needs an entry
   * for every release the stream factory can report; each protocol declares the release range it
   * covers.
   */
  private static final nEventSerialization<nPopQueue>[] serialization = EventShim.loadProtocol(
      Arrays.<nEventSerialization<nPopQueue>>asList(new Version9Protocol(), new Version17Protocol(),
          new Version18Protocol(), new Version19Protocol()));

  /**
   * Protocols from Version17 on write command.getCommandByte(), so the command must be set before
   * writing on those releases; the no-arg constructor leaves it null until a read.
   */
  private nPopQueueCommand command;

  private boolean infiniteWindow = false;
  /**
   * Starts true; on older releases a read sets it from whether the window field is 0, and newer
   * releases read it directly.
   */
  private boolean isAutoAck = true;
  private int myBatchSize = 1;
  /**
   * Replaced only by a positive window value in processWindowSize; otherwise stays at
   * Integer.MAX_VALUE.
   */
  private int myWindowSize = Integer.MAX_VALUE;
  private int prefetchSize = 0;
  private long myDeliveryId;
  private long myTimeout;
  /**
   * Held only in memory: no protocol writes or reads it, nor the connection in myCon.
   */
  private long myAbsoluteTime;
  private long readerUniqueID;
  private String mySelector;
  private nPublished evt;
  private nPublished[] events;
  private fBaseConnection myCon;

  public nPopQueue() {
    super(nEventFactory.QUEUE_POP);
  }

  /**
   * Leaves readerUniqueID at 0; the Version17 and later protocols still send that 0 on the wire.
   */
  public nPopQueue(nChannelAttributes ctx, nPopQueueCommand command, String filter) {
    super(nEventFactory.QUEUE_POP, ctx.getUniqueId());
    this.mySelector = filter;
    this.command = command;
    this.evt = null;
  }

  public nPopQueue(nChannelAttributes ctx, nPopQueueCommand command, String filter, long readerUniqueID) {
    this(ctx.getUniqueId(), command, filter, readerUniqueID);
  }

  public nPopQueue(long chnlAid, nPopQueueCommand command, String filter, long readerUniqueID) {
    super(nEventFactory.QUEUE_POP, chnlAid);
    this.mySelector = filter;
    this.evt = null;
    this.readerUniqueID = readerUniqueID;
    this.command = command;
  }

  /**
   * Leaves the selector null, and the protocols pass that null to writeString as is.
   */
  public nPopQueue(long chnlAid, nPopQueueCommand command, long readerUniqueID) {
    super(nEventFactory.QUEUE_POP, chnlAid);
    this.evt = null;
    this.readerUniqueID = readerUniqueID;
    this.command = command;
  }

  /**
   * Returns the command for this nPopQueue.
   */
  public nPopQueueCommand getCommand()
  {
    return command;
  }

  public fBaseConnection getConnection()
  {
    return myCon;
  }

  public void setConnection(fBaseConnection con)
  {
    myCon = con;
  }

  public long getTimeout()
  {
    return myTimeout;
  }

  public String getSelector()
  {
    return mySelector;
  }

  public void setTimeout(long timeout)
  {
    myTimeout = timeout;
  }

  public void setAbsoluteTime(long absoluteTime)
  {
    myAbsoluteTime = absoluteTime;
  }

  public long getAbsoluteTime()
  {
    return myAbsoluteTime;
  }

  public void setEvent(nPublished event)
  {
    evt = event;
  }

  /**
   * Returns the events fetched.
   *
   * @return the events fetched.
   */
  public nPublished[] getEvents()
  {
    return events;
  }

  public void setEvents(nPublished[] events)
  {
    this.events = events;
  }

  public nPublished getEvent()
  {
    return evt;
  }

  /**
   * Returns the window size.
   *
   * @return the window size.
   */
  public int getWindowSize()
  {
    return myWindowSize;
  }

  public long getReaderUniqueID()
  {
    return readerUniqueID;
  }

  /**
   * Sets the infinite window size flag.
   *
   * @param isInfiniteWindow the infinite window size flag.
   */
  public void setIsInfiniteWindow(boolean isInfiniteWindow)
  {
    this.infiniteWindow = isInfiniteWindow;
  }

  /**
   * Returns the infinite window size flag.
   *
   * @return the infinite window size flag.
   */
  public boolean isInfiniteWindow()
  {
    return infiniteWindow;
  }

  /**
   * Returns the pre-fetch size.
   *
   * @return the pre-fetch size.
   */
  public int getPrefetchSize()
  {
    return prefetchSize;
  }

  /**
   * Sets the pre-fetch size.
   *
   * @param prefetchSize the pre-fetch size.
   */
  public void setPrefetchSize(int prefetchSize)
  {
    this.prefetchSize = prefetchSize;
  }

  /**
   * Returns the auto-ack flag.
   *
   * @return the auto-ack flag.
   */
  public boolean isAutoAck()
  {
    return isAutoAck;
  }

  /**
   * Sets the auto-ack flag.
   *
   * @param isAutoAck the auto-ack flag.
   */
  public void setAutoAck(boolean isAutoAck)
  {
    this.isAutoAck = isAutoAck;
  }

  public String getEventName()
  {
    return "Queue Pop";
  }

  /**
   * True when either the single event or the array is set. After a read the array is non-null only
   * when the count was non-zero, but setEvents with an empty array also makes this true.
   */
  public boolean hasEvents()
  {
    return (evt != null || events != null);
  }

  /**
   * The superclass fields must come first because performWrite emits them first; then the
   * release-specific protocol reads the rest into this instance.
   */
  protected void performRead(fEventInputStream in) throws IOException
  {
    super.performRead(in);
    ReleaseIdentifiers releaseIdentifier = in.getFactory().getReleaseIdentifier();
    serialization[releaseIdentifier.ordinal()].performRead(in, this);
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);
    ReleaseIdentifiers releaseIdentifier = out.getFactory().getReleaseIdentifier();
    serialization[releaseIdentifier.ordinal()].performWrite(out, this);
  }

  public String toString()
  {
    return "nPopQueue{"
        + "command=" + command
        + ", infiniteWindow=" + infiniteWindow
        + ", isAutoAck=" + isAutoAck
        + ", myBatchSize=" + myBatchSize
        + ", myWindowSize=" + myWindowSize
        + ", prefetchSize=" + prefetchSize
        + ", myDeliveryId=" + myDeliveryId
        + ", myTimeout=" + myTimeout
        + ", myAbsoluteTime=" + myAbsoluteTime
        + ", readerUniqueID=" + readerUniqueID
        + ", mySelector='" + mySelector + '\''
        + ", myCon=" + myCon
        + '}';
  }

  /**
   * Rejects a negative count with an IOException before reading anything; each element is cast to
   * nPublished, so any other event type read here raises ClassCastException.
   */
  private static nPublished[] readEvents(fEventInputStream in, int sz) throws IOException
  {
    if (sz < 0)
    {
      throw new IOException("Invalid event count: " + sz);
    }
    List<nPublished> list = new ArrayList<nPublished>();
    for (int i = 0; i < sz; i++)
    {
      list.add((nPublished) in.readEvent());
    }
    return list.toArray(new nPublished[list.size()]);
  }

  /**
   * For example, 0 gives auto-ack true and infinite false; -1 gives auto-ack false and infinite
   * true; 50 gives both false and window 50. For 0 or negative values myWindowSize keeps its
   * previous value.
   */
  private void processWindowSize(int windowSize) {
    // A window size of 0 means auto-ack
    this.isAutoAck = windowSize == 0;
    // A negative window size means an infinite window
    this.infiniteWindow = windowSize < 0;
    // A positive window size is taken as the window size
    if(windowSize > 0)
    {
      this.myWindowSize = windowSize;
    }
  }

  /**
   * Encodes the flags into the older single-int window field, as read by processWindowSize.
   */
  private int encodeWindowSize() {
    // Auto-ack is checked first, so an instance with both auto-ack and infinite window set encodes
    // as 0 and is read back with infinite window false. Otherwise infinite gives -1, and a finite
    // window such as 50 gives 50, which processWindowSize restores.
    if (isAutoAck)
    {
      return 0;
    }
    return infiniteWindow ? -1 : myWindowSize;
  }

  /**
   * Layout for releases up to R10_4_0_0: timeout, event flag and event, selector, encoded window,
   * delivery ID, batch size, event count and events; it carries no command or reader ID.
   */
  private static class Version9Protocol implements nEventSerialization<nPopQueue> {

    @Override
    public ReleaseIdentifiers getHighestSupportedRelease() {
      return ReleaseIdentifiers.R10_4_0_0;
    }

    @Override
    public void performWrite(fEventOutputStream out, nPopQueue queue) throws IOException {
      out.writeLong(queue.myTimeout);
      if (null == queue.evt)
      {
        out.writeBoolean(false);
      }
      else
      {
        out.writeBoolean(true);
        out.writeEvent(queue.evt);
      }
      out.writeString(queue.mySelector);
      out.writeInt(queue.encodeWindowSize());
      out.writeLong(queue.myDeliveryId);
      out.writeInt(queue.myBatchSize);
      if ( queue.events == null)
      {
        out.writeInt(0);
      }
      else
      {
        out.writeInt(queue.events.length);
        for (int i = 0;i<queue.events.length;i++)
        {
          out.writeEvent(queue.events[i]);
        }
      }
    }

    @Override
    public void performRead(fEventInputStream in, nPopQueue queue) throws IOException {
      // These fields are not on the wire in this layout, so a read fixes them to POP and 0.
      queue.command = nPopQueueCommand.POP;
      queue.readerUniqueID = 0L;
      queue.myTimeout = in.readLong();
      if(in.readBoolean())
      {
        queue.evt = (nPublished) in.readEvent();
      }
      queue.mySelector = in.readString();
      // Held until every field is consumed, then decoded into the auto-ack, infinite and window
      // fields by processWindowSize.
      int windowSize = in.readInt();
      queue.myDeliveryId = in.readLong();
      queue.myBatchSize = in.readInt();
      int sz = in.readInt();
      // A count of 0 leaves events as it was (null on a fresh instance); a negative count makes
      // readEvents throw.
      if ( sz != 0)
      {
        queue.events = readEvents(in, sz);
      }

      queue.processWindowSize(windowSize);
    }
  }

  /**
   * Layout for R10_5_0_0 only: the command byte and reader ID come first, followed by the same
   * fields in the same order as Version9Protocol.
   */
  private static class Version17Protocol implements nEventSerialization<nPopQueue> {
    @Override
    public ReleaseIdentifiers getLowestSupportedRelease() {
      return ReleaseIdentifiers.R10_5_0_0;
    }

    @Override
    public ReleaseIdentifiers getHighestSupportedRelease() {
      return ReleaseIdentifiers.R10_5_0_0;
    }

    @Override
    public void performWrite(fEventOutputStream out, nPopQueue queue) throws IOException {
      out.writeByte(queue.command.getCommandByte());
      out.writeLong(queue.readerUniqueID);
      out.writeLong(queue.myTimeout);
      if (queue.evt == null) {
        out.writeBoolean(false);
      } else {
        out.writeBoolean(true);
        out.writeEvent(queue.evt);
      }
      out.writeString(queue.mySelector);
      out.writeInt(queue.encodeWindowSize());
      out.writeLong(queue.myDeliveryId);
      out.writeInt(queue.myBatchSize);
      if (queue.events == null) {
        out.writeInt(0);
      } else {
        out.writeInt(queue.events.length);
        for (int i = 0; i < queue.events.length; i++) {
          out.writeEvent(queue.events[i]);
        }
      }
    }

    @Override
    public void performRead(fEventInputStream in, nPopQueue queue) throws IOException {
      // An unknown byte raises IllegalArgumentException from nPopQueueCommand.valueOf rather than
      // IOException.
      queue.command = nPopQueueCommand.valueOf(in.readByte());
      queue.readerUniqueID = in.readLong();
      queue.myTimeout = in.readLong();
      if (in.readBoolean()) {
        queue.evt = (nPublished) in.readEvent();
      }
      queue.mySelector = in.readString();
      int windowSize = in.readInt();
      queue.myDeliveryId = in.readLong();
      queue.myBatchSize = in.readInt();
      int sz = in.readInt();
      if (sz != 0) {
        queue.events = readEvents(in, sz);
      }
      queue.processWindowSize(windowSize);
    }
  }

  /**
   * Layout for R10_7_0_0 only: drops the encoded window and batch size and appends the auto-ack
   * flag and prefetch size after the events, so on a read infiniteWindow, myWindowSize and
   * myBatchSize keep their defaults.
   */
  private static class Version18Protocol implements nEventSerialization<nPopQueue> {
    @Override
    public ReleaseIdentifiers getLowestSupportedRelease() {
      return ReleaseIdentifiers.R10_7_0_0;
    }

    @Override
    public ReleaseIdentifiers getHighestSupportedRelease() {
      return ReleaseIdentifiers.R10_7_0_0;
    }

    public void performWrite(fEventOutputStream out, nPopQueue queue) throws IOException {
      out.writeByte(queue.command.getCommandByte());
      out.writeLong(queue.readerUniqueID);
      out.writeLong(queue.myTimeout);
      if (queue.evt == null) {
        out.writeBoolean(false);
      } else {
        out.writeBoolean(true);
        out.writeEvent(queue.evt);
      }
      out.writeString(queue.mySelector);

      out.writeLong(queue.myDeliveryId);
      if (queue.events == null) {
        out.writeInt(0);
      } else {
        out.writeInt(queue.events.length);
        for (int i = 0; i < queue.events.length; i++) {
          out.writeEvent(queue.events[i]);
        }
      }
      // Auto-ack travels as its own boolean here, not through encodeWindowSize.
      out.writeBoolean(queue.isAutoAck);
      out.writeInt(queue.prefetchSize);
    }

    public void performRead(fEventInputStream in, nPopQueue queue) throws IOException {
      queue.command = nPopQueueCommand.valueOf(in.readByte());
      queue.readerUniqueID = in.readLong();
      queue.myTimeout = in.readLong();
      if (in.readBoolean()) {
        queue.evt = (nPublished) in.readEvent();
      }
      queue.mySelector = in.readString();

      queue.myDeliveryId = in.readLong();
      int sz = in.readInt();
      if (sz != 0) {
        queue.events = readEvents(in, sz);
      }
      queue.isAutoAck = in.readBoolean();
      queue.prefetchSize = in.readInt();
    }
  }

  /**
   * Same field order as Version18Protocol; it declares only a lowest release, R10_11_0_0.
   */
  private static class Version19Protocol implements nEventSerialization<nPopQueue> {
    @Override
    public ReleaseIdentifiers getLowestSupportedRelease() {
      return ReleaseIdentifiers.R10_11_0_0;
    }

    @Override
    public void performWrite(fEventOutputStream out, nPopQueue queue) throws IOException {
      out.writeByte(queue.command.getCommandByte());
      out.writeLong(queue.readerUniqueID);
      out.writeLong(queue.myTimeout);
      if (queue.evt == null) {
        out.writeBoolean(false);
      } else {
        out.writeBoolean(true);
        out.writeEvent(queue.evt);
      }
      out.writeString(queue.mySelector);
      out.writeLong(queue.myDeliveryId);
      if (queue.events == null) {
        out.writeInt(0);
      } else {
        out.writeInt(queue.events.length);
        for (int i = 0; i < queue.events.length; i++) {
          out.writeEvent(queue.events[i]);
        }
      }
      out.writeBoolean(queue.isAutoAck);
      out.writeInt(queue.prefetchSize);
    }

    @Override
    public void performRead(fEventInputStream in, nPopQueue queue) throws IOException {
      queue.command = nPopQueueCommand.valueOf(in.readByte());
      queue.readerUniqueID = in.readLong();
      queue.myTimeout = in.readLong();
      if (in.readBoolean()) {
        queue.evt = (nPublished) in.readEvent();
      }
      queue.mySelector = in.readString();
      queue.myDeliveryId = in.readLong();
      // As in the older layouts, a zero count skips the array and a negative one throws from
      // readEvents.
      int sz = in.readInt();
      if (sz != 0) {
        queue.events = readEvents(in, sz);
      }
      queue.isAutoAck = in.readBoolean();
      queue.prefetchSize = in.readInt();
    }
  }
}
