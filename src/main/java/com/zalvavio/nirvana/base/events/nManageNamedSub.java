/*
 * Carries a request about a named subscription on a channel: a command code, the subscription name
 * and id, a start event id, option flags, an optional selector and an optional list of
 * nBaseNamedObject entries. Reading and writing first let the base class handle the channel
 * attributes, then hand the rest of the body to one of five nested protocol classes, chosen by the
 * ordinal of the stream factory's release identifier. The protocols share one field order but
 * differ in where shared and serial sit in the options byte, whether a selector may follow that
 * byte, and whether a placeholder long and the persistence flag are sent. Fields are read purely
 * by position, so the reader's release must pick a protocol with the same layout as the writer's.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class nManageNamedSub extends nCachedChannelAttributes
{
	/**
	 * Bit masks for the single options byte written after the start event id. Older protocols put
	 * serial at 0x02 and shared at 0x04; newer ones use 0x40 and 0x08, with 0x10 marking that a
	 * selector string follows the byte.
	 */
	private static final byte sIsClusterWide = 0x01;
	private static final byte sIsPriorityEnabled = 0x02;
	private static final byte sIsQueued = 0x04;
	private static final byte sIsShared = 0x08;
	private static final byte sHasSelector = 0x10;
	private static final byte sIsSerial = 0x40;
	

    protected String myName;
    protected byte myCommand;
    protected long myUniqueId;
    /**
     * The shorter constructors set this to -1.
     */
    protected long myStartEID;
    protected boolean isPersistent;
    protected boolean isClusterWide;
    protected boolean isShared = false;
    protected boolean isSerial = false;
    /**
     * Null means no selector is written and, in the protocols that support selectors, the 0x10 bit
     * stays clear.
     */
    protected String mySelector;
    protected boolean isPriorityEnabled = false;
    protected boolean isQueued = false;
    
    /**
     * Command codes held in myCommand and sent as a single byte; the rebuild constructor sets
     * sRebuild itself.
     */
    public static final int sAdd = 0;
    public static final int sDel = 1;
    public static final int sGet = 2;
    public static final int sUnbind = 3;
    public static final int sAddOrFail = 4;
    public static final int sRebuild = 5;
    public static final int sClear = 6;
    public static final int sDelNoCallback = 7;
    
    /**
     * A null list is sent as an absent list, which stays distinct from an empty one on the wire.
     */
    protected nBaseNamedObject[] myList = null;
    
    /**
     * Leaves every field at its default until performRead fills it from a stream.
     */
    public nManageNamedSub()
    {
        super(nEventFactory.MGR_NAMEDSUB);
    }
    
    public nManageNamedSub(nChannelAttributes chan, byte command, String name)
    {
        // Persistence, cluster-wide, shared and serial are all off and the start event id is -1.
        this(chan, command, name, false, false, -1, false, false);
    }
    
    public nManageNamedSub(nChannelAttributes chan, byte command, String name, boolean persist)
    {
        this(chan, command, name, persist, false, -1,false, false);
    }
    
    public nManageNamedSub(nChannelAttributes chan, byte command, String name, boolean persist, boolean clusterwide, long eid,boolean shared, boolean serial)
    {
        // The channel attribute id comes from chan, so chan must not be null; the priority and
        // queued flags keep their false defaults.
        super(nEventFactory.MGR_NAMEDSUB, chan.getUniqueId());
        myName = name;
        myCommand = command;
        isClusterWide = clusterwide;
        isPersistent = persist;
        myStartEID = eid;
        isShared = shared;
        isSerial = serial;
    }
    
    public nManageNamedSub(nManageNamedSub clone)
    {
        // Copies identity, command, flags and selector from another event; the list is not copied,
        // so myList starts out null here.
        super(nEventFactory.MGR_NAMEDSUB, clone.myChannelAttributeId);
        myName = clone.myName;
        myCommand = clone.myCommand;
        myUniqueId = clone.myUniqueId;
        myStartEID = clone.myStartEID;
        isPersistent = clone.isPersistent;
        isClusterWide = clone.isClusterWide;
        isShared = clone.isShared;
        mySelector = clone.mySelector;
        isSerial = clone.isSerial;
    }

    /**
     * Also sets the priority and queued flags, though none of the protocols in this file writes
     * either of them.
     */
    public nManageNamedSub(nChannelAttributes chan, byte command, String name, boolean persist, boolean clusterwide,
			long eid, boolean priorityEnabled, boolean queued,boolean shared, boolean serial)
    {
    	super(nEventFactory.MGR_NAMEDSUB, chan.getUniqueId());
    	myName = name;
        myCommand = command;
        isClusterWide = clusterwide;
        isPersistent = persist;
        myStartEID = eid;
        isPriorityEnabled = priorityEnabled;
        isShared = shared;
        isQueued = queued;
        isSerial = serial;
	}

	/**
	 * Builds a rebuild request: the first argument becomes the channel attribute id, the command
	 * is fixed to sRebuild and the name is set to an empty string.
	 */
	public nManageNamedSub(long callbackId, long uniqueId, String selector)
    {
        super(nEventFactory.MGR_NAMEDSUB, callbackId);
        mySelector = selector;
        myUniqueId = uniqueId;
        myCommand = sRebuild;
        myName = "";
    }

    /**
     * Keyed by a raw channel id instead of an nChannelAttributes, with serial left false.
     */
    public nManageNamedSub(long channelId, byte command, String name, boolean persist, boolean clusterwide,
            long eid, boolean shared)
    {
        super(nEventFactory.MGR_NAMEDSUB, channelId);
        myName = name;
        myCommand = command;
        isClusterWide = clusterwide;
        isPersistent = persist;
        myStartEID = eid;
        isShared = shared;
    }

    /**
	 * @return selector
	 */
	public String getSelector()
	{
		return mySelector;
	}
    
	/**
	 * @param sub selector
	 */
	public void setSelector(String sub)
	{
		mySelector = sub;
	}
    
    public String getName()
    {
        return myName;
    }
    
    public byte getCommand()
    {
        return myCommand;
    }
    
    public long getNameId()
    {
        return myUniqueId;
    }
    
    @Override
    public boolean isPersistant()
    {
        return isPersistent;
    }
    
    public boolean isShared()
    {
    	return isShared;
    }
    
    public boolean isQueued() {
    	return false;
    }

	public boolean isPriorityEnabled() {
		return false;
	}
    
    public boolean isSerial() {
    	return isSerial;
    }

    public void setNameId(long id)
    {
        myUniqueId = id;
    }
    
    public void setList(nBaseNamedObject[] list)
    {
        myList = list;
    }
    
    /**
     * Returns the first list entry; it throws NullPointerException when no list is set and
     * ArrayIndexOutOfBoundsException when the list is empty.
     */
    public nBaseNamedObject getObject()
    {
        return myList[0];
    }
    
    public long getEID()
    {
        return myStartEID;
    }
    
    public void setClusterWide(boolean wide)
    {
        isClusterWide = wide;
    }
    
    public nBaseNamedObject[] getList()
    {
        return myList;
    }
    
    public void setChannelAttributesId(long id)
    {
        myChannelAttributeId = id;
    }
    
    public String getEventName()
    {
        return "Named Sub Mgr";
    }

    /**
     * Reads a count, then that many nBaseNamedObject entries through their own readExternal. A
     * negative count is rejected and zero yields an empty array. The list grows one entry at a
     * time instead of being sized from the count, so a large count allocates nothing until entries
     * actually arrive.
     */
    private static nBaseNamedObject[] readList(fEventInputStream eis) throws IOException
    {
        int len = eis.readInt();
        if (len < 0)
        {
            throw new IOException("Invalid named object count " + len);
        }
        List<nBaseNamedObject> list = new ArrayList<nBaseNamedObject>();
        for (int i = 0; i < len; i++)
        {
            nBaseNamedObject sub = new nBaseNamedObject();
            sub.readExternal(eis);
            list.add(sub);
        }
        return list.toArray(new nBaseNamedObject[list.size()]);
    }

	@Override
    protected void performRead(fEventInputStream eis) throws IOException
    {
        // The base fields come first on the stream, so this order must match performWrite.
        super.performRead(eis);
        // Looks up the protocol table by the ordinal of the stream's release;
        // EventShim.loadProtocol builds that table from the five protocols below, each of which
        // declares the releases it covers.
        serialization[eis.getFactory().getReleaseIdentifier().ordinal()].performRead(eis, this);
    }
    
    private static final nEventSerialization<nManageNamedSub>[] serialization =
            EventShim.<nManageNamedSub>loadProtocol(Arrays.asList(new Version9Protocol<nManageNamedSub>(), new Version11Protocol<nManageNamedSub>(),
                                      new Version12Protocol<nManageNamedSub>(), new Version17Protocol<nManageNamedSub>(),
                                      new Version20Protocol<nManageNamedSub>()));

	@Override
	protected void performWrite(fEventOutputStream eos) throws IOException {
		super.performWrite(eos);
        serialization[eos.getFactory().getReleaseIdentifier().ordinal()].performWrite(eos, this);
	}
	
	/**
	 * Layout up to R9_10_0_0: command, name, a -1 placeholder long, unique id, persistence flag,
	 * optional list, start event id and the options byte, with no selector.
	 */
	private static class Version9Protocol<T extends nManageNamedSub> implements nEventSerialization<T>
	{
	    
	    
		@Override
		public ReleaseIdentifiers getHighestSupportedRelease()
		{
			return ReleaseIdentifiers.R9_10_0_0;
		}
		
		@Override
		public void performWrite(fEventOutputStream eos, T evt) throws IOException
		{
			eos.writeByte(evt.myCommand);
	        eos.writeString(evt.myName);
	        // Every reader here discards this placeholder; it keeps the unique id in the slot
	        // after it.
	        eos.writeLong(-1);
	        eos.writeLong(evt.myUniqueId);
	        eos.writeBoolean(evt.isPersistent);
	        // A presence flag comes before the count so that null and an empty array stay distinct
	        // on the wire.
	        if (evt.myList != null)
	        {
	            eos.writeBoolean(true);
	            eos.writeInt(evt.myList.length);
	            for (nBaseNamedObject i : evt.myList)
	            {
	                i.writeExternal(eos);
	            }
	        }
	        else
	        {
	            eos.writeBoolean(false);
	        }
	        eos.writeLong(evt.myStartEID);
	        // Each flag is a distinct bit added at most once, so += acts as a bitwise OR; for
	        // example cluster-wide, serial and shared give 0x01 + 0x02 + 0x04 = 0x07.
	        byte options = 0;
	        if (evt.isClusterWide)
	        {
	            options = sIsClusterWide;
	        }

	        // older releases carry serial and shared in bits 0x02 and 0x04
	        if(evt.isSerial)
	        {
		        options += sIsPriorityEnabled;
	        }

	        if(evt.isShared) {
		        options += sIsQueued;
	        }
	        eos.writeByte(options);	
		}

		@Override
		public void performRead(fEventInputStream eis, T evt) throws IOException
		{
            evt.myCommand = eis.readByte();
            evt.myName = eis.readString();
            eis.readLong(); // skipped, always written as -1
            evt.myUniqueId = eis.readLong();
            evt.isPersistent = eis.readBoolean();
            // When the flag is false, myList keeps whatever value the event already had.
            if (eis.readBoolean())
            {
                evt.myList = readList(eis);
            }
            evt.myStartEID = eis.readLong();

            byte options = eis.readByte();
            evt.isClusterWide = (options & sIsClusterWide) != 0;
            evt.isSerial = (options & sIsPriorityEnabled) != 0;
            // Shared is also accepted at 0x08, so a byte using the newer shared position still
            // reads as shared; the newer 0x40 serial position is not checked here.
            evt.isShared = (options & (sIsQueued | sIsShared)) != 0;
		}
	}
	
	
	/**
	 * Same layout and bit positions as Version9Protocol, limited to release R9_12_0_0 alone.
	 */
	private static class Version11Protocol<T extends nManageNamedSub> implements nEventSerialization<T>
	{

		@Override
		public ReleaseIdentifiers getLowestSupportedRelease()
		{
			return ReleaseIdentifiers.R9_12_0_0;
		}
		
		@Override
		public ReleaseIdentifiers getHighestSupportedRelease()
		{
			return ReleaseIdentifiers.R9_12_0_0;
		}
		@Override
		public void performWrite(fEventOutputStream eos, T evt) throws IOException
		{
			eos.writeByte(evt.myCommand);
	        eos.writeString(evt.myName);
	        eos.writeLong(-1);
	        eos.writeLong(evt.myUniqueId);
	        eos.writeBoolean(evt.isPersistent);
	        if (evt.myList != null)
	        {
	            eos.writeBoolean(true);
	            eos.writeInt(evt.myList.length);
	            for (nBaseNamedObject i : evt.myList)
	            {
	                i.writeExternal(eos);
	            }
	        }
	        else
	        {
	            eos.writeBoolean(false);
	        }
	        eos.writeLong(evt.myStartEID);
	        byte options = 0;
	        if (evt.isClusterWide)
	        {
	            options = sIsClusterWide;
	        }

		    if(evt.isSerial) {
		        options += sIsPriorityEnabled;
		    }

		    if(evt.isShared) {
		        options += sIsQueued;
		    }
		    eos.writeByte(options);	
		}

		@Override
		public void performRead(fEventInputStream eis, T evt) throws IOException
		{
            evt.myCommand = eis.readByte();
            evt.myName = eis.readString();
            eis.readLong(); // skipped, always written as -1
            evt.myUniqueId = eis.readLong();
            evt.isPersistent = eis.readBoolean();
            if (eis.readBoolean())
            {
                evt.myList = readList(eis);
            }
            evt.myStartEID = eis.readLong();

            byte options = eis.readByte();
            evt.isClusterWide = (options & sIsClusterWide) != 0;
            evt.isSerial = (options & sIsPriorityEnabled) != 0;
            evt.isShared = (options & (sIsQueued | sIsShared)) != 0;
		}
	}
	
	/**
	 * For R10_0_0_0 to R10_4_0_0: writes serial and shared at the newer 0x40 and 0x08 positions
	 * and, when a selector is set, raises 0x10 and appends the selector after the options byte.
	 */
	private static class Version12Protocol<T extends nManageNamedSub> implements nEventSerialization<T>
	{

		@Override
		public ReleaseIdentifiers getLowestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_0_0_0;
		}
		
		@Override
		public ReleaseIdentifiers getHighestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_4_0_0;
		}
		
		
		@Override
		public void performWrite(fEventOutputStream eos, T evt) throws IOException
		{
			eos.writeByte(evt.myCommand);
	        eos.writeString(evt.myName);
	        eos.writeLong(-1);
	        eos.writeLong(evt.myUniqueId);
	        eos.writeBoolean(evt.isPersistent);
	        if (evt.myList != null)
	        {
	            eos.writeBoolean(true);
	            eos.writeInt(evt.myList.length);
	            for (nBaseNamedObject i : evt.myList)
	            {
	                i.writeExternal(eos);
	            }
	        }
	        else
	        {
	            eos.writeBoolean(false);
	        }
	        eos.writeLong(evt.myStartEID);
	        byte options = 0;
	        if (evt.isClusterWide)
	        {
	            options = sIsClusterWide;
	        }
	
		    if(evt.isSerial) {
		        options += sIsSerial;
		    }
	
		    if(evt.isShared) {
		        options += sIsShared;
		    }
	        
	        // For example, shared plus a selector and nothing else gives 0x08 + 0x10 = 0x18, and
	        // the selector string follows the byte.
	        if ( evt.mySelector != null){
				options += sHasSelector;
			}
			
			eos.writeByte(options);
			// Must test the same condition as the bit above, since the reader reads the string
			// only when 0x10 is set.
			if (evt.mySelector != null){
				eos.writeString(evt.mySelector);
			}
		}

		@Override
		public void performRead(fEventInputStream eis, T evt) throws IOException
		{
			evt.myCommand = eis.readByte();
            evt.myName = eis.readString();
            eis.readLong(); // skipped, always written as -1
            evt.myUniqueId = eis.readLong();
            evt.isPersistent = eis.readBoolean();
            if (eis.readBoolean())
            {
                evt.myList = readList(eis);
            }
            evt.myStartEID = eis.readLong();

            byte options = eis.readByte();
            evt.isClusterWide = (options & sIsClusterWide) != 0;
            // accepts both the old and the new bit positions
            evt.isSerial = (options & (sIsSerial | sIsPriorityEnabled))!= 0;
            evt.isShared = (options & (sIsShared | sIsQueued))!= 0;
            // Without the 0x10 bit, mySelector keeps its prior value.
            if ((options & sHasSelector) != 0)
            {
            	evt.mySelector = eis.readString();
            }
		}
	}
	
	/**
	 * For R10_5_0_0 to R10_11_0_0: writes the same bytes as Version12Protocol, but reading honours
	 * only the newer bit positions, so a byte carrying serial at 0x02 or shared at 0x04 reads as
	 * neither.
	 */
	private static class Version17Protocol<T extends nManageNamedSub> implements nEventSerialization<T>
	{

		@Override
		public ReleaseIdentifiers getLowestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_5_0_0;
		}

		@Override
		public ReleaseIdentifiers getHighestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_11_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream eos, T evt) throws IOException
		{
			eos.writeByte(evt.myCommand);
	        eos.writeString(evt.myName);
	        eos.writeLong(-1);
	        eos.writeLong(evt.myUniqueId);
	        eos.writeBoolean(evt.isPersistent);
	        if (evt.myList != null)
	        {
	            eos.writeBoolean(true);
	            eos.writeInt(evt.myList.length);
	            for (nBaseNamedObject i : evt.myList)
	            {
	                i.writeExternal(eos);
	            }
	        }
	        else
	        {
	            eos.writeBoolean(false);
	        }
        	eos.writeLong(evt.myStartEID);

	        byte options = 0;
	        if (evt.isClusterWide)
	        {
	            options = sIsClusterWide;
	        }

		    if(evt.isSerial) {
		        options += sIsSerial;
		    }

		    if(evt.isShared) {
		        options += sIsShared;
		    }
	        
	        if ( evt.mySelector != null){
				options += sHasSelector;
			}
			
			eos.writeByte(options);
			if (evt.mySelector != null){
				eos.writeString(evt.mySelector);
			}
		}

		@Override
		public void performRead(fEventInputStream eis, T evt) throws IOException
		{
			evt.myCommand = eis.readByte();
            evt.myName = eis.readString();
            eis.readLong(); // skipped, always written as -1
            evt.myUniqueId = eis.readLong();
            evt.isPersistent = eis.readBoolean();
            if (eis.readBoolean())
            {
                evt.myList = readList(eis);
            }
            evt.myStartEID = eis.readLong();

            byte options = eis.readByte();
            evt.isClusterWide = (options & sIsClusterWide) != 0;
            evt.isSerial = (options & sIsSerial) != 0;
            evt.isShared = (options & sIsShared) != 0;
            if ((options & sHasSelector) != 0)
            {
            	evt.mySelector = eis.readString();
            }
		}
	}
	
	/**
	 * From R10_15_0_0: drops the placeholder long and the persistence flag, so the unique id
	 * follows the name directly; isPersistent is not transmitted and a read leaves it unchanged.
	 */
	private static class Version20Protocol<T extends nManageNamedSub> implements nEventSerialization<T>
	{

		@Override
		public ReleaseIdentifiers getLowestSupportedRelease()
		{
			return ReleaseIdentifiers.R10_15_0_0;
		}

		@Override
		public void performWrite(fEventOutputStream eos, T evt) throws IOException
		{
			eos.writeByte(evt.myCommand);
	        eos.writeString(evt.myName);
	        eos.writeLong(evt.myUniqueId);
	        // The list keeps the same presence-flag, count and entries form as the older
	        // protocols.
	        if (evt.myList != null)
	        {
	            eos.writeBoolean(true);
	            eos.writeInt(evt.myList.length);
	            for (nBaseNamedObject i : evt.myList)
	            {
	                i.writeExternal(eos);
	            }
	        }
	        else
	        {
	            eos.writeBoolean(false);
	        }
	        eos.writeLong(evt.myStartEID);
	        byte options = 0;
	        if (evt.isClusterWide)
	        {
	            options = sIsClusterWide;
	        }

		    if(evt.isSerial) {
		        options += sIsSerial;
		    }

		    if(evt.isShared) {
		        options += sIsShared;
		    }
	        
	        if ( evt.mySelector != null){
				options += sHasSelector;
			}
			
			eos.writeByte(options);
			if (evt.mySelector != null){
				eos.writeString(evt.mySelector);
			}
		}

		@Override
		public void performRead(fEventInputStream eis, T evt) throws IOException
		{
			evt.myCommand = eis.readByte();
            evt.myName = eis.readString();
            evt.myUniqueId = eis.readLong();
            if (eis.readBoolean())
            {
                evt.myList = readList(eis);
            }
            evt.myStartEID = eis.readLong();

            byte options = eis.readByte();
            evt.isClusterWide = (options & sIsClusterWide) != 0;
            evt.isSerial = (options & sIsSerial) != 0;
            evt.isShared = (options & sIsShared) != 0;
            if ((options & sHasSelector) != 0)
            {
            	evt.mySelector = eis.readString();
            }
		}
	}

}
