/*
 * Carries a commit or rollback from a queue reader, either for one EID or for a sequence of EIDs,
 * along with a reader unique id, an ack-individual flag and an optional named object id. The
 * factory methods choose the constructor: the single-EID form clears the sequence state, while the
 * sequence form sets commitEidSeq and takes the last array element as the main EID. Serialisation
 * is delegated to a protocol object chosen from the serialization table by the stream's release
 * identifier ordinal. Version0Protocol declares R10_4_0_0 as its highest release and leaves out
 * the reader id, while Version17Protocol, from R10_5_0_0, writes it first. Both then write the
 * same flag byte and optional fields.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.Arrays;

public class nQueueTransactionStatus extends nCachedChannelAttributes
{

  private final static nEventSerialization<nQueueTransactionStatus>[] serialization = EventShim.loadProtocol(
      Arrays.asList(new nEventSerialization[]{new Version0Protocol(), new Version17Protocol()}));

  /**
   * Zero marks a reader id that was not supplied or not sent; isReaderUniqueIdSet compares against
   * it, so a reader id of 0 reads as unset.
   */
  private static final long UNKNOWN_READER_UNIQUE_ID = 0;

  public static int ASYNC_READER_UNIQUE_ID = -1;
  /**
   * Defaults to 4 and neither protocol writes it, so an event that has been read keeps 4 unless
   * setPriority is called.
   */
  private int priority = 4;
  private long myEid;
  private long[] myEIDs;
  private boolean isCommitted;
  private boolean commitEidSeq = false;
  private boolean isAckIndividual = false;
  /**
   * -1 means absent: both protocols set flag bit 16 and write the long only when the value differs
   * from -1.
   */
  private long namedObjectID = -1;
  private long readerUniqueID;

  public static nQueueTransactionStatus createCommitEvent(nChannelAttributes aCA, long aReaderUniqueId, long aEid)
  {
    return new nQueueTransactionStatus(aCA.getUniqueId(), aReaderUniqueId, aEid, true);
  }

  public static nQueueTransactionStatus createCommitEvent(nChannelAttributes aCA, long aReaderUniqueId,
      long[] aEidSequence)
  {
    return new nQueueTransactionStatus(aCA.getUniqueId(), aReaderUniqueId, aEidSequence, true, true);
  }

  public static nQueueTransactionStatus createRollbackEvent(nChannelAttributes aCA, long aReaderUniqueId, long aEid)
  {
    return new nQueueTransactionStatus(aCA.getUniqueId(), aReaderUniqueId, aEid, false);
  }

  public static nQueueTransactionStatus createRollbackEvent(nChannelAttributes aCA, long aReaderUniqueId,
      long[] aEidSequence)
  {
    return new nQueueTransactionStatus(aCA.getUniqueId(), aReaderUniqueId, aEidSequence, false, true);
  }

  public nQueueTransactionStatus()
  {
    super(nEventFactory.QUEUE_TRANSACTION);
  }

  public nQueueTransactionStatus(long aChannelAttributeId, long aReaderUniqueID, long aEid, boolean aCommited)
  {
    // In the single-EID form, commitEidSeq and isAckIndividual are forced false and myEIDs is
    // null, so the writers set neither bit 4 nor bit 8.
    super(nEventFactory.QUEUE_TRANSACTION, aChannelAttributeId);
    this.readerUniqueID = aReaderUniqueID;
    commitEidSeq = false;
    isAckIndividual = false;
    myEIDs = null;
    myEid = aEid;
    isCommitted = aCommited;
  }

  public nQueueTransactionStatus(long aChannelAttributeId, long aEid, boolean aCommited)
  {
    this(aChannelAttributeId, UNKNOWN_READER_UNIQUE_ID, aEid, aCommited);
  }

  public nQueueTransactionStatus(long aChannelAttributeId, long aEidSequence[], boolean aCommited, boolean aAckIndividual)
  {
    this(aChannelAttributeId, UNKNOWN_READER_UNIQUE_ID, aEidSequence, aCommited, aAckIndividual);
  }

  public nQueueTransactionStatus(long aChannelAttributeId, long aReaderUniqueID, long[] aEidSequence, boolean aCommited, boolean aAckIndividual)
  {
    super(nEventFactory.QUEUE_TRANSACTION, aChannelAttributeId);
    this.readerUniqueID = aReaderUniqueID;
    commitEidSeq = true;
    myEIDs = aEidSequence;
    // For {5, 9, 12}, myEid becomes 12. For a null or empty array myEid keeps its default of 0,
    // but an empty array still sets flag bit 4 and is written.
    if (myEIDs != null && myEIDs.length > 0)
      myEid = myEIDs[myEIDs.length - 1];
    isCommitted = aCommited;
    isAckIndividual = aAckIndividual;
  }

  public boolean isAckIndividual()
  {
    return isAckIndividual;
  }

  public long getEid()
  {
    return myEid;
  }

  public boolean isCommitted()
  {
    return isCommitted;
  }

  public boolean commitEidSeq()
  {
    return commitEidSeq;
  }

  public long[] getEIDSequence()
  {
    return myEIDs;
  }

  public boolean isReaderUniqueIdSet()
  {
    return readerUniqueID!=UNKNOWN_READER_UNIQUE_ID;
  }

  public int getPriority()
  {
    return priority;
  }

  public void setPriority(int aPriority)
  {
    priority = aPriority;
  }

  public long getNameId()
  {
    return namedObjectID;
  }

  @Override
  public String getEventName()
  {
    return "Queue Transaction";
  }

  public long getReaderUniqueID()
  {
    return readerUniqueID;
  }

  @Override
  protected void performRead(fEventInputStream aStream) throws IOException
  {
    super.performRead(aStream);
    // Reader and writer must agree on the release so that the presence of the reader id and the
    // flag layout line up.
    serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performRead(aStream, this);
  }

  @Override
  protected void performWrite(fEventOutputStream aStream) throws IOException
  {
    super.performWrite(aStream);
    serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performWrite(aStream, this);
  }

  private static class Version17Protocol implements nEventSerialization<nQueueTransactionStatus>
  {

    @Override
    public ReleaseIdentifiers getLowestSupportedRelease()
    {
      return ReleaseIdentifiers.R10_5_0_0;
    }

    @Override
    public void performRead(fEventInputStream aStream, nQueueTransactionStatus aEvent) throws IOException
    {
      // The reader id comes first, ahead of the EID, as Version17Protocol's performWrite emits it.
      aEvent.readerUniqueID = aStream.readLong();
      aEvent.myEid = aStream.readLong();
      byte bools = aStream.readByte();
      aEvent.isCommitted = ((bools & 1) != 0);
      // Bit 2 is set for asynchronous events, so it is inverted into isSync; for example, a flag
      // byte of 0x05 means committed and synchronous, with an EID array to follow.
      aEvent.isSync = !((bools & 2) != 0);
      if ((bools & 4) != 0)
      {
        aEvent.myEIDs = aStream.readLongArray();
      }
      // Bits 8 and 32 are tested on their own, whether or not an array followed.
      aEvent.commitEidSeq = ((bools & 8) != 0);
      if ((bools & 16) != 0)
      {
        aEvent.namedObjectID = aStream.readLong();
      }
      if ((bools & 32) != 0)
      {
        aEvent.isAckIndividual = true;
      }
    }

    @Override
    public void performWrite(fEventOutputStream aStream, nQueueTransactionStatus aEvent) throws IOException
    {
      aStream.writeLong(aEvent.readerUniqueID);
      aStream.writeLong(aEvent.myEid);
      // Bits: 1 committed, 2 not synchronous, 4 EID array, 8 sequence commit, 16 named object id,
      // 32 ack individual. A synchronous commit built by createCommitEvent with an array gives
      // 1+4+8+32 = 45. The optional values follow the byte with the array before the named object
      // id, which is the order performRead relies on.
      byte bools = 0;
      if (aEvent.isCommitted)
      {
        bools |= 1;
      }
      if (!aEvent.isSync)
      {
        bools |= 2;
      }
      if (aEvent.myEIDs != null)
      {
        bools |= 4;
      }
      if (aEvent.commitEidSeq)
      {
        bools |= 8;
      }

      if (aEvent.namedObjectID != -1)
      {
        bools |= 16;
      }

      if (aEvent.isAckIndividual)
      {
        bools |= 32;
      }
      aStream.writeByte(bools);

      if (aEvent.myEIDs != null)
      {
        aStream.writeLongArray(aEvent.myEIDs);
      }
      if (aEvent.namedObjectID != -1)
      {
        aStream.writeLong(aEvent.namedObjectID);
      }
    }

    
  }
  
  private static class Version0Protocol implements nEventSerialization<nQueueTransactionStatus>
  {

    @Override
    public ReleaseIdentifiers getHighestSupportedRelease()
    {
      return ReleaseIdentifiers.R10_4_0_0;
    }

    @Override
    public void performRead(fEventInputStream aStream, nQueueTransactionStatus aEvent) throws IOException
    {
      // Older peers never send a reader id, so it is reset to the unknown value; after that the
      // layout matches Version17Protocol from the EID onward.
      aEvent.readerUniqueID = UNKNOWN_READER_UNIQUE_ID;
      aEvent.myEid = aStream.readLong();
      byte bools = aStream.readByte();
      aEvent.isCommitted = ((bools & 1) != 0);
      aEvent.isSync = !((bools & 2) != 0);
      if ((bools & 4) != 0)
      {
        aEvent.myEIDs = aStream.readLongArray();
      }
      aEvent.commitEidSeq = ((bools & 8) != 0);
      if ((bools & 16) != 0)
      {
        aEvent.namedObjectID = aStream.readLong();
      }
      if ((bools & 32) != 0)
      {
        aEvent.isAckIndividual = true;
      }
    }

    @Override
    public void performWrite(fEventOutputStream aStream, nQueueTransactionStatus aEvent) throws IOException
    {
      // The reader id is left out, so a peer reading this form sees isReaderUniqueIdSet as false.
      aStream.writeLong(aEvent.myEid);
      byte bools = 0;
      if (aEvent.isCommitted)
      {
        bools |= 1;
      }
      if (!aEvent.isSync)
      {
        bools |= 2;
      }
      if (aEvent.myEIDs != null)
      {
        bools |= 4;
      }
      if (aEvent.commitEidSeq)
      {
        bools |= 8;
      }

      if (aEvent.namedObjectID != -1)
      {
        bools |= 16;
      }

      if (aEvent.isAckIndividual)
      {
        bools |= 32;
      }
      aStream.writeByte(bools);

      if (aEvent.myEIDs != null)
      {
        aStream.writeLongArray(aEvent.myEIDs);
      }
      if (aEvent.namedObjectID != -1)
      {
        aStream.writeLong(aEvent.namedObjectID);
      }
    }

    
  }
}
