/*
 * Holds a channel's settings (capacity, time to live, type, mode, name, realm, publish keys,
 * engine and lifecycle flags, dead-event store id) plus a lazily created metadata dictionary for
 * extra properties such as protobuf descriptors. writeExternal and readExternal move the fields in
 * one fixed order. They pack the boolean flags into a single byte and append the metadata only
 * when it has entries, so the two methods must change together. Equality, hashCode and sort order
 * rest only on uniqueId. regenerateUniqueId derives that id from a copy whose id, engine flags,
 * metadata and cluster flag are cleared.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fByteArrayInputStream;
import com.zalvavio.foundation.io.fByteArrayOutputStream;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fGenerateUniqueId;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents the attributes of a channel.
 *<p>
 * Events Maximum : Denotes the maximum number of events to be added for the 
 * channel.  
 *
 */
public class nChannelAttributes implements SortedObject, fExternalable
{
    /**************************************************************************
    Channel property fields 
     **************************************************************************/

    public static final String sMergeClassname = "MergeClassName";
    public static final String sSyncOnWrite = "SyncOnWrite";
    public static final String sSyncBatchSize = "SyncBatchSize";
    public static final String sSyncTime = "SyncTime";
    public static final String sHonorCapacity = "HonourCapacity";
    public static final String sPerformMaint = "PerformMaint";
    public static final String sStampDictionary = "StampDictionary";
    public static final String sEnableCaching = "EnableCaching";
    public static final String sCacheOnReload = "CacheOnReload";
    public static final String sResourcePriority = "Priority";
    public static final String sEnableMulticast = "EnableMulticast";

    /**
     * These keys are never stored as fields; each names an entry in the metadata dictionary
     * returned by getMetaData.
     */
    private static final String sProtobufDescriptors = "protobufDescriptors";
    private static final String sProtobufDescriptor = "protobufDescriptor";
    private static final String sProtobufDescriptorNames = "protobufDescriptorNames";
    private static final String sProtobufDescriptorName = "protobufDescriptorName";
    private static final String sProtobufType = "protobufType";

    /**
     * The number of events to a spindle.
     */
    public static final String sMultiFileEventsPerSpindle = "multiFileEventsPerSpindle";
    
    private static final String sIgnoreClusterFlagIssues = "sIgnoreClusterFlagIssues";


    /**
     * setMaxEvents rejects negatives, but readExternal assigns whatever int the stream holds.
     */
    private int MAXEVENTS =0;
    protected long TTL=0;
    /**
     * setType accepts only 1, 2 or 3, and toString maps them to NORMAL, PERSISTENT and MIXED.
     */
    protected int type=1;
    protected String name;
    /**
     * Encoded form of name, set together with it by setName and readExternal; writeExternal and
     * getSize use these bytes, not the string.
     */
    private byte[] nameBytes;
    protected nRealm realm;
    private Vector realmPath;
    /**
     * -1 until an id is assigned, either directly or by regenerateUniqueId.
     */
    protected long uniqueId =-1;
    /**
     * setChannelMode accepts only 100 (channel) or 101 (queue).
     */
    private int myChannelMode = com.zalvavio.nirvana.client.nChannelAttributes.CHANNEL_MODE;
    private nChannelPublishKey[] myKeys =null;
    @Deprecated
    protected boolean isClusterWide=false;
    private long myDeadEventStoreId=-1;
    protected boolean useJMSEngine=false;
    private boolean eventUpdateEngine=false;
    /**
     * Null until getMetaData or setMetaData runs; pack treats null and empty alike and writes no
     * metadata block.
     */
    private fEventDictionary myMetaDictionary;
    
    /**
     * Serialized inverted: bit 0x10 set means not durable, so a clear bit reads back as durable.
     */
    protected boolean isDurable=true;
    
    protected boolean isAutoDelete=false;

    public nChannelAttributes()
    {
        // Only this constructor applies the store defaults; the other constructors set capacity
        // and TTL through the validating setters.
        MAXEVENTS=nConstants.DEFAULT_STORE_CAPACITY;
        TTL=nConstants.DEFAULT_STORE_TTL;
    }

