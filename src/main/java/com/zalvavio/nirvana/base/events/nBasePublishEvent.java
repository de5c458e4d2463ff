/*
 * Holds a published event's payload and delivery settings, and serialises them. The payload is the
 * data bytes, a tag, an optional dictionary and an optional header. The settings are the
 * persistent, transient, end-of-channel and timeouts flags, a TTL and a channel attributes id.
 * performWrite packs the booleans into one flag byte, then writes the channel id, TTL, optional
 * dictionary, tag, data, an empty array and the optional header. performRead reads that same order
 * back. When nRuntime enforces it, setReadOnly locks the event with its dictionary and header, and
 * getClone returns a writable copy with its own dictionary and header.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fObjectIds;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.filters.fFilterable;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nHeader;
import com.zalvavio.nirvana.base.nRuntime;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

public abstract class nBasePublishEvent extends nEvent implements fFilterable
{
    /**
     * Bit value inside myType; on the wire the same setting travels as flag bit 0x40 (64), and
     * performRead maps it back to this value.
     */
    public static final byte sIsTimeOuts = 2;
    
    /**
     * Fixed heap cost that performRead adds once for the tag and once more for the data when they
     * are different arrays.
     */
    private static final int BYTE_ARRAY_SIZE_ESTIMATE = 16;
    protected boolean isReadOnly = false;
    private byte[] myResourceAlias;
    private Object myUserObject;
    protected nHeader myHeader;
    protected byte myType;
    
    protected int myEventSize = 0;

    private long myChannelAttribId;

    byte[] myTag;

    private byte[] myData;

    private String myStringTag;

    /**
     * Starts at -1 and only grows: reading an event with no dictionary and distinct tag and data
     * arrays gives -1 + 16 + 16 = 31.
     */
    protected long heapUsageEstimate = -1;
    private long myTTL;

    protected boolean isTransient;
    boolean isPersist;
    private boolean isEndOfChannel;
    private nDataConverter myDictionaryConverter;

    /**
     * Defaults are persistent, not transient, end of channel and TTL 0; the event size is not
     * computed here, so the (id, data, tag) constructor calls setInitialEventSize afterwards.
     */
    nBasePublishEvent(int id)
    {
        super(id);
        myTTL = 0;
        isPersist = true;
        isTransient = false;
        isEndOfChannel = true;
        myUserObject = null;
    }
    
    @Override
    public boolean isProducerEvent(){
    	return true;
    }

    /**
     * Stores the given array and dictionary references as they are, then sums their sizes into
     * myEventSize.
     */
    nBasePublishEvent(int id, long myChannelAttribId, byte[] myTag, byte[] myData, byte myType, fEventDictionary myDictionary, long myTTL, boolean myPersist)
    {
        super(id);
        this.myChannelAttribId = myChannelAttribId;
        this.myData = myData;
        this.myTag = myTag;
        this.myDictionary = myDictionary;
        this.myType = myType;
        this.myTTL = myTTL;
        this.isPersist = myPersist;
        myUserObject = null;
        
        setInitialEventSize();
    }

    public nBasePublishEvent(int id, byte[] data, byte[] tag)
    {
        this(id);
        myData = data;
        myTag = tag;
        setInitialEventSize();
    }

    /**
     * Null parts count as zero; for example 100 data bytes, an 8-byte tag and no dictionary give
     * 108. setDictionary does not recompute this value.
     */
    private void setInitialEventSize()
    {
        int size = 0;
        size += (myData==null) ? 0 : myData.length;
        size += (myTag==null) ? 0 : myTag.length;
        size += (myDictionary==null) ? 0 : myDictionary.calculateSize();
        myEventSize = size;
    }

	public void setReadOnly(boolean readOnly)
	{
	  // When enforcement is off, the call changes nothing, not even isReadOnly.
	  if (nRuntime.sEnforceReadOnly)
	  {
	    isReadOnly = readOnly;
	    if (myDictionary != null)
	    {
	      myDictionary.setReadOnly(readOnly);
	    }
	    if (myHeader != null)
	    {
	      myHeader.setReadOnly(readOnly);
	    }
    }
}

    public boolean isEndOfChannel()
    {
        return isEndOfChannel;
    }

    public void setEndOfChannel(boolean b)
    {
        isEndOfChannel = b;
    }

    public void setDictionaryConverter(nDataConverter converter)
    {
        myDictionaryConverter = converter;
    }

    public nDataConverter getDictionaryConverter()
    {
        return myDictionaryConverter;
    }

    /**
     * Used for filtering: if a converter is set, filters see its view of the dictionary, while
     * getDictionary always returns the raw one.
     */
    public fEventDictionary getFilterableDictionary()
    {
        if (myDictionaryConverter != null)
        {
            return myDictionaryConverter.getDictionary(myDictionary);
        }
        else
        {
            return myDictionary;
        }
    }
    
    @Override
    public fEventDictionary getDictionary()
    {
        return myDictionary;
    }
    
    public void setDictionary(fEventDictionary dictionary)
    {
        myDictionary = dictionary;
    }

    public fEventDictionary getHeaderDictionary()
    {
        if (myHeader != null)
        {
            return myHeader.getDictionary();
        }
        return null;
    }
    
    public Object getUserObject(){
        return myUserObject;
    }
    
    public void setUserObject(Object object){
        // While read-only, the change is logged and throws an Error only if
        // fRuntime.sThrowErrorOnReadOnly is set; otherwise the assignment below still happens.
        // setTTL, setPersistant and setHeader follow the same rule.
        if (this.isReadOnly)
        {
          nConstants.logger.log("Error: Read Only flag set");
          if (fRuntime.sThrowErrorOnReadOnly)
            throw new Error("Read Only flag set");
        }
        myUserObject=object;
    }

    public long getChannelAttributesId()
    {
        return myChannelAttribId;
    }

    public byte[] getTag()
    {
        return myTag;
    }

    @Override
    public byte[] getData()
    {
        return myData;
    }

    public boolean isTimeOuts()
    {
        // For example, myType 2 or 3 gives true and 1 gives false.
        return ((myType & sIsTimeOuts) != 0);
    }

    public long getTTL()
    {
        return myTTL;
    }

    @Override
    public void setTTL(long ttl)
    {
      if (this.isReadOnly)
      {
        nConstants.logger.log("Error: Read Only flag set");
        if (fRuntime.sThrowErrorOnReadOnly)
            throw new Error("Read Only flag set");
      }
        myTTL = ttl;
    }

    public boolean isPersistant()
    {
        return isPersist;
    }

    public void setPersistant(boolean persist)
    {
      if (this.isReadOnly)
      {
        nConstants.logger.log("Error: Read Only flag set");
        if (fRuntime.sThrowErrorOnReadOnly)
            throw new Error("Read Only flag set");
      }
        isPersist = persist;
    }

    public boolean isTransient()
    {
        return isTransient;
    }

    public void setTransient(boolean isTransient)
    {
        this.isTransient = isTransient;
    }

    public void setChannelAttributesId(long myChannelAttribId)
    {
        this.myChannelAttribId = myChannelAttribId;
    }

    public void setResourceAlias(byte[] resourceAlias)
    {
        myResourceAlias = resourceAlias;
    }

    public byte[] getResourceAlias()
    {
        return myResourceAlias;
    }

    /**
     * Decodes the tag once and caches the string; a null tag yields null, and an encoding failure
     * is logged and leaves the cache empty, so the next call tries again.
     */
    public String getIndentifier()
    {
        if (myStringTag == null && myTag != null)
        {
            try
            {
                myStringTag = new String(myTag, fObjectIds.sc_StringEncoding);
            }
            catch (UnsupportedEncodingException e)
            {
                nConstants.logger.warn(e);
            }
        }
        return myStringTag;
    }

    public nHeader getHeader()
    {
        return myHeader;
    }

    public void setHeader(nHeader header)
    {
      if (this.isReadOnly)
      {
        nConstants.logger.log("Error: Read Only flag set");
        if (fRuntime.sThrowErrorOnReadOnly)
            throw new Error("Read Only flag set");
      }
        // Adds 144 only when a header first appears; replacing or clearing a header leaves the
        // estimate unchanged.
        if (myHeader == null && header != null)
            heapUsageEstimate += 144L;
        myHeader = header;
    }

    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Nirvana Publish Event \n");
        if (myData != null)
        {
            buffer.append("  Buffer size : ").append(myData.length).append("\n");
        }
        else
        {
            buffer.append("  Buffer is null\n");
        }

        if (myTag != null)
        {
            buffer.append("  TAG = ").append(fStringByteConverter.convert(myTag)).append("\n");
        }

        buffer.append("  TTL = ").append(myTTL).append("\n");

        if (myDictionary != null)
        {
            Enumeration keys = myDictionary.getKeysAsStrings();
            Object key;
            Object data;
            while (keys.hasMoreElements())
            {
                key = keys.nextElement();
                data = myDictionary.get(key.toString());
                buffer.append("    ").append(key.toString()).append(" = ").append(data.toString()).append("\n");
            }
        }
        if (myHeader != null)
        {
            buffer.append(myHeader.toString());
        }
        else
        {
            buffer.append("No Header");
        }
        return buffer.toString();
    }

    @Override
    public fBaseEvent getClone()
    {
        try
        {
            // The copy is made writable, and its dictionary, header and converter are replaced by
            // fresh copies; the tag and data arrays are not copied here.
            nBasePublishEvent e = (nBasePublishEvent) clone();
            e.isReadOnly = false;
            if(myDictionary != null)
            {
                fEventDictionary dict = new fEventDictionary();
                dict.copy(myDictionary, true);
                e.myDictionary = dict;
            }
            if (myHeader != null)
            {
                e.myHeader = myHeader.getClone();
                if (myDictionary != null)
                {
                    // Points the copied dictionary's missing-key handler at the copied header
                    // rather than the original's.
                    e.myDictionary.setMissingKeyHandler(e.myHeader);
                }
            }
            if (myDictionaryConverter != null)
            {
                e.myDictionaryConverter = myDictionaryConverter.getClone(e);
            }
            e.myUserObject = myUserObject;
            return e;
        }
        catch (Exception ex)
        {
            // Any failure while cloning is logged and the method returns null.
            nConstants.logger.warn(ex);
        }
        return null;
    }

    public int getPriority()
    {
        if (myHeader != null)
        {
            return (int) myHeader.getPriority();
        }
        // Events without a header report priority 4.
        return 4;
    }

    public void setPriority(int priority)
    {
    	// Creates the header on demand; unlike setHeader, this path skips the read-only check and
    	// the 144-byte heap estimate.
    	if(myHeader==null)
    		myHeader = new nHeader();
        // The cast keeps only the low byte: 300 becomes 44.
        myHeader.setPriority((byte)priority);
    }

    public int getSize()
    {
        return myEventSize;
    }
    
    protected void setEventSize(int size){
        myEventSize=size;
    }

    @Override
    protected void performRead(fEventInputStream in) throws IOException
    {
        // Flag bits are 0x01 persist, 0x02 transient, 0x04 end of channel, 0x08 header present,
        // 0x10 dictionary present and 0x40 timeouts; the 0x80 bit written by performWrite is
        // ignored here.
        byte flag = in.readByte();
        isPersist = ((flag & 0x01) != 0);
        isTransient = ((flag & 0x02) != 0);
        isEndOfChannel = ((flag & 0x04) != 0);
        // Rebuilt from the timeouts bit alone, so any other myType bits do not survive a round
        // trip.
        myType = 0;
        if ((flag & 0x040) != 0)
            myType += sIsTimeOuts;
        myChannelAttribId = in.readLong();
        myTTL = in.readLong();
        if ((flag & 0x10) != 0)
        {
            // Read before the tag because performWrite puts the dictionary first; the two orders
            // must match.
            myDictionary = new fEventDictionary();
            myDictionary.readExternal(in);
            heapUsageEstimate += myDictionary.estimateHeapUsage();
        }
        myTag = in.readByteArray();
        heapUsageEstimate += BYTE_ARRAY_SIZE_ESTIMATE; // count heap for tag as well as data
        myData = in.readByteArray();
        if (myData != myTag) // if data & tag the same array, don't count it twice
            heapUsageEstimate += BYTE_ARRAY_SIZE_ESTIMATE;
        in.readByteArray(); // unused field, read and ignored
        if ((flag & 0x08) != 0)
        {
            myHeader = new nHeader();
            myHeader.readExternal(in);
            if (myDictionary != null)
            {
                // The header is read after the dictionary, so the handler can only be attached at
                // this point.
                myDictionary.setMissingKeyHandler(myHeader);
            }
        }
        // An empty tag sent alongside a dictionary becomes null, so getIndentifier then returns
        // null.
        if (myTag != null && myTag.length == 0 && myDictionary != null)
            myTag = null;
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        // For example, persistent plus end of channel plus dictionary gives 1 + 4 + 16 + 128 =
        // 149, which wraps to -107 as a byte; the reader tests single bits, so the sign is
        // harmless.
        byte flag = 0;
        if(isPersist==true)
            flag++;
        if(isTransient==true)
            flag+=2;
        if(isEndOfChannel==true)
            flag+=4;
        if(myHeader!=null)
            flag+=8;
        if(myDictionary!=null)
            flag+=16;
        if((myType & sIsTimeOuts) != 0)
            flag+=64;
        flag+=128;
        out.writeByte(flag);
        out.writeLong(myChannelAttribId);
        out.writeLong(myTTL);
        if(myDictionary!=null) 
        {
            myDictionary.writeExternal(out);
        }
        out.writeByteArray(myTag);
        out.writeByteArray(myData);
        out.writeByteArray(null); // unused field, always written as null
        if (myHeader!=null)
        {
            myHeader.writeExternal(out);
        }
    }
}
