package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Encapsulates the attribute component of a
 * nirvana event  
 * 
 * 
 */
public class nEventAttributes 
{
	/**
	 * Every accessor below reads or writes this header directly, so changes show up on the event
	 * that owns it.
	 */
	protected nHeader myHeader;	
    
    /** JMS MessageType for a Base MessageType */
    public final static byte JMS_BASE_MESSAGE_TYPE = 0;
    /** JMS MessageType for a Map MessageType */
    public final static byte JMS_MAP_MESSAGE_TYPE = 1;
    /** JMS MessageType for a Bytes MessageType */
    public final static byte JMS_BYTES_MESSAGE_TYPE = 2;
    /** JMS MessageType for a Object MessageType */
    public final static byte JMS_OBJECT_MESSAGE_TYPE = 3;
    /** JMS MessageType for a Stream MessageType */
    public final static byte JMS_STREAM_MESSAGE_TYPE = 4;
    /** JMS MessageType for a Text MessageType */
    public final static byte JMS_TEXT_MESSAGE_TYPE = 5;	
	
	/**
	 * Creates a new Event Attributes container.
	 */
	public nEventAttributes()
	{
		// A fresh header per container; the protected constructor shares an existing one instead.
		myHeader = new nHeader();
	}
	
	/**
	 * Get the Reply Type indicator
	 * 
	 * 
	 */
	public byte getReplyType()
	{
		return myHeader.getReplyType();
	}
	
	/**
	 * Set the Reply Type indicator
	 * 
	 * @param replyType The Reply Type to set
	 * 
	 * 
	 */
	public void setReplyType(byte replyType)
	{
		myHeader.setReplyType(replyType);
        		
	}
	
	/**
	 * Get the Delivery Mode indicator.
	 * 
	 * 
	 */
	public byte getDeliveryMode()
	{
		return myHeader.getDeliveryMode();
	}

	/**
	 * Set the Delivery Mode indicator
	 * 
	 * @param deliveryMode The Delivery Mode to set
	 * 
	 * 
	 */
	public void setDeliveryMode(byte deliveryMode)
	{
		myHeader.setDeliveryMode(deliveryMode);
		
	}

	/**
	 * Get the Priority Indicator
	 * 
	 * 
	 */
	public byte getPriority()
	{
		return myHeader.getPriority();
	}

	/**
	 * Set the Priority for the event
	 * 
	 * @param priority The Priority to set
	 * 
	 * 
	 */
	public void setPriority(byte priority)
	{
		myHeader.setPriority(priority);
		
	}

	/**
	 * Get the Message Type indicator
	 * 
	 * 
	 */
	public byte getMessageType()
	{
		return myHeader.getMessageType();
	}

	/**
	 * Set the Message Type Indicator
	 * 
	 * @param messageType The Message Type to set
	 * 
	 * 
	 */	
	public void setMessageType(byte messageType)
	{
		myHeader.setMessageType(messageType);
		

	}

	/**
	 * Get the timestamp of the event
	 * 
	 * 
	 */
	public long getTimestamp()
	{
		// There is no setter, so the timestamp is read-only through this class.
		return myHeader.myTimestamp;
	}

	/**
	 * Get the time of expiration for the event
	 * 
	 * 
	 */
	public long getExpiration()
	{
		return myHeader.myExpiration;
	}

	/**
	 * Sets the time of expiration for this event
	 * 
	 * @param expiration The expiration time
	 * 
	 * 
	 */
	public void setExpiration(long expiration)
	{
		myHeader.myExpiration = expiration;
		
	}

	/**
	 * Get the correlation id
	 * 
	 * 
	 */
	public byte[] getCorrelationId()
	{
		// The array held by the header is returned without copying, so editing it changes the
		// header; the same holds for every byte[] getter here.
		return myHeader.myCorrelationId;
	}

	/**
	 * Set the Correlation ID
	 * 
	 * @param correlationId The Correlation ID to set
	 * 
	 * 
	 */
	public void setCorrelationId(byte[] correlationId)
	{
		// The array is stored by reference rather than copied, so later changes to the caller's
		// array reach the header; the same holds for every byte[] setter here.
		myHeader.myCorrelationId = correlationId;
		
	}

	/**
	 * Get the Message ID
	 * 
	 * 
	 */
	public byte[] getMessageId()
	{
		return myHeader.myMessageId;
	}

