package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holder for a configuration objects ( one per entry in the configuration file
 * 
 */
public class fConfigObject implements Comparable<fConfigObject>, fExternalable
{
	/**
	 * Items are kept sorted by key after every add, so writes and listings come out in key order.
	 */
	private List<fConfigObjectItem> myList;
	private List<fConfigurationListener> myListeners;
	private String mygroup;
	private String mydescription;
	protected String afile;
	private boolean isReadOnly;
	private boolean isGlobal;
	/**
	 * While true, write() only sets writePending; turning it back off through setWaitForWrite
	 * flushes one write.
	 */
	private boolean waitForWrite;
	private boolean writePending;

	/** Constant representing no minimum value */
	public static final long fConfig_NO_MIN = Long.MIN_VALUE;

	/** Constant representing no max value */
	public static final long fConfig_NO_MAX = Long.MAX_VALUE;

	/** Constant representing no min int value */
	public static final int fConfig_INT_MIN = Integer.MIN_VALUE;

	/** Constant representing no max int value */
	public static final int fConfig_INT_MAX = Integer.MAX_VALUE;

	/** Constant representing unknown configuration type */
	public static final int fConfig_UNKNONW = -100;

	/** Constant representing string configuration type */
	public static final int fConfig_STRING = 0;

	/** Constant representing integer configuration type */
	public static final int fConfig_INT = 1;

	/** Constant representing long configuration type */
	public static final int fConfig_LONG = 2;

	/** Constant representing boolean configuration type */
	public static final int fConfig_BOOLEAN = 3;

	/** Constant representing enum configuration type */
	public static final int fConfig_ENUM = 4;

	/** Constant representing range configuration type */
	public static final int fConfig_RANGE = 5;

	/**
	 * Creates new fConfigObject
	 */
	public fConfigObject()
	{
		myList = new ArrayList<fConfigObjectItem>();
		myListeners = new ArrayList<fConfigurationListener>();
		mygroup = null;
		mydescription = null;
		afile = null;
		isReadOnly = false;
		isGlobal = false;
		waitForWrite = false;
		writePending = false;
	}

	/**
	 * Creates new fConfigObject with specified group name and description
	 * 
	 * @param group name of configuration group
	 * @param description descripton of configuration group
	 * @param readOnly true if read only, false otherwise
	 * @param global true if part of the global configuration group, false
	 *        otherwise
	 */
	public fConfigObject(String group, String description, boolean readOnly, boolean global) throws fConfigException
	{
		myList = new ArrayList<fConfigObjectItem>();
		myListeners = new ArrayList<fConfigurationListener>();
		waitForWrite = false;
		writePending = false;
		mygroup = group;
		mydescription = description;
		// The file name is derived from the group, e.g. group "server" gives "<data
		// dir>/server.cfg".
		afile = fConfigManager.getDataDir() + File.separator + mygroup + ".cfg";
		// Loading can overwrite the group and description with what was stored on disk, but the
		// read-only and global flags below are set afterwards and always win.
		loadOrCreate();
		isReadOnly = readOnly;
		isGlobal = global;
	}

	private void loadOrCreate() throws fConfigException
	{
		boolean gotOne = true;
		// A missing file registers the group and writes the current, still empty state so that the
		// file exists from then on.
		if (!fFile.exists(afile) || afile.length() <= 0)
		{
			fConfigManager.addGroup(mygroup, this);
			write();
			return;
		}
		try
		{
			// The disk layout, as write() stores it, carries no advanced flag.
			try(FileInputStream FOS = fFile.openFileInputStream(afile);
				fEventInputStream EOS = fStreamFactory.createInputStream(FOS);)
			{
				readExternalFromDisk(EOS);
			}
			catch (Exception e)
			{
				// Any failure while reading counts as a corrupt file rather than an error for the
				// caller.
				gotOne = false;
			}
			if (gotOne)
				fConfigManager.addGroup(mygroup, this);
			else
			{
				// Unreadable file: discard it and start again
				fFile.delete(new File(afile));
				// After the delete the file no longer exists, so this recursive call takes the
				// create branch and does not loop.
				loadOrCreate();
			}
		}
		catch (Exception e)
		{
			// Only the message is kept, so the original exception type and stack are lost.
			throw new fConfigException(e.getMessage());
		}
	}

	/**
	 * Returns the fConfigObjectItem associated with the given key
	 * 
	 * @param key key associated with the configuration object item
	 * @return fConfigObjectItem associated with the key, null if not found
	 */
	public fConfigObjectItem find(String key)
	{
		for (fConfigObjectItem item : myList)
		{
			// Keys are compared with equals, so a null key in an item throws here, while a null
			// argument simply matches nothing.
			if (item.getKey().equals(key)) return item;
		}
		return null;
	}

	/**
	 * Adds the ConfigObjectItem to the group
	 * 
	 * @param obj ConfigObjectItem to add
	 */
	private void add(fConfigObjectItem obj)
	{
		myList.add(obj);
		// The whole list is re-sorted on each add, which costs O(n log n) per item when many items
		// are read from a stream.
		Collections.sort(myList);
	}

	/**
	 * Removes the fConfigObjectItem associated with the given key from the
	 * group
	 * 
	 * @param key key associated with the fConfigObjectItem
	 * @return true if removed, false otherwise
	 */
	private boolean remove(String key)
	{
		for (int i = 0; i < myList.size(); i++)
		{
			fConfigObjectItem item = myList.get(i);
			if (item.getKey().equals(key))
			{
				myList.remove(i);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the group name for this configuration item
	 * 
	 * @return the group name for this configuration item
	 */
	public String getGroupName()
	{
		return mygroup;
	}

	/**
	 * Returns true if this group is read only, false otherwise
	 * 
	 * @return true if read only, false otherwise
	 */
	public boolean isReadOnly()
	{
		return isReadOnly;
	}

	/**
	 * Returns the group description
	 * 
	 * @return the group description
	 */
	public String getGroupDescription()
	{
		return mydescription;
	}

	/**
	 * Returns the number of fConfigObjectItem objects in this group
	 * 
	 * @return the number of objects in this group
	 */
	public int getSize()
	{
		return myList.size();
	}

	/**
	 * Returns the fConfigObjectItem objects in this group
	 * 
	 * @return the objects in this group
	 */
	public List<fConfigObjectItem> getObjects()
	{
		// The live list is returned, so callers can change the group without any write to disk.
		return myList;
	}

	/**
	 * Returns true if this group contains an object with the given key, false
	 * otherwise
	 * 
	 * @param key key to find
	 * @return true if group the contains the key, false otherwise
	 */
	public boolean contains(String key)
	{
		fConfigObjectItem v = find(key);
		return v != null;
	}

	/**
	 * Returns group name
	 * 
	 * @return group name
	 */
	public String toString()
	{
		return getGroupName();
	}

	/**
	 * Adds the given fConfigObjectItem to the group
	 * 
	 * @param key key associated with the value to add
	 * @param value fConfigObjectItem to add
	 * @param description description of fConfigObjectItem
	 * @param type type used for this fConfigObjectItem
	 * @param min minimum value used for this fConfigObjectItem
	 * @param max maximum value used for this fConfigObjectItem
	 */
	public void addKeyValuePair(String key, String value, String description, String warning, int type,
			long min, long max, boolean isAdvanced) throws fConfigException
	{
		// A duplicate key is silently ignored here, whereas the overload below throws for the same
		// case.
		if (find(key) != null)
			return;
		add(new fConfigObjectItem(key, value, description, warning, type, min, max, isAdvanced));
		write();
	}

	/**
	 * Adds the given fConfigObjectItem to the group
	 * 
	 * @param key key associated with the value to add
	 * @param value fConfigObjectItem to add
	 * @param type type used for this fConfigObjectItem
	 * @param min minimum value used for this fConfigObjectItem
	 * @param max maximum value used for this fConfigObjectItem
	 * 
	 */
	public void addKeyValuePair(String key, String value, int type, long min, long max, boolean isAdvanced)
			throws fConfigException
	{
		if (contains(key)) { throw new fConfigException("Key : " + key + " already bound"); }
		add(new fConfigObjectItem(key, value, null, null, type, min, max, isAdvanced));
		write();
	}

	/**
	 * Sets the value associated with the key to be the given value
	 * 
	 * @param key key associated with the value
	 * @param value value to set
	 * @param notify true if configuration listener should be notified, false
	 *        otherwise
	 * @param prefix prefix for the update log messages, may be null
	 */
	public void changeKeyValuePair(String key, String value, boolean notify, String prefix) throws fConfigException
	{
		changeKeyValuePair(key, value);
		// The file is written even when the value did not change.
		write();
		if (notify)
			synchronized (this)
			{
				update(prefix);
			}
	}

	/**
	 * Sets the description associated with the key to be the given value
	 * 
	 * @param key key associated with the value
	 * @param description description to set
	 */
	public void changeKeyDescription(String key, String description) throws fConfigException
	{
		fConfigObjectItem oldVal = find(key);
		if (oldVal == null)
			throw new fConfigException("Key : " + key + " is not bound");
		// A null stored description throws NullPointerException here, which is possible for items
		// added without one.
		if (oldVal.getDescription().equals(description))
			return;
		oldVal.setDescription(description);
	}

	/**
	 * Sets the value associated with the key to be the given value
	 * 
	 * @param key key associated with the value
	 * @param value value to set
	 */
	private void changeKeyValuePair(String key, String value) throws fConfigException
	{
		fConfigObjectItem oldVal = find(key);
		if (oldVal == null)
			throw new fConfigException("Key : " + key + " is not bound");
		// An unchanged value is not set again, but callers still write and notify regardless.
		if (oldVal.getValue().equals(value))
			return;
		oldVal.setValue(value);
	}

	/**
	 * Sets the warning associated with the key to be the given value
	 * 
	 * @param key key associated with the value
	 * @param value warning to set
	 */
	public void changeKeyWarning(String key, String value) throws fConfigException
	{
		fConfigObjectItem oldVal = find(key);
		if (oldVal == null)
			throw new fConfigException("Key : " + key + " is not bound");
		// A null stored warning throws NullPointerException here.
		if (oldVal.getWarning().equals(value))
			return;
		oldVal.setWarning(value);
	}

	/**
	 * Sets the value associated with the key to be the given value
	 * 
	 * @param key key associated with the value
	 * @param value value to set
	 * @param notify true if configuration listener should be notified, false
	 *        otherwise
	 */
	public void changeKeyValuePair(String key, String value, boolean notify) throws fConfigException
	{
		changeKeyValuePair(key, value, notify, null);
	}

	/**
	 * Removes the fConfigObjectItem associated with the given key from the
	 * group
	 * 
	 * @param key key associated with the fConfigObjectItem to remove
	 */
	public void removeKey(String key) throws fConfigException
	{
		// Removal is not written to disk until some later write().
		if (!remove(key)) throw new fConfigException("Key : " + key + " is not bound");
	}

	/**
	 * Stream format: the same header as the disk file, but each item also carries its advanced
	 * flag.
	 */
	public void writeExternal(fEventOutputStream output) throws IOException
	{
		output.writeString(mygroup);
		output.writeString(mydescription);
		output.writeBoolean(isReadOnly);
		output.writeBoolean(isGlobal);

		output.writeInt(myList.size());
		for (fConfigObjectItem co : myList)
		{
			co.writeExternal(output);
		}
	}

	/**
	 * fromDisk chooses the item layout: disk items have no trailing advanced flag. Items read are
	 * appended to the existing list, not used to replace it.
	 */
	private void read(fEventInputStream input, boolean fromDisk) throws IOException
	{
		mygroup = input.readString();
		mydescription = input.readString();
		isReadOnly = input.readBoolean();
		isGlobal = input.readBoolean();
		int size = input.readInt();
		for (int i = 0; i < size; i++)
		{
			fConfigObjectItem co = new fConfigObjectItem();
			if (fromDisk)
				co.readExternalFromDisk(input);
			else
				co.readExternal(input);
			add(co);
		}
	}

	public void readExternalFromDisk(fEventInputStream input) throws IOException
	{
		read(input, true);
	}

	public void readExternal(fEventInputStream input) throws IOException
	{
		read(input, false);
	}

	/**
	 * Adds the given fConfigurationListener to this group
	 * 
	 * @param listener fConfigurationListener to add
	 */
	protected void addListener(fConfigurationListener listener) throws fConfigException
	{
		if (myListeners.contains(listener)) { throw new fConfigException("Listener : " + listener.getName()
				+ " is already bound"); }
		myListeners.add(listener);
	}

	/**
	 * Removes the given fConfigurationListener from this group
	 * 
	 * @param listener fConfigurationListener to remove
	 */
	protected void removeListener(fConfigurationListener listener) throws fConfigException
	{
		if (!myListeners.contains(listener)) { throw new fConfigException("Listener : " + listener.getName()
				+ " is not known to group " + mygroup); }
		myListeners.remove(listener);
	}

	/**
	 * Update/Add fConfigObjectItem Objects from the given configuration object
	 * to this configuration object
	 * 
	 * @param obj fConfigObject to merge with
	 * @param notify true if configuration listener should be notified, false
	 *        otherwise
	 */
	void updateItems(fConfigObject obj, boolean notify) throws fConfigException
	{
		// Read-only groups silently ignore merges.
		if (isReadOnly)
			return;
		fConfigObjectItem item;
		// Each incoming value must match a key already bound here, or the whole update stops with
		// an exception part way through, leaving earlier items changed and unwritten.
		for (Iterator<fConfigObjectItem> it = obj.getObjects().iterator(); it.hasNext(); changeKeyValuePair(item
				.getKey(), item.getValue()))
			item = it.next();

		write();
		if (notify)
		{
			synchronized (this)
			{
				update(null);
			}
		}
	}

	/**
	 * Updates all fConfigurationListeners to notify them that the configuration
	 * has changed
	 */
	protected void update(String arg)
	{
		for (Iterator<fConfigurationListener> it = myListeners.iterator(); it.hasNext();)
		{
			fConfigurationListener listener = it.next();
			listener.configure(this);
			if (arg != null)
			{
				// The prefix is joined without a separator, so callers should include any trailing
				// space.
				fConstants.logger.info(arg + "Updated configuration for : " + listener.getName());
			}
			else
			{
				fConstants.logger.info("Updated configuration for : " + listener.getName());
			}
		}

	}
	
	public void setWaitForWrite(boolean wait) throws fConfigException
	{
		// Setting the same value again does nothing, so a pending write is only flushed on a
		// true-to-false change.
		if (wait != waitForWrite)
		{
			waitForWrite = wait;
			if (!waitForWrite && writePending)
			{
				write();
			}
		}
	}
	
	/**
	 * Writes a group out to a file
	 * 
	 */
	synchronized void write() throws fConfigException
	{
		if (waitForWrite)
		{
			writePending = true;
			return;
		}
		// Objects built with the no-argument constructor have no file and are never written.
		if (afile == null)
		{
			return;
		}
		// The pending flag is cleared before the write is attempted, so a failed write is not
		// retried later.
		writePending = false;

		fConstants.logger.log("Writing file update to configuration " + mygroup);
		try (FileOutputStream FOS = fFile.openFileOutputStream(afile);
			 fEventOutputStream EOS = new fEventOutputStream(FOS);)
		{
			EOS.writeString(mygroup);
			EOS.writeString(mydescription);
			EOS.writeBoolean(isReadOnly);
			EOS.writeBoolean(isGlobal);

			EOS.writeInt(myList.size());
			for (fConfigObjectItem co : myList)
			{
				// The advanced flag is not written to disk, so it is lost on reload and comes back
				// as false.
				co.writeExternalToDisk(EOS);
			}
		}
		catch (Exception e)
		{
			throw new fConfigException(e.toString());
		}
	}

	/**
	 * Implements compareTo to determine order (sorted by configuration group
	 * name)
	 */
	public int compareTo(fConfigObject other)
	{
		// Throws NullPointerException when either group name is null, as with the no-argument
		// constructor.
		return mygroup.compareTo(other.mygroup);
	}

}
