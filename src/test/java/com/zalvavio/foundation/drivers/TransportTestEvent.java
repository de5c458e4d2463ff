/*
 * Test event that carries a String, plus a factory that frames each event as an int id followed by
 * its body. On read, an id other than the event's own that indexes a registered out of band
 * handler passes the connection to that handler and yields null. Any other id is decoded as an
 * event or rejected. Other tests subclass the factory to intercept particular out of band ids.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

/**
 * Test fixture: an event carrying a text, and a factory that writes events as their id and body
 * and hands out of band ids to the connection's registered handlers (as the realm's factory does).
 */
public class TransportTestEvent implements fBaseEvent
{
  public static final int ID = 1;
  String text;
  /**
   * This value is held only through getKey and setKey. writeExternal does not write it, so it does
   * not survive a round trip.
   */
  long key;

  public TransportTestEvent(String text)
  {
    this.text = text;
  }

  public String getText() { return text; }
  public int getId() { return ID; }
  public long getKey() { return key; }
  public void setKey(long theKey) { key = theKey; }
  /**
   * Counts chars, not encoded bytes, so it can differ from getData().length for non-ASCII text.
   */
  public int getSize() { return text.length(); }
  public fEventDictionary getDictionary() { return null; }
  public fEventDictionary getHeaderDictionary() { return null; }
  public long getTTL() { return 0; }
  public boolean isPersistant() { return false; }
  public fBaseEvent getClone() { return new TransportTestEvent(text); }
  public void setDictionary(fEventDictionary eb) { }
  /**
   * Encodes with the platform default charset.
   */
  public byte[] getData() { return text.getBytes(); }
  public String getIndentifier() { return "TransportTestEvent"; }
  public void processLoopback() { }
  public boolean isSynchronous() { return false; }
  public long getHeapUsageEstimate() { return text.length() * 2L; }
  public boolean isFilterableEvent() { return false; }
  public boolean isDeleted() { return false; }
  public boolean isSupported(ReleaseIdentifiers identifier) { return true; }
  public int getId(ReleaseIdentifiers identifier) { return ID; }
  public boolean isProducerEvent() { return false; }
  public int getPriority() { return sDefaultPriority; }

  public void writeExternal(fEventOutputStream out) throws IOException
  {
    out.writeString(text);
  }

  public void readExternal(fEventInputStream in) throws IOException
  {
    text = in.readString();
  }

  public static class Factory implements fBaseEventFactory
  {
    public fBaseEvent getEvent(int theEventId) { return theEventId == ID ? new TransportTestEvent("") : null; }
    /**
     * The keep-alive is an empty-text event with the same id, so it is framed and read like any
     * other event.
     */
    public fBaseEvent getKeepAlive() { return new TransportTestEvent(""); }
    public long getKeepAliveTime() { return 60000; }
    public fBaseEvent getKeepAlive(fConnection theConnection) { return getKeepAlive(); }
    public void write(fBaseEvent theEvent, fEventOutputStream theStream) throws IOException
    {
      theStream.writeInt(theEvent.getId());
      theEvent.writeExternal(theStream);
    }
    public fBaseEvent read(fConnection theConnection, fOutOfBandEventHandler[] theHandlers) throws IOException
    {
      int id = theConnection.getInputStream().readInt();
      // The bounds and null checks keep an arbitrary id from indexing outside the array. ID itself
      // is never diverted, even if a handler sits at that index, so an id of 1 is always decoded
      // here.
      if (id != ID && theHandlers != null && id >= 0 && id < theHandlers.length && theHandlers[id] != null)
      {
        theHandlers[id].handleRequest(theConnection);
        // The handler reads the rest of the message itself, and null tells the caller that no
        // event was produced.
        return null;
      }
      return read(theConnection.getInputStream(), id);
    }
    public fBaseEvent read(fEventInputStream theStream) throws IOException
    {
      return read(theStream, theStream.readInt());
    }

    /**
     * Shared by both read paths once the id is known. An id that getEvent does not know, such as
     * 2, raises an IOException naming that id.
     */
    protected fBaseEvent read(fEventInputStream theStream, int id) throws IOException
    {
      fBaseEvent e = getEvent(id);
      if (e == null)
        throw new IOException("Unknown event id " + id);
      e.readExternal(theStream);
      return e;
    }
    public void close() { }
    public boolean enableCompression() { return false; }
    public ReleaseIdentifiers getReleaseIdentifier() { return ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE; }
    public boolean isMulticastEnabled() { return true; }
  }
}
