package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.StringUtils;

/**
 * Encapsulates the attributes for a durable 
 * 
 * 
 */
public class nDurableAttributes {

	/**
	 * Describes the Enum values of this structure
	 * 
	 */
	public enum nDurableType 
	{
		/**
		 * A named (aka exclusive) durable. This can be connected to once.
		 */
		Named,
		/**
		 * A shared durable. This can be connected to by multiple consumers. Each consumer receives all events unless selectors applied.
		 */
		Shared,
		/**
		 * A serial durable. This can be connected to by multiple consumers. Each consumer receives a subset of events based on selectors
		 */
		Serial		
		
	};
		
	/**
	 * Start EID denoting the end of the store
	 */
	public final static long INITIAL_EID_END_OF_STORE 			= -2L;
	
	/**
	 * Type and name are fixed once constructed; only the selector and start EID can change
	 * afterwards.
	 */
	private final nDurableType myType;
	private final String myName;	
	protected String mySelector;
	/**
	 * Defaults to INITIAL_EID_END_OF_STORE (-2), so a durable starts at the end of the store
	 * unless a start EID is set.
	 */
	private long startEID;
			
	/**
	 * Creates a durable attributes
	 * @param type type of durable
	 * @param name durable name
	 * @throws nIllegalArgumentException if the name provided is invalid
	 */
	public static nDurableAttributes create(nDurableType type, String name) throws nIllegalArgumentException
	{ 
		//Check name is valid
		if(name == null || StringUtils.isEmptyTrimmed(name))
		{
			throw new nIllegalArgumentException("Durable name is invalid, must supply a valid string");	
		}
				
		// A null type fails both comparisons and produces a plain nDurableAttributes.
		if(type == nDurableType.Shared)
		{							
			// Shared and Serial get their own subclasses; Named and anything else get the base
			// class.
			return new nSharedDurableAttributes(type, name);
		}
			
		else if(type == nDurableType.Serial)
		{
			return new nSerialDurableAttributes(type, name);
		}
		else
		{
			return new nDurableAttributes(type, name);
		}				
	}
	
	/**
	 * Returns the selector associated with the durable attribute
	 * @return the selector
	 */
	public String getSelector()
	{
		return mySelector;
	}
	
	/**
	 * Sets the selector on the durable attributes
	 * @param selector the selector
	 * @throws nIllegalArgumentException if durable type is not shared or serial
	 */
	public void setSelector(String selector) throws nIllegalArgumentException
	{
		// Only Shared and Serial durables accept a selector; a Named durable throws, even when the
		// selector is null.
		if(myType == nDurableType.Shared || myType == nDurableType.Serial)
		{
			mySelector = selector;
		}
		else
		{
			throw new nIllegalArgumentException("Selector is not supported on current durable type");
		}	
	}			
	
	/**
	 * Get the Start EID for this durable
	 * @return the start EID
	 */
	public long getStartEID()
	{
		return startEID;
	}
	
	/**
	 * Sets a start EID for this durable
	 */
	public void setStartEID(long startEID)
	{
		this.startEID = startEID;
	}
	
	/**
	 * Returns the name of the durable
	 * @return name of the durable
	 */
	public String getName()
	{
		return myName;
	}	
	
	/**
	 * Returns the type of durable
	 * @return the durables type
	 */
	public nDurableType getType()
	{
		return myType;
	}
	
	/**
	 * returns string version of these attributes 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder("Durable Attributes:");	
		builder.append(getName()).append(",");
		builder.append("Type:").append(myType.toString()).append(",");
		builder.append("Selector:").append(mySelector).append(",");
		builder.append("Start EID: ").append(startEID);
		return builder.toString();
		
	}
	
	protected nDurableAttributes(nDurableType type, String name) throws nIllegalArgumentException
	{
		myType = type;
		// The check is repeated here so that subclasses built directly, without going through
		// create, still reject null or whitespace-only names.
		if(name == null || StringUtils.isEmptyTrimmed(name))
		{
			throw new nIllegalArgumentException("Durable name is invalid, must supply a valid string");			
		}		
		myName = name;
		startEID = INITIAL_EID_END_OF_STORE;
	}			
}
