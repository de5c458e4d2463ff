package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nUnAckedEventManager;

import java.util.List;

/**
 * This class abstracts a named object such as a durable or a browser.
 * <p>
 * There is no public constructor. To obtain a handle to a named object a call
 * should be made on the channel you want to work with.
 * eg. channel.createSharedDurable(myDurableName)
 * 
 */
public abstract class nNamedObject
{
    /** The name that was bound to the channel */
	protected final String myName;
  
	/** The last Ack ID, this is the last acknowledgement that we've recieved from the Exchange */
	protected final long myLastACK;
	
	/** A handle to the Channel that this Durable lives on */
	protected final nChannel myChannel;

	/** If set the selector we used for this durable */
	protected String mySelector;
	
	/**
	 * The Unique ID of this named object
	 */
	final long myUniqueId;

	/**
	 * The number of outstanding events on the durable
	 */
	final long myLength;
	
	/**
	 * The maximum number of events that can be pending for this durable
	 */
	private final int  myWindowSize = nConstants.getMaxUnackedEvents();
	

	/**
	 * isShared is accepted but not stored; isShared() and isSerial() both return false here unless
	 * a subclass overrides them.
	 */
	protected nNamedObject(nChannel ch, String name, long id, long lastAck, boolean isShared, long length, String selector)
	{
		myChannel = ch;
		myName = name;
		myUniqueId = id;
		myLastACK = lastAck;
		myLength = length;
		mySelector = selector;
	}

	protected nChannelImpl getChannel()
	{
		return myChannel.getChannel();
	}

	/**
	 * Gets the name of a durable or browser
	 * 
	 * @return the <code>String</code> name
	 */
	public String getName()
	{
		return myName;
	}

	
	/**
	 * Gets the ID of a durable or browser
	 * 
	 * @return the <code>long</code> id
	 */
	public long getID()
	{
		return myUniqueId;
	}

	/**
	 * Get the last eid consumed from the durable
	 * @return the <code>long</code> eid
	 */
	public long getEID()
	{
		// Captured at construction and final, so this does not move as the client acks further
		// events.
		return myLastACK;
	}
	
	/**
	 * Tells us if the durable is using shared or serial mode
	 */
	public boolean isShared()
	{
		return false;
	}
	
	public boolean isSerial()
	{
	    return false;
	}
	
	/**
	 * Get the selector for the durable or browser
	 * @return a <code>String</code> selector
	 */
	public String getSelector()
	{
		return mySelector;
	}
	
	/**
	 * No-op default; subclasses that track unacked events, such as nIndexedDurable, override the
	 * register, unregister and getter trio.
	 */
	protected void registerUnackedEventManager(nUnAckedEventManager unAckedEventManager) {}

	protected List<nUnAckedEventManager> getUnackedEventManagers() 
	{
		// Callers must allow for null; only overriding subclasses return a list.
		return null;
	}

	protected abstract nEventListener wrapEventListener(nEventListener tListener, nUnAckedEventManager unAckedEventManager);

	protected void unregisterUnackedEventManager(nUnAckedEventManager unAckedEventManager) {}

	/**
	 * @return the number of pending acks this connection is allowed
	 */
	protected int getWindowSize() 
	{
		return myWindowSize;
	}

	/**
	 * @return the number of outstanding events
	 */
	public long getOutstandingEvents()
	{
		// Fixed at construction because myLength is final.
		return myLength;
	}

    /**
     * Determines whether this durable object is valid. 
     * A durable object transitions to an invalid state when 
     * the underlying durable is deleted.
     * 
     * @return true if this object is still valid otherwise false.
     */
    public boolean isDurableObjectInvalid() 
    {
        // Reports the deleted flag of the channel's list.
        return myChannel.getChannelList().isDeleted();
    }
}
