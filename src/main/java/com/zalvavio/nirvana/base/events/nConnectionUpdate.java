/*
 * Carries a notice about one client connection on a channel. The add form holds the connection's
 * subject, selector, protocol, name, five host and build strings and a multicast flag. The del and
 * close forms keep only the connection ID and the name. Reading and writing first hand the channel
 * part to the parent. They then pick a protocol object from a table indexed by the stream
 * factory's release identifier ordinal, and the chosen object moves the remaining fields in one
 * fixed sequence.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class nConnectionUpdate extends nCachedChannelAttributes
{
    /**
     * Indexed by ReleaseIdentifiers ordinal in performRead and performWrite, so the table returned
     * by loadProtocol needs an entry for every release a stream can report. The two protocols
     * declare their bounds as up to R10_11_0_0 and from R10_15_0_0.
     */
    private static final nEventSerialization<nConnectionUpdate>[] serialization = EventShim.loadProtocol(Arrays.asList(
            new nEventSerialization[]{new Version0Protocol(),
            new Version20Protocol()}));

	/**
	 * State codes written as a plain int: 0 from the add constructors, and 1 or 2 from the removal
	 * constructor.
	 */
	public static final int add = 0;
	public static final int del = 1;
	public static final int close = 2;
	private String  myLocalConnectionID;
	protected fSubject	mySubject;
	protected String	mySelector;
    protected String    protocolIdentifier;
	/**
	 * Starts as add, so an instance made by the no-argument constructor reports add until
	 * performRead overwrites it.
	 */
	protected int    myState = add;
	protected String    myName;
	protected boolean isMulticastEnabled = false;
	protected String[] myAttributes;


	/**
	 * Positions in myAttributes, written and read by position, so changing these indices changes
	 * which value a peer sees under each getter.
	 */
	private final static int sJavaVersion = 0;
	private final static int sOSVersion = 1;
	private final static int sOSName = 2;
	private final static int sBuildName = 3;
	private final static int sBuildDate = 4;

	public nConnectionUpdate() {
		super(nEventFactory.CHANNEL_CONNECTION_UPDATE);
	}

	/**
	 * Add update with an empty name, empty strings for all five attributes and multicast off.
	 */
	public nConnectionUpdate(nChannelAttributes aChannelName, fConnectionDetails.PROTOCOL_IDENTIFIER identifier, String aConnectionID, fSubject aSubject, String aSelector)
	{
		this(aChannelName, identifier, aConnectionID, aSubject, aSelector, "",
		        "", "", "", "", "", false);
	}

	/**
	 * Same as the full add constructor but with an empty name.
	 */
	public nConnectionUpdate(nChannelAttributes aChannelName, fConnectionDetails.PROTOCOL_IDENTIFIER identifier, String aConnectionID, fSubject aSubject, String aSelector,
			String aJavaVersion, String aOSVersion, String aOSName, String aBuildName,
			String aBuildDate, boolean multicastEnabled)
	{
		this(aChannelName, identifier, aConnectionID, aSubject, aSelector, "", aJavaVersion, aOSVersion, aOSName,
		        aBuildName, aBuildDate, multicastEnabled);
	}

	public nConnectionUpdate(nChannelAttributes aChannelName, fConnectionDetails.PROTOCOL_IDENTIFIER identifier, String aConnectionID, fSubject aSubject, String aSelector,
			String aName, String aJavaVersion, String aOSVersion, String aOSName, String aBuildName,
			String aBuildDate, boolean multicastEnabled)
	{
		// Only the channel's unique ID reaches the parent, and identifier must be non-null because
		// toString is called on it.
		super(nEventFactory.CHANNEL_CONNECTION_UPDATE,aChannelName.getUniqueId());
		mySubject = aSubject;
		myLocalConnectionID = aConnectionID;
		mySelector = aSelector;
		protocolIdentifier = identifier.toString();
		myState = add;
		myName = aName;
		// Always exactly five slots, filled in the sJavaVersion to sBuildDate order.
		myAttributes = new String[5];
		myAttributes[sJavaVersion] = aJavaVersion;
		myAttributes[sOSVersion] = aOSVersion;
		myAttributes[sOSName] = aOSName;
		myAttributes[sBuildName] = aBuildName;
		myAttributes[sBuildDate] = aBuildDate;
		isMulticastEnabled = multicastEnabled;
	}

	public nConnectionUpdate(nChannelAttributes aChannelName, String aConnectionID, boolean aDelete)
	{
		this(aChannelName, aConnectionID, "", aDelete);
	}

	/**
	 * aDelete true gives close (2) and false gives del (1), so this path never yields add.
	 * Subject, selector, protocol and attributes are nulled, so a write sends a false subject flag
	 * and an attribute count of 0.
	 */
	public nConnectionUpdate(nChannelAttributes aChannelName, String aConnectionID, String aName, boolean aDelete)
	{
		super(nEventFactory.CHANNEL_CONNECTION_UPDATE,aChannelName.getUniqueId());
		if (aDelete){
			myState = close;
		}
		else
		{
			myState = del;
		}
		myLocalConnectionID = aConnectionID;
		mySubject = null;
		mySelector = null;
		protocolIdentifier = null;
		myAttributes = null;
		myName = aName;
	}

	public String getConnectionId()
	{
		return myLocalConnectionID;
	}

	public fSubject getSubject()
	{
		return mySubject;
	}

	@Override
    public boolean isSynchronous()
	{
		return false;
	}

	public String getSelector()
	{
		return mySelector;
	}

	public int getState()
	{
		return myState;
	}

	public String getProtocol()
	{
		return protocolIdentifier;
	}

	public String getName()
	{
		return myName;
	}

	/**
	 * Needs myAttributes to be set, which happens in the add constructors or on a read with a
	 * non-zero count. A read array only has as many entries as the stream's count, so fewer than
	 * five leaves later indices out of range.
	 */
	public String getJavaVersion(){
        return myAttributes[sJavaVersion];
	}

	public String getOSVersion(){
		return myAttributes[sOSVersion];
	}

	public String getOSName(){
		return myAttributes[sOSName];
	}

	public String getBuildName(){
		return myAttributes[sBuildName];
	}

	public String getBuildDate(){
		return myAttributes[sBuildDate];
	}
	
	public boolean isMulticastEnabled(){
		return isMulticastEnabled;
	}

	/**
	 * Returns the name of the event
	 *
	 * @return the event name
	 */
	@Override
	public String getEventName()
	{
		return "Connection Update";
	}


	/**
	 * Load the connection data into the class
	 *
	 * @param aStream an dInputStream
	 *
	 * @exception IOException if an IO error has occurred
	 */
	@Override
	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		// The parent reads the channel part first, matching the order in performWrite. The
		// stream's factory release identifier then selects which layout decodes the rest.
		serialization[aStream.getFactory()
		        .getReleaseIdentifier()
		        .ordinal()].performRead(aStream, this);
	}


	/**
	 * Writes the connection data from the class
	 *
	 * @param aStream an dOutputStream
	 *
	 * @exception IOException if an IO error has occurred
	 */
	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		serialization[aStream.getFactory().getReleaseIdentifier().ordinal()].performWrite(aStream, this);
	}

	/**
	 * A negative count is rejected before any read. Otherwise strings are read in order, so a
	 * count of 3 reads three strings. The protocol readers never call this with 0.
	 */
	private static String[] readAttributes(fEventInputStream aStream, int aLength) throws IOException
	{
		if (aLength < 0)
		{
			throw new IOException("Invalid attribute count: " + aLength);
		}
		List<String> attributes = new ArrayList<String>();
		for (int i = 0; i < aLength; i++)
		{
			attributes.add(aStream.readString());
		}
		return attributes.toArray(new String[attributes.size()]);
	}

	private static class Version0Protocol implements nEventSerialization<nConnectionUpdate>
	{
        @Override
        public ReleaseIdentifiers getHighestSupportedRelease()
        {
            // Older layout, used for releases up to R10_11_0_0.
            return ReleaseIdentifiers.R10_11_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream aStream, nConnectionUpdate aUpdate) throws IOException
        {
            // Field order is state, ID, selector, name, subject flag and subject, protocol,
            // attribute count and strings, multicast flag, then one trailing boolean. performRead
            // must mirror this exactly.
            aStream.writeInt(aUpdate.myState);
            aStream.writeString(aUpdate.myLocalConnectionID);
            aStream.writeString(aUpdate.mySelector);
            aStream.writeString(aUpdate.myName);
            if (aUpdate.mySubject != null)
            {
                aStream.writeBoolean(true);
                aUpdate.mySubject.writeExternal(aStream);
            }
            else
            {
                aStream.writeBoolean(false);
            }
            aStream.writeString(aUpdate.protocolIdentifier);
            if (aUpdate.myAttributes == null)
            {
                aStream.writeInt(0);
            }
            else
            {
                aStream.writeInt(aUpdate.myAttributes.length);
                for (String attr : aUpdate.myAttributes)
                {
                    aStream.writeString(attr);
                }
            }
            aStream.writeBoolean(aUpdate.isMulticastEnabled);
            // Extra false boolean present only in this layout, and it is consumed and dropped at
            // the end of performRead.
            aStream.writeBoolean(false);
        }

        @Override
        public void performRead(fEventInputStream aStream, nConnectionUpdate aUpdate) throws IOException
        {
            aUpdate.myState = aStream.readInt();
            aUpdate.myLocalConnectionID = aStream.readString();
            aUpdate.mySelector = aStream.readString();
            aUpdate.myName = aStream.readString();
            // A subject is only built when the flag is true; otherwise mySubject keeps its
            // existing value, which is null on a fresh instance.
            if (aStream.readBoolean() == true)
            {
                aUpdate.mySubject = new fSubject();
                aUpdate.mySubject.readExternal(aStream);
            }
            aUpdate.protocolIdentifier = aStream.readString();
            int myLen = aStream.readInt();
            // A zero count leaves myAttributes as it was instead of making an empty array, so a
            // del or close written with a count of 0 reads back with null attributes.
            if (myLen != 0)
            {
                aUpdate.myAttributes = readAttributes(aStream, myLen);
            }
            aUpdate.isMulticastEnabled = aStream.readBoolean();
            aStream.readBoolean();
        }
    }

	private static class Version20Protocol implements nEventSerialization<nConnectionUpdate>
	{
        @Override
        public ReleaseIdentifiers getLowestSupportedRelease()
        {
            // Newer layout, used from R10_15_0_0 on.
            return ReleaseIdentifiers.R10_15_0_0;
        }

        @Override
        public void performWrite(fEventOutputStream aStream, nConnectionUpdate aUpdate) throws IOException
        {
            aStream.writeInt(aUpdate.myState);
            aStream.writeString(aUpdate.myLocalConnectionID);
            aStream.writeString(aUpdate.mySelector);
            aStream.writeString(aUpdate.myName);
            if (aUpdate.mySubject != null)
            {
                aStream.writeBoolean(true);
                aUpdate.mySubject.writeExternal(aStream);
            }
            else
            {
                aStream.writeBoolean(false);
            }
            aStream.writeString(aUpdate.protocolIdentifier);
            if (aUpdate.myAttributes == null)
            {
                aStream.writeInt(0);
            }
            else
            {
                aStream.writeInt(aUpdate.myAttributes.length);
                for (String attr : aUpdate.myAttributes)
                {
                    aStream.writeString(attr);
                }
            }
            // Same sequence as Version0Protocol but without the trailing boolean, so a stream must
            // be read with the layout it was written in.
            aStream.writeBoolean(aUpdate.isMulticastEnabled);
        }

        @Override
        public void performRead(fEventInputStream aStream, nConnectionUpdate aUpdate) throws IOException
        {
            aUpdate.myState = aStream.readInt();
            aUpdate.myLocalConnectionID = aStream.readString();
            aUpdate.mySelector = aStream.readString();
            aUpdate.myName = aStream.readString();
            if (aStream.readBoolean() == true)
            {
                aUpdate.mySubject = new fSubject();
                aUpdate.mySubject.readExternal(aStream);
            }
            aUpdate.protocolIdentifier = aStream.readString();
            int myLen = aStream.readInt();
            if (myLen != 0)
            {
                aUpdate.myAttributes = readAttributes(aStream, myLen);
            }
            // Stops after the multicast flag, with no trailing boolean to consume.
            aUpdate.isMulticastEnabled = aStream.readBoolean();
        }
    }
}