	/**
	 * Sets the Message ID.
	 * 
	 * @param messageId The Message ID to set
	 * 
	 * 
	 */
	public void setMessageId(byte[] messageId)
	{
		myHeader.myMessageId = messageId;
		
	}

	/**
	 * Get the Message Type byte string
	 * 
	 * 
	 */
	public byte[] getType()
	{
		return myHeader.myType;
	}

	/**
	 * Set the Message Type byte string
	 * 
	 * @param type The Message Type to set
	 * 
	 * 
	 */
	public void setType(byte[] type)
	{
		myHeader.myType = type;
		
	}

	/**
	 * Get the Destination
	 * 
	 * 
	 */
	public byte[] getDestination()
	{
		return myHeader.myDestination;
	}

	/**
	 * Set the Destination byte string
	 * 
	 * @param destination The Destination to set
	 * 
	 * 
	 */
	public void setDestination(byte[] destination)
	{
		myHeader.myDestination = destination;
		

	}

	/**
	 * Get Application ID string
	 * 
	 * 
	 */
	public byte[] getApplicationId()
	{
		return myHeader.myApplicationId;
	}

	/**
	 * Sets Application ID string byte array
	 * 
	 * @param applicationId The Application ID to set
	 * 
	 * 
	 */
	public void setApplicationId(byte[] applicationId)
	{
		myHeader.myApplicationId = applicationId;
		
	}

	/**
	 * Get the User ID string
	 * 
	 * 
	 */
	public byte[] getUserId()
	{
		return myHeader.myUserId;
	}

	/**
	 * Sets the User ID byte array
	 * 
	 * @param userId The User ID value
	 * 
	 * 
	 */
	public void setUserId(byte[] userId)
	{
		myHeader.myUserId = userId;
		
	}

	/**
	 * Get the Reply To Name byte array
	 * 
	 * 
	 */
	public byte[] getReplyToName()
	{
		return myHeader.myReplyToName;
	}

	/**
	 * Sets the Reply To Name
	 * 
	 * @param replyToName reply to Name
	 * 
	 * 
	 */
	public void setReplyToName(byte[] replyToName)
	{
		myHeader.myReplyToName = replyToName;
		

	}

	/**
	 * Get the Publisher Name byte array
	 * 
	 * 
	 */
	//could be null
	public byte[] getPublisherName()
	{
		return myHeader.myPubName;
	}

	/**
	 * Sets the publisher Name
	 * 
	 * @param name The Publisher Name to set
	 * 
	 */
	public void setPublisherName(byte[] name)
	{
		myHeader.myPubName = name;
	}

	/**
	 * Get the Publisher Host byte array
	 * 
	 * 
	 */
    //could be null
	public byte[] getPublisherHost()
	{
		return myHeader.myPubHost;
	}

	/**
	 * Sets the Publisher Host
	 * 
	 * @param host The Publisher Host to set
	 * 
	 * 
	 */
	public void setPublisherHost(byte[] host)
	{
		myHeader.myPubHost = host;
	}

	/**
	 * Get the Subscriber Name byte array
	 * 
	 * 
	 */
	public byte[] getSubscriberName()
	{
		return myHeader.mySubName;
	}

	/**
	 * Sets the Subscriber Name byte array
	 * 
	 * @param name The Subscriber Name to set
	 * 
	 * 
	 */
	public void setSubscriberName(byte[] name)
	{
		// Unlike the other setters, this goes through a header method instead of assigning the
		// field.
		myHeader.setSubName(name);
	}
	
	/**
     * Set the subscriber names for this event
	 */
	public void setSubscriberNames(String[] names) throws nIllegalArgumentException
	{
		// Capped at Short.MAX_VALUE (32767) names; a null array throws NullPointerException here.
		if(names.length > Short.MAX_VALUE)
		{
			throw new nIllegalArgumentException("The maximum amount of subscriber names allowed in the array are " + Short.MAX_VALUE );
		}
		myHeader.setSubNames(names);
	}		

	/**
	 * Get the Subscriber Host byte array
	 * 
	 * 
	 */
	public byte[] getSubscriberHost()
	{
		return myHeader.mySubHost;
	}

	/**
	 * Sets the Subscriber Host string
	 * 
	 * @param host The Subscriber Host to set
	 * 
	 * 
	 */
	public void setSubscriberHost(byte[] host)
	{
		myHeader.mySubHost = host;
	}