    /**
     * Creates a new instance of copy of nChannelAttributes. The uniqueId is copied over exactly
     * @param nca
     */
    public nChannelAttributes(nChannelAttributes nca)
    {
        // Reference fields are assigned, not cloned, so the copy shares the publish key array,
        // realm, realm path and metadata dictionary with the source.
        this.MAXEVENTS=nca.MAXEVENTS;
        this.TTL=nca.TTL;
        this.type=nca.type;
        this.name=nca.name;
        this.nameBytes = nca.nameBytes;
        this.realm = nca.realm;
        this.realmPath = nca.realmPath;
        this.uniqueId =nca.getUniqueId();
        this.myChannelMode = nca.myChannelMode;
        this.myKeys = nca.myKeys;
        this.isClusterWide=nca.isClusterWide;
        this.myDeadEventStoreId=nca.myDeadEventStoreId;
        this.useJMSEngine=nca.useJMSEngine;
        this.eventUpdateEngine=nca.eventUpdateEngine;
        this.myMetaDictionary=nca.myMetaDictionary;
        this.isAutoDelete = nca.isAutoDelete;
        this.isDurable = nca.isDurable;
    }

    public nChannelAttributes(String chName, int maxEvents, long ttl, int channelType) throws nIllegalArgumentException
    {
        // Setters run in this order and each validates; the first failure aborts construction with
        // nIllegalArgumentException.
        setName (chName);
        setTTL (ttl);
        setMaxEvents(maxEvents);
        setType (channelType);
    }

    public nChannelAttributes(String chName, int maxEvents, long ttl, int channelType, nRealm realm) throws nIllegalArgumentException
    {
        setName (chName);
        setTTL (ttl);
        setMaxEvents(maxEvents);
        setType (channelType);
        setRealm(realm);
    }

    /**
     * @return the array of schema definitions
     */
    public byte[][] getProtobufDescriptors() throws nIllegalArgumentException
    {
    	try
    	{
			// The blob is an int count followed by that many byte arrays, as written by
			// setProtobufDescriptors; a missing or empty blob yields null rather than an empty
			// array.
			byte[] b = this.getMetaData().getByteArray(sProtobufDescriptors);
			if (b == null || b.length == 0){
				return null;
			}

			fByteArrayInputStream fbais = new fByteArrayInputStream(b);
			fEventInputStream ois = fStreamFactory.createInputStream(fbais, b.length, false);
			int elements = ois.readInt();
			// The outer array is sized from the stored count, and each element is replaced by the
			// byte array read for it.
			byte[][] protobufs = new byte[elements][0];
			for (int i = 0; i < elements; i++){
				protobufs[i] = ois.readByteArray();
			}
			return protobufs;
    	}catch (Exception e) {
    		// Any read or format failure is logged and rethrown as nIllegalArgumentException, so
    		// callers never get a partial array.
    		nConstants.logger.error("Exception in nChannelAttributes.getProtobufDescriptors() ", e);
            throw new nIllegalArgumentException("Descriptor could not be read." + e);
		}    
    }

    /**
     * Sets the protobuf schema definitions against the metadata object
     * @param desc
     * @throws nIllegalArgumentException
     */
    public void setProtobufDescriptors(byte[][] desc) throws nIllegalArgumentException
    {
    	// Null is stored as a zero count rather than removing the key, and the put replaces any
    	// earlier descriptor blob.
    	if (desc == null){
    		desc = new byte[0][];
    	}
    	
		fByteArrayOutputStream fbaos = new fByteArrayOutputStream();
		try
		{
			fEventOutputStream oos = new fEventOutputStream(fbaos);
			oos.writeInt(desc.length);
			for (byte[] eachArr : desc)
			{
				oos.writeByteArray(eachArr);
			}
			this.getMetaData().put(sProtobufDescriptors, fbaos.toByteArray());
		}
		catch (IOException e)
		{
			throw new nIllegalArgumentException("Descriptor could not be written.");
		}
    }

    public byte[] getProtobufDescriptor()
	{
		// Reads a separate key from the descriptor array blob; the cast throws ClassCastException
		// if something other than a byte array is stored there.
		return (byte[]) this.getMetaData().get(sProtobufDescriptor);
	}

	public void setProtobufDescriptorNames (String[] protoNames)
	{
		this.getMetaData().put(sProtobufDescriptorNames,protoNames);
	}

	public void setProtobufDescriptorName (String name)
	{
		this.getMetaData().put(sProtobufDescriptorName,name);
	}

	public String[] getProtobufDescriptorNames ()
	{
		return this.getMetaData().getStringArray(sProtobufDescriptorNames);
	}

	public String getProtobufDescriptorName ()
	{
		return this.getMetaData().getString(sProtobufDescriptorName);
	}

	/**
	 * Sets the type of protobuf to be created or sent
	 * @param protobufType The qualified name of type
	 */
	public void setProtobufType(String protobufType)
	{
		this.getMetaData().put(sProtobufType, protobufType);
	}

	/**
	 * @return the qualified protobuf type
	 */
	public String getProtobufType()
	{
		return (String) this.getMetaData().get(sProtobufType);
	}

