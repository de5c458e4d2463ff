package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * This class represents a Channel Join Request for deletion.
 */
public class nDelJoin extends nCachedChannelAttributes
{
    /**
     * Only one of myDestination and myDestinationAttribs is meaningful; after a read, attributes
     * present means myDestination is null.
     */
    private String myDestination;
    private nChannelAttributes myDestinationAttribs;
    /**
     * This flag is not serialized, so it is lost across the wire.
     */
    private boolean requestedFromInterestManager;
	/**
	 * Create a nDelJoin Object
	 *
	 */
    public nDelJoin()
	{
        super(nEventFactory.DEL_JOIN);
	}

	/**
	 * Create a nDelJoin Object
	 *
	 * @param aDestination the destination name
	 * @param aChannelName a nChannelAttributes object containing the atributes of the publishing channel
	 */
	public nDelJoin(String aDestination, nChannelAttributes aChannelName)
    {
        // Joins by destination name; myDestinationAttribs stays null, so false is written.
        super(nEventFactory.DEL_JOIN, aChannelName.getUniqueId());
		myDestination = aDestination;
	}

	/**
	 * Create a nDelJoin Object
	 *
     * @param aDestChannelName
     *            the destination object to join
     * @param aSrcChannelName
     *            the source object to be added to the destination
	 */
    public nDelJoin(nChannelAttributes aDestChannelName, nChannelAttributes aSrcChannelName)
	{
        // Joins by attribute object; the destination name stays null but is still written before
        // the flag.
        super(nEventFactory.DEL_JOIN, aSrcChannelName.getUniqueId());
        myDestinationAttribs = aDestChannelName;
	}
    
	/**
	 * Get the Destination Name that the Publishing Channel is receiving Messages
	 * from
	 *
	 * @return the Destination Name
	 */
	public String getDestination()
	{
		return myDestination;
	}

	/**
	 * Get the nChannelAttributes Object for the Destination from the Publishing Channel
	 *
	 * @return the nChannelAttributes Object Describing the Destination Channel
	 */
	public nChannelAttributes getDestinationAttributes()
	{
		return myDestinationAttribs;
	}

	/**
	 * Returns the name of the event
	 *
	 * @return the event name
	 */
	@Override
	public String getEventName()
	{
		return "Del Join";
	}

	/**
	 * Load a channels data into the class
	 *
	 * @param aStream   an dInputStream
	 * @throws java.io.IOException if an IO error has occurred
	 */
	@Override
	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		myDestination = aStream.readString();
		// When the attributes follow, the name read just before is dropped so that callers see a
		// single form.
		if(aStream.readBoolean())
		{
			myDestinationAttribs = new nChannelAttributes();
			myDestinationAttribs.readExternal(aStream);
			myDestination = null;
		}
	}

	/**
	 * Writes a channels data from the class
	 *
	 * @param aStream   a dOutputStream
	 * @throws java.io.IOException if an IO error has occurred
	 */
	@Override
	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		aStream.writeString(myDestination);
		if(myDestinationAttribs != null)
		{
			aStream.writeBoolean(true);
			myDestinationAttribs.writeExternal(aStream);
		}
		else
		{
			aStream.writeBoolean(false);
		}
	}

    public void setRequestedFromInterestManager(boolean varRequestedFromInterestManager)
    {
        this.requestedFromInterestManager = varRequestedFromInterestManager;
    }

    public boolean isRequestFromInterestManager()
    {
        return this.requestedFromInterestManager;
    }
}