	/**
	 * Get the Subscriber's ID int stored in the header
	 * 
	 * 
	 */
	public int getSubscriberId()
	{
		return myHeader.mySubId;
	}

	/**
	 * Set the Subscriber ID to be stored in the header
	 * 
	 * @param sid The Subscriber ID to set
	 * 
	 * 
	 */
	public void setSubscriberId(int sid)
	{
		myHeader.mySubId = sid;
	}

	/**
	 * Gets the name of the channel the subscriber joined
	 * 
	 * 
	 */
	public byte[] getJoinChannel()
	{
		// The join fields are read-only through this class; nothing here sets them.
		return myHeader.myJoinChannel;
	}

	/**
	 * Gets the realm that the channel the subscriber joined is found in
	 * 
	 * 
	 */
	public byte[] getJoinRealm()
	{
		return myHeader.myJoinRealm;
	}

	/**
	 * Gets the full-qualified name of the channel the subscriber joined
     * 
	 * 
	 */
	public byte[] getJoinPath()
	{
		return myHeader.myJoinPath;
	}

	/**
	 * Gets the join EID
	 * 
	 * 
	 */
	public long getJoinEID()
	{
		return myHeader.myJoinEID;
	}

	/**
	 * Gets the Name of the channel which generated a dead event
	 * 
	 * 
	 */
	public byte[] getDeadEventChannel()
	{
		return myHeader.myDeadEventChannel;
	}

	/**
	 * Gets the EID of the event which generated a dead event
	 * 
	 * 
	 */
	public long getDeadEID()
	{
		return myHeader.myDeadEID;
	}

	/**
	 * This method returns if the Message is redelivered
	 * 
	 * 
	 */
	public boolean isRedelivered()
	{
		return myHeader.redelivered;
	}

	/**
	 * Gets the number of times this event has been redelivered
	 * 
	 * 
	 */
	public int getRedeliveredCount()
	{
		return myHeader.redeliveredCount;
	}
	
	/**
	 * Returns if this event is allowed to merge when delivered
	 * @return a boolean to indicate is this event can be merged
	 */
	public boolean allowMerging()
	{
		return myHeader.isAllowedMerge();
	}
	
	/**
	 * Set whether this event can be merged with multiple updates when delivered to a client
	 * 
	 * @param allowMerge true to allow merging of this event
	 */
	public void setAllowMerge(boolean allowMerge)
	{
		myHeader.setAllowMerge(allowMerge);
	}	
		
	/**
	 * Returns the dynamic attribute names for this event
	 * 
	 * 
	 */
	@SuppressWarnings("rawtypes")
	public Iterator getAttributeNames()
	{
		
		// Names come from the header's object keys at call time.
		return myHeader.getObjectKeys().iterator();
	}
	
	/**
	 * Returns an Enumeration of the dynamic attribute names for this event
	 * @return Enumeration of dynamic attributes
	 */
	@SuppressWarnings("rawtypes")
	public Enumeration getAttributeNamesEnumeration()	
	{
		// The Enumeration wraps a single iterator, so it can be walked only once.
		final Iterator it = getAttributeNames();
		return new Enumeration()
        {
            @Override
            public boolean hasMoreElements()
            {
                return it.hasNext();
            }

            @Override
            public Object nextElement()
            {
                return it.next();
            }
        };
	}

	/**
	 * Returns the value of a dynamic attribute
	 * 
     * @param attribute the attribute name
	 * 
	 */
	public Object getAttribute(String attribute)
	{
		// Returns whatever the header maps to the name, with no conversion applied.
		return myHeader.getObjectFromString(attribute);
	}
	
	/**
	 * Specifies if this event is part of a registered transaction
	 * 
     * @return true if this event is part of a transaction
	 */
	public boolean isRegistered()
	{
		return myHeader.isRegistered();
	}
	
	/**
	 * Specifies if this event is part of a delta
	 * 
     * @return true if this event is part of a delta
	 */
	public boolean isDelta()
	{
		return myHeader.isDelta();
	}
		
	/**
	 * Shares the given header rather than copying it, so this object and the header's owner see
	 * each other's changes.
	 */
	protected nEventAttributes(nHeader header)
	{
		myHeader = header;
	}
		
	protected nHeader getHeader()
	{
		return myHeader;
	}	
}
