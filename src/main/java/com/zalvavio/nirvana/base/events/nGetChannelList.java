package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The event object that holds a list of channel details
 * 
 */
public class nGetChannelList extends nSynchronous
{
	private String folder = null;
	protected Collection<nChannelAttributes> myChannels;

	/**
	 * Constructor
	 */
	public nGetChannelList()
	{
		super(nEventFactory.USER_GET_CHANNEL_LIST);
	}

	/**
	 * Constructor
	 * 
	 * @param pAttributes the attributes
	 */
	public nGetChannelList(Collection<nChannelAttributes> pAttributes)
	{
		this();
		myChannels = pAttributes;
	}
	/**
	 * Constructor
	 * 
	 * @param folder the folder whose channels are requested
	 */
	public nGetChannelList(String folder)
	{
		this();
		this.folder = folder;
	}		

	
	/**
	 * Sets the list of channels
	 * 
	 * @param list The list of channels
	 */
	public void setChannelList(Collection<nChannelAttributes> list)
	{
		myChannels = list;
	}

	/**
	 * Gets the list of channels
	 * 
	 * @return The list of channels
	 */
	public Collection<nChannelAttributes> getChannelList()
	{
		// Never returns null; an unset list reads as an empty immutable list, so adding to the
		// result is not allowed then.
		return myChannels == null ? Collections.emptyList() : myChannels;
	}
	
	/**
	 * Returns the folder for which this request was created
	 * Returns null if no folder set resulting in requesting a list of the root channels
	 * @return the folder, or null
	 */
	public String getFolder()
	{
		return folder;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 */
	public String getEventName()
	{
		return "Channel List";
	}

	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);

		// A leading boolean marks whether a folder follows; null means the root channels.
		if (in.readBoolean())
		{
			this.folder = in.readString();
		}

		int count = in.readInt();

		for (int i = 0; i < count; i++)
		{
			nChannelAttributes temp = new nChannelAttributes();
			temp.readExternal(in);

			// The list is created only when at least one entry arrives, so a zero count leaves it
			// null. Entries are appended to any list already set.
			if (myChannels == null)
			{
				myChannels = new ArrayList<nChannelAttributes>();
			}

			myChannels.add(temp);
		}
	}

	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		
		out.writeBoolean(folder != null);
		
		if (folder != null)
		{
			out.writeString(folder);
		}

		// A null list is written as count zero, which the reader turns back into null.
		if (myChannels == null)
		{
			out.writeInt(0);
		}
		else
		{
			out.writeInt(myChannels.size());

			for (nChannelAttributes temp : myChannels)
			{
				temp.writeExternal(out);
			}
		}
	}
}