	public void  setDeadEventHandler(long did)
    {
        myDeadEventStoreId=did;    
    }

    public long getDeadEventHandler()
    {
        return myDeadEventStoreId;
    }
    
    public void setClusterWide(boolean yes)
    {
        isClusterWide=yes;
    }

    public boolean isClusterWide()
    {
        return isClusterWide;
    }
    
    public void setPublishKeys(nChannelPublishKey[] keys)
    {
        myKeys = keys;
    }

    public nChannelPublishKey[] getPublishKeys()
    {
        return myKeys;
    }

    public void setMaxEvents ( int maxEvents) throws nIllegalArgumentException 
    {
        // Zero is accepted; only negative counts are rejected, and the exception text includes the
        // bad value.
        if (maxEvents<0) throw new nIllegalArgumentException("nChannelAttributes: Illegal MaxEvents Value" + maxEvents );
        MAXEVENTS = maxEvents;
    }
    
    public int getMaxEvents ()
    {
        return MAXEVENTS;
    }
    
    public boolean isExternal()
    {
        // External means a realm is attached; writeExternal sends this same test as its
        // realm-present boolean.
        return realm !=null;
    }

    public void setTTL (long ttl) throws nIllegalArgumentException
    {  
        if (ttl<0) throw new nIllegalArgumentException("nChannelAttributes: Illegal TTL Value");
        TTL = ttl;
    }
    
    public long getTTL ()
    {
        return TTL;
    }

