package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.List;

public class nPublished extends nBasePublishEvent 
{
  /**
   * Fixed allowance for the non-payload fields. performRead adds the bytes actually read on top of
   * it.
   */
  public static final int EMPTY_PUB_EVT_SIZE_ESTIMATE=136;
  private boolean isFanout;
  protected long myEID;
  /**
   * These transient fields are also never written by performWrite, so they are lost once the event
   * crosses the wire.
   */
  private transient nPublished myReference;
  private transient boolean isMulticastDelivered;
  private transient int jsRequestIDMapping =0;
  private boolean isRecovery=false;

  /**
   * Creates an empty nPublished event
   */
  public nPublished(int id) 
  { 
    super(id);
  }

  /**
   * Creates a new nPublished with no ChannelAttributes ID, but with the
   * specified byte arrays for the tag and data
   * 
   * @param tag
   *          the tag
   * @param data
   *          the data
   */
  public nPublished(int id,byte[] tag, byte[] data) 
  { 
    super(id,tag,data);
  }

  /**
   * Creates a new publish request with the ChannelAttributes ID and field
   * values given
   * 
   * @param uniqueId
   *          the channelAttributes id
   * @param tag
   *          the tag
   * @param data
   *          the data
   * @param type
   *          the type
   * @param clientDict
   *          the client dictionary
   * @param ttl
   *          the message ttl
   * @param isPersist
   *          the message persistence flag
   */
  public nPublished(long uniqueId, byte[] tag, byte[] data, byte type, 
      fEventDictionary clientDict,long ttl,boolean isPersist)
  {
    // Id 9 marks a publish request. For id 9, performRead and performWrite skip the EID, so
    // requests carry none on the wire.
    super(nEventFactory.PUBLISH_REQUEST, uniqueId, tag, data, type,clientDict,ttl,isPersist);
  }

  /**
   * Creates a copy of an nPublished with the given event id, keeping the
   * source EID
   * 
   * @param rtype
   *          the event id
   * @param o
   *          the source nPublished
   */
  public nPublished(int rtype,nPublished o) 
  { 
    // The copy constructor resets the EID to -1. It is restored here after the id change so this
    // copy keeps the source EID.
    this(o); 
    setId(rtype);
    this.myEID = o.getEID();
  }

  /**
   * Copy-Constructor
   * @param o the nPublished to copy
   */
  public nPublished(nPublished o) 
  {
    // Copies are created with id 10 and EID -1. isTransient, size and the recovery flag are
    // carried over.
    super(nEventFactory.PUBLISHED,o.getChannelAttributesId(),o.getTag(),o.getData(),o.myType,
        o.getDictionary(),o.getTTL(),o.isPersist);
    
    myEID = -1L;
    isTransient = o.isTransient;
    myEventSize=o.getSize();
    isRecovery=o.isRecovery;

    if(o.getDictionaryConverter()!=null)
    {
      // The converter is cloned against the new event instead of being shared with the source.
      setDictionaryConverter(o.getDictionaryConverter().getClone(this));
    }
  }
  
  public void setReference(nPublished ref) 
  {
    myReference = ref;
  }

  public nPublished getReference() 
  {
    return myReference;
  }

  public boolean isMulticastDelivered()
  {
    return isMulticastDelivered;
  }

  public void setMulticastDelivered(boolean isMulticastDelivered)
  {
    this.isMulticastDelivered=isMulticastDelivered;
  }
  
  public void setKey(long k)
  {
    myEID=k;
  }
  
  public boolean isSynchronous()
  {
    return false;
  }
  
  public void setEID(long id)
  {
    setKey(id);
  }

  public long getKey()
  {
    return myEID;
  }

  public long getEID()
  {
    return getKey();
  }
  
  public void setJSRequestIDMapping(int mappingID)
  {
    this.jsRequestIDMapping=mappingID;
  }
  public int getJSRequestIDMapping()
  {
    return jsRequestIDMapping;
  }

  /**
   * The estimate is reset on every read. For example, 400 bytes consumed gives event size 400 and
   * an estimate of 136 + 400 = 536.
   */
  protected void performRead(fEventInputStream in) throws IOException
  {
    //Estimate size for non payload fields
    heapUsageEstimate=EMPTY_PUB_EVT_SIZE_ESTIMATE;
    // Captured before super.performRead so the base fields and EID count toward the size.
    long memBefore = in.getByteCount();
    super.performRead(in);

    // The EID is on the wire for every id except 9. This must match performWrite.
    if (myId != nEventFactory.PUBLISH_REQUEST)
    {
      myEID = in.readLong();
    }
    int eventByteSize = (int) (in.getByteCount() - memBefore);
    
    setEventSize(eventByteSize);
    heapUsageEstimate+=eventByteSize;
  }

  protected void performWrite(fEventOutputStream out) throws IOException
  {
    super.performWrite(out);
    if (myId != nEventFactory.PUBLISH_REQUEST)
    {
      out.writeLong(myEID);
    }
  }

  /**
   * Checks if the event is a recovery event
   * 
   * @return true if event is a recovery
   */
  public boolean isRecoveryEvent()
  {
    return isRecovery;
  }
  
  /**
   * Sets event as a recovery event
   * @param isRecovery the flag
   * 
   */
  public void setIsRecoveryEvent(boolean isRecovery)
  {
    this.isRecovery=isRecovery;
  }

  public String toString() 
  {
    return "Class nPublished: "+super.toString();
  }

  /**
   * The clone keeps this event's recorded size.
   */
  public fBaseEvent getClone()
  {
    nBasePublishEvent ne =  (nBasePublishEvent)super.getClone();
    ne.setEventSize(myEventSize);
    return ne;

  }

  /**
   * Returns this same instance when there is no sub name. Otherwise it clears the sub name on a
   * clone rather than on this event.
   */
  public nEvent getClientVersion()
  {
    nPublished ne=this;
    
    if(myHeader!=null && myHeader.getSubName()!=null)
    {
      ne=(nPublished)getClone();
      ne.myHeader.setSubName(null);
    }
    return ne;
  }
  
  public String getEventName()
  {    
    switch (getId())
    {
      case nEventFactory.PUBLISH_REQUEST:
        return "Publish Request";
      default:
        return "Publish Event";
    }
  }
  public long getHeapUsageEstimate()
  {
    return heapUsageEstimate;
  }
  
  public void setFanout(boolean isFanout)
  {
    this.isFanout=isFanout;
  }
  
  public boolean isFanout()
  {
    return isFanout;
  }
  
  /**
   * Summed into a long. An empty list gives 0.
   */
  public static long getSize(List<nPublished> evts)
  {
    long totalSize=0;
    
    for(nPublished evt:evts)
    {
      totalSize+=evt.getSize();
    }
    
    return totalSize;    
  }
  
  public byte getType()
  {
    return myType;
  }
}
