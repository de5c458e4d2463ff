package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Represents a configuration object
 */
public class fConfigObjectItem implements Comparable<fConfigObjectItem>, fExternalable
{
	private String myKey;
	private int myType;
	private String myDescription;
	private String myWarning;
	private long myMin;
	private long myMax;
	private String myValue;
	private boolean myIsAdvanced;

	/**
	 * Creates new fConfigObjectItem
	 */
	public fConfigObjectItem()
	{
		// Defaults of -1 mark type, min and max as not set until the item is read or built with
		// values.
		myType = -1;
		myMin = -1L;
		myMax = -1L;
	}

	/**
	 * Creates new fConfigObjectItem with specified properties
	 * 
	 * @param key key associated with configuration item
	 * @param value value associated with key
	 * @param description description of configuration item
	 * @param type type used for configuration item
	 * @param min minimum value used for configuration item
	 * @param max maximum value used for configuration item
	 */
	public fConfigObjectItem(String key, String value, String description, String warning, int type, long min, long max,
			boolean isAdvanced)
	{
		myType = -1;
		myMin = -1L;
		myMax = -1L;
		myKey = key;
		myValue = value;
		myType = type;
		// min and max are stored as given; nothing checks that min is at most max or that the
		// value lies in range.
		myMin = min;
		myMax = max;
		myDescription = description;
		myWarning = warning;
		myIsAdvanced = isAdvanced;
	}

	/**
	 * Returns the key associated with this configuration item
	 * 
	 * @return key associated with this configuration item
	 */
	public final String getKey()
	{
		return myKey;
	}

	/**
	 * Returns the value associated with this configuration item
	 * 
	 * @return value associated with this configuration item
	 */
	public final String getValue()
	{
		return myValue;
	}

	/**
	 * Returns the type used for this configuration item
	 * 
	 * @return type used for this configuration item
	 */
	public final int getType()
	{
		return myType;
	}

	/**
	 * Returns the description of this configuration item
	 * 
	 * @return description of this configuration item
	 */
	public final String getDescription()
	{
		return myDescription;
	}

	/**
	 * Returns the warning (if any) for this configuration item
	 * 
	 * @return warning of this configuration item
	 */
	public final String getWarning()
	{
		return myWarning;
	}

	/**
	 * Returns the minimum value used for this configuration item
	 * 
	 * @return minimum value used for this configuration item
	 */
	public final long getMin()
	{
		return myMin;
	}

	/**
	 * Returns the maximum value used for this configuration item
	 * 
	 * @return maximum value used for this configuration item
	 */
	public final long getMax()
	{
		return myMax;
	}

	/**
	 * True if in advanced section
	 * 
	 * @return true if in advanced section
	 */
	public final boolean isAdvanced()
	{
		return myIsAdvanced;
	}

	/**
	 * Sets if in advanced section
	 * 
	 * @param advanced true if in advanced section
	 */
	public final void setAdvanced(boolean advanced)
	{
		this.myIsAdvanced = advanced;
	}
	
	/**
	 * Sets the value associated with this configuration item
	 * 
	 * @param value value associated with this configuration item
	 */
	public final void setValue(String value)
	{
		myValue = value;
	}

	/**
	 * Returns the value associated with this configuration item as an int
	 * 
	 * @return value associated with this configuration item as an int
	 */
	public final int getValueAsInt()
	{
		// Throws NumberFormatException for a value that is not an int, and for a null value.
		return Integer.parseInt(myValue);
	}

	/**
	 * Returns the value associated with this configuration item as a boolean
	 * 
	 * @return value associated with this configuration item as a boolean
	 */
	public final boolean getValueAsBoolean()
	{
		// Any text other than "true", ignoring case, gives false, including null.
		return Boolean.parseBoolean(myValue);
	}

	/**
	 * Returns the value associated with this configuration item as a long
	 * 
	 * @return value associated with this configuration item as a long
	 */
	public final long getValueAsLong()
	{
		// Throws NumberFormatException for a value that is not a long, and for a null value.
		return Long.parseLong(myValue);
	}

	/**
	 * Sets the description of this configuration item
	 * 
	 * @param value description of this configuration item
	 */
	final void setDescription(String value)
	{
		myDescription = value;
	}

	/**
	 * Sets the warning (if any) of this configuration item
	 * 
	 * @param value warning of this configuration item
	 */
	public void setWarning(String value)
	{
		myWarning = value;
	}

	/**
	 * Writes this class out to a file
	 * 
	 */
	public void writeExternalToDisk(fEventOutputStream output) throws IOException
	{
		// Field order here must match readExternalFromDisk exactly.
		output.writeString(myKey);
		output.writeString(myValue);
		output.writeString(myDescription);
		output.writeString(myWarning);
		output.writeInt(myType);
		output.writeLong(myMin);
		output.writeLong(myMax);
	}

	/**
	 * Reads class in from a file (from disk)
	 * 
	 */
	public void readExternalFromDisk(fEventInputStream input) throws IOException
	{
		myKey = input.readString();
		myValue = input.readString();
		myDescription = input.readString();
		myWarning = input.readString();
		myType = input.readInt();
		myMin = input.readLong();
		myMax = input.readLong();
	}

	/**
	 * Writes this class out to a file
	 * 
	 */
	public void writeExternal(fEventOutputStream output) throws IOException
	{
		// Stream layout is the disk layout followed by one boolean; readExternal must mirror this
		// order.
		writeExternalToDisk(output);
		output.writeBoolean(myIsAdvanced);
	}

	/**
	 * Reads class in from a file
	 * 
	 */
	public void readExternal(fEventInputStream input) throws IOException
	{
		readExternalFromDisk(input);
		myIsAdvanced = input.readBoolean();
	}

	/**
	 * Implements compareTo to determine order (sorted by configuration key name)
	 */
	public final int compareTo(fConfigObjectItem other)
	{
		// Orders by key only, so two items with the same key compare as equal.
		return myKey.compareTo(other.myKey);
	}

}