    public void setUniqueId(long uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public long getUniqueId()
    {
        return uniqueId;
    }

    public void setRealm(nRealm realm)
    {
        this.realm=realm;
    }

    public nRealm getRealm()
    {
        return realm;
    }

    public void setName (String chName) throws nIllegalArgumentException
    {
        try
        {
            // The validated string, not the raw argument, is stored and encoded; any failure from
            // validation or conversion becomes nIllegalArgumentException with the cause message.
            name = nConstants.validate(chName);
            this.nameBytes = fStringByteConverter.convert(name);
        }
        catch (Exception e)
        {
            throw new nIllegalArgumentException("nChannelAttributes: Invalid name specified. " + e.getMessage());
        }
    }
    
    public String getName ()
    {   
        return name;
    }

    // 1 = normal, 2 = persistent, 3 = mixed
    public void setType (int chType) throws nIllegalArgumentException
    {   
        if (!((chType==1)||(chType==2)||(chType==3)))
        {
            throw new nIllegalArgumentException ("nChannelAttributes: Illegal Channel Type !" + chType);
        }
        type = chType;
    }
    /*
     * setting mode for channel queue: 100 = channel, 101 = queue
     */
    public void setChannelMode (int cmode) throws nIllegalArgumentException
    {
        if (!(cmode==100 || cmode==101)){
            throw new nIllegalArgumentException ("nChannelAttributes: Illegal Channel Mode!" + cmode);
        }
        myChannelMode = cmode;
    }    
    
    public int getChannelMode (){
      return myChannelMode;
    }
    public int getType ()
    {   
        return type;
    }
    
    public boolean isEventUpdateEngine()
    {
        return eventUpdateEngine;
    }

    public void setEventUpdateEngine(boolean eventUpdateEngine)
    {
        this.eventUpdateEngine=eventUpdateEngine;
    }
    
    public boolean isUseJMSEngine()
    {
        return useJMSEngine;
    }

    public void setUseJMSEngine(boolean jms)
    {
        useJMSEngine=jms;
    }
    
    /**
     * @return the metaData
     */
    public fEventDictionary getMetaData()
    {
        // Creating the dictionary on first access means metadata getters and setters never see
        // null, but even a read here leaves an empty dictionary behind.
        if(myMetaDictionary == null){
            myMetaDictionary = new fEventDictionary();
        }
        return myMetaDictionary;
    }

    /**
     * @param metaData the metaData to set
     */
    public void setMetaData(fEventDictionary metaData)
    {
        this.myMetaDictionary = metaData;
    }

    public boolean isDurable()
    {
        return isDurable;
    }
    
    public void setDurable(boolean isDurable)
    {
        this.isDurable=isDurable;
    }

    public boolean isAutoDelete()
    {
        return isAutoDelete;
    }
    
    public void setAutoDelete(boolean isAutoDelete)
    {
        this.isAutoDelete = isAutoDelete;
    }
    
    public void setIgnoreClusterFlagProblems()
    {
    	// The flag lives in metadata, so it travels only inside the packed block of writeExternal.
    	getMetaData().put(sIgnoreClusterFlagIssues, true);
    }

    public boolean isIgnoreClusterFlagProblems()
    {
    	return getMetaData().getBoolean(sIgnoreClusterFlagIssues);
    }
    
    public void readExternal(fEventInputStream eventStream) throws IOException
    {
        // Read order must mirror writeExternal exactly: mode, max events, type, id, TTL, name
        // bytes, realm flag and realm, key count and keys, flags byte, dead-event id, then the
        // optional metadata block.
        myChannelMode=eventStream.readInt();
        MAXEVENTS = eventStream.readInt();
        type=eventStream.readInt();
        uniqueId = eventStream.readLong();
        TTL=eventStream.readLong();
        nameBytes = eventStream.readByteArray();
        name = fStringByteConverter.convert(nameBytes);
        if (eventStream.readBoolean())
        {
            realm=new nRealm();
            realm.readExternal(eventStream);
        }

        // A count of zero leaves myKeys unchanged rather than clearing it.
        int arrayKey = eventStream.readInt();
        if (arrayKey != 0){
            this.myKeys = new nChannelPublishKey[arrayKey];
            for (int i = 0; i < myKeys.length; i++)
            {
                try{
                    // A key that fails to read is logged at debug level and leaves a null slot in
                    // the array.
                    myKeys[i] = new nChannelPublishKey(eventStream.readString(),eventStream.readInt()); 
                }catch (Exception e) {
                   nConstants.logger.debug("Failed to read channel key:"+i, e);
                }
            }
        }
        // Flag bits: 0x01 cluster wide, 0x02 JMS engine, 0x04 metadata block follows, 0x08 event
        // update engine, 0x10 not durable, 0x20 auto delete. For example, 0x06 means JMS engine,
        // durable, with metadata.
        byte flags = eventStream.readByte();
        isClusterWide = (flags & 1) != 0;
        useJMSEngine=(flags&0x2)!=0;
        eventUpdateEngine=(flags&0x08)!=0;
        isDurable=(flags&0x10)==0;
        isAutoDelete=(flags&0x20)!=0;
        myDeadEventStoreId=eventStream.readLong();
        boolean isPacked=(flags&0x4)!=0;
        if (isPacked)
        {
            byte[] pck=eventStream.readByteArray();
            unpack(pck);
        }
    }
    
    public void writeExternal(fEventOutputStream eventStream) throws IOException
    {     
        eventStream.writeInt(myChannelMode);
        eventStream.writeInt(MAXEVENTS); 
        eventStream.writeInt(type);    
        eventStream.writeLong(uniqueId);
        eventStream.writeLong(TTL);
        eventStream.writeByteArray(this.nameBytes);
        boolean isExternal = realm != null;
        eventStream.writeBoolean(isExternal);
        if (isExternal)
        {
            realm.writeExternal(eventStream);
        }


        // Only non-null keys are counted and written, so the count read back matches the entries;
        // keys [k1, null, k2] are written as a count of 2 followed by two name-and-depth pairs.
        if (myKeys != null){
            int keyCount = 0;
            for (nChannelPublishKey eachKey : myKeys)
            {
                if (eachKey != null) keyCount++;
            }
            eventStream.writeInt(keyCount);
            for (nChannelPublishKey eachKey : myKeys)
            {
                if (eachKey == null) continue;
                eventStream.writeString(eachKey.getName());
                eventStream.writeInt((eachKey.getDepth()));
            }
        }
        else{
            eventStream.writeInt(0);
        }      
        
        // pack runs before the flags are built so bit 0x04 is set exactly when a metadata block is
        // appended after the dead-event id.
        byte[] pack=pack();    
        byte flags=0;
        if (isClusterWide)flags|=0x01;
        if (useJMSEngine)flags|=0x0002;
        if (eventUpdateEngine)flags|=0x08;  
        if (pack!=null)flags|=0x04;
        if (!isDurable)flags|=0x10;
        if (isAutoDelete)flags|=0x20;
        eventStream.writeByte(flags);
        eventStream.writeLong(myDeadEventStoreId);
        if (pack!=null)eventStream.writeByteArray(pack);    
    }
    public int getSize()
    {
        // Sum of fixed widths: three ints, two longs, two single bytes, and a four-byte length
        // prefix plus the name bytes. A five-byte name gives 12 + 16 + 2 + 9 = 39. Realm, keys,
        // dead-event id and metadata are not counted.
        int n=4;
        n+=4;
        n+=4;
        n+=8;
        n+=8;
        n++;
        n+=4+nameBytes.length;
        n++;
        return n;
    }

    public String toString()
    {   
        if (name==null) return "";
        String info="Channel Name = " + name + "\n";
        info+=" realm = " + realm+"\n";
        info+=" ttl = "+ TTL + "\n";
        info+=" max events " + MAXEVENTS + "\n";
        info+=" type = ";
        
        if (type==1) info+= "NORMAL\n";
        else if (type==2) info+= "PERSISTENT\n";
        else if (type==3) info+= "MIXED\n";
        else info+= "UNKNOWN\n";
        
        // getMetaData creates an empty dictionary if none exists, so this check has a side effect;
        // pack still returns null for an empty one.
        if (getMetaData() != null && getMetaData().getInt(sMultiFileEventsPerSpindle) > 0){
            info += "Spindle Size : " + getMetaData().getInt(sMultiFileEventsPerSpindle)+"\n";
        }
        
        if(getChannelMode()==com.zalvavio.nirvana.client.nChannelAttributes.QUEUE_MODE)info+= "is a Queue \n";
        else info+= "is a Channel \n";
        if (isExternal()) info+= "Is External";
        else info+= "Is Not External";
        info += "Unique Id = "+this.getUniqueId();
        return info;
    }

  
    public boolean isMatch(Object o)
    {
        return compare(o) == 0;
    }

    public boolean equals(Object obj)
    {
        return isMatch(obj);
    }

    public int hashCode()
    {
        // Truncating the id to int keeps hashCode consistent with equals, because equal ids always
        // give equal hashes.
        return (int)uniqueId;
    }
    
    public boolean lessThan(Object obj)
    {
        return compare(obj) < 0;
    }
    
    public boolean isAutoMaintain(){
        boolean isauto = false;
        // Automatic maintenance applies only to persistent or mixed channels, and only when a
        // metadata dictionary already exists with PerformMaint true.
        if ((type ==3 || type ==2) && myMetaDictionary != null){
            isauto = myMetaDictionary.getBoolean(sPerformMaint);
        }
        return isauto;
    }
    
    /**
     * compare method to sort list
     * 
     * @param obj
     * @return long
     */
    private long compare(Object obj)
    {
        // Returns the id difference. For example, id 10 compared with Long 7 gives 3, so lessThan
        // is false and isMatch is false. Any other object type returns 1, which makes equals
        // false.
        if(obj instanceof Long) {
			Long id = (Long) obj;
			return uniqueId - id;
		}
        if(obj instanceof nChannelAttributes) {
			nChannelAttributes e = (nChannelAttributes) obj;
			return uniqueId - e.uniqueId;
		}
        return 1;
    }
    public boolean equals(long obj)
    {
        long id=uniqueId;
        return (id==obj);
    }

    public boolean lessThan(long obj)
    {
        return uniqueId< obj;
    }
    
    public void regenerateUniqueId(){
        
        // Ids, engine flags, metadata and cluster flag are cleared on a copy, so the generated id
        // depends only on the remaining attributes while this instance keeps its own values.
        nChannelAttributes nca = new nChannelAttributes(this);
        
        nca.setUniqueId(-1);
        nca.setUseJMSEngine(false);
        nca.setEventUpdateEngine(false);
        nca.setMetaData(null);
        nca.setClusterWide(false);
        this.setUniqueId(fGenerateUniqueId.generate(nca));
        
    }

    protected byte[] pack()
    {
        // Only a non-empty dictionary is packed. An IOException is logged at trace level and null
        // is returned, so writeExternal then omits the block and leaves bit 0x04 clear.
        if(myMetaDictionary!=null && myMetaDictionary.getSize()>0)
        {
            ByteArrayOutputStream bais=new ByteArrayOutputStream();
            try
            {   
                fEventOutputStream eou=new fEventOutputStream(bais,null,true);
                myMetaDictionary.writeExternal(eou);
                eou.flush();
                return bais.toByteArray();
            }
            catch (IOException e)
            {
                nConstants.logger.trace("nChannelAttributes for "+ getName()+ " failed to pack",e);
            } 
        }
        return null;
    }
    
    private void unpack(byte[] pck)
    {
      // Replaces any existing dictionary before reading. On a read failure the error is logged at
      // trace level, and the new dictionary keeps whatever entries were read before the failure.
      myMetaDictionary=new fEventDictionary();
      ByteArrayInputStream bais=new ByteArrayInputStream(pck);
        try
        {
            fEventInputStream eis = fStreamFactory.createInputStream(bais , 100000000, true);
            myMetaDictionary.readExternal( eis );
            eis.close();
        }
        catch (Exception e)
        {
            nConstants.logger.trace("nChannelAttributes for "+ getName()+ " failed to unpack",e);
        }
    }
}
