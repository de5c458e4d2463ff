package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.base.nHeader;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class represents a registered event. It holds the information for this
 * event and lets the user modify it. Each time a modification is done it will
 * be tracked, and this tracked information can be committed so it
 * can be re published to the server
 * 
 */
public class nRegisteredEvent
{
	private final nEventProperties myMainProps;
	private final Hashtable<String, Object> myChangedProps = new Hashtable<String, Object>();
	private final String myKeyName;
	private final Object myKeyValue;
	private final nChannel myChannel;
	private final boolean isTransactional;
	private byte[] myData;
	private String myTag;
	private long myLastUpdate;

	protected nRegisteredEvent(String keyName, Object value, nChannel channel, boolean isTransactional)
	{
		myKeyName = keyName;
		myKeyValue = value;
		myMainProps = new nEventProperties();
		this.myChannel = channel;
		this.isTransactional = isTransactional;
		// -1 marks "no change since last commit"; timeSinceLastChange then returns 0.
		myLastUpdate = -1L;
		// The primary key is stored before the listener is registered, so it is not recorded as a
		// change.
		addToProperties(myMainProps, myKeyName, myKeyValue);
		// The root path is empty, so change keys look like "<>name" or "<>outer<>inner".
		registerListener(myMainProps, "");
	}

	protected nRegisteredEvent()
	{
		myMainProps = new nEventProperties();
		myKeyName = null;
		myKeyValue = null;
		myChannel = null;
		this.isTransactional = false;
		myLastUpdate = -1L;
		registerListener(myMainProps, "");
	}

	/**
	 * Get the name of the primary key
	 * 
	 * @return The name of the primary key
	 */
	public String getPrimaryKeyName()
	{
		return myKeyName;
	}

	/**
	 * Get the value of the primary key
	 * 
	 * @return The value of the primary key
	 */
	public Object getPrimaryKeyValue()
	{
		return myKeyValue;
	}

	/**
	 * Get the text tag for this event
	 * 
	 * @return the text tag for this event
	 */
	public String getTag()
	{
		return myTag;
	}

	/**
	 * Set the text tag for this event
	 * 
	 * @param myTag
	 *            The new text tag
	 */
	public void setTag(String myTag)
	{
		this.myTag = myTag;
		myLastUpdate = fTimer.currentTimeMillis();
	}

	/**
	 * Get the current Properties for this event
	 * 
	 * @return The nEventProperties object for this event. Changes made to it
	 *         are tracked and sent on the next commit
	 */
	public nEventProperties getProperties()
	{
		return myMainProps;
	}

	/**
	 * Get the current data payload
	 * 
	 * @return The byte array that makes up the payload of this message
	 */
	public byte[] getData()
	{
		return myData;
	}

	/**
	 * Set the current data payload
	 * 
	 * @param data
	 *            The new byte array that represents the payload of this event
	 */
	public void setData(byte[] data)
	{
		myData = data;
		myLastUpdate = fTimer.currentTimeMillis();

	}
	

	/**
	 * Get the length of time since the last update
	 * 
	 * @return The length of time since the last change in milliseconds
	 */
	public long timeSinceLastChange()
	{
		if (myLastUpdate != -1)
		{
			return (fTimer.currentTimeMillis() - myLastUpdate);

		}
		return 0L;
	}

	/**
	 * Get the Total number of changes received
	 * 
	 * @return the Total number of changes received
	 */
	public int getChangeSize()
	{
		return myChangedProps.size();
	}

	/**
	 * Commit any changes made to the server.
	 * 
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nIllegalArgumentException
	 * @throws nSessionNotConnectedException
	 * @throws nTransactionException
	 * @throws nRequestTimedOutException
	 * @throws nChannelNotFoundException
	 * @throws nUnexpectedResponseException
	 * @throws nMaxBufferSizeExceededException
	 * @see {@link #commitChanges(boolean)}
	 */
	public void commitChanges() throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException, nMaxBufferSizeExceededException
	{
		commitChanges(false);
	}

	/**
	 * Commit any changes made to the server.
	 * @param forceFull Send all properties instead of only the changed ones
	 * @throws nSecurityException
	 * @throws nSessionPausedException
	 * @throws nIllegalArgumentException
	 * @throws nSessionNotConnectedException
	 * @throws nTransactionException
	 * @throws nRequestTimedOutException
	 * @throws nChannelNotFoundException
	 * @throws nUnexpectedResponseException
	 * @throws nMaxBufferSizeExceededException
	 */
	public synchronized void commitChanges(boolean forceFull) throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nTransactionException, nRequestTimedOutException, nChannelNotFoundException, nUnexpectedResponseException, nMaxBufferSizeExceededException
	{
		nEventProperties p = new nEventProperties();
		if (!forceFull)
		{

			if (myKeyName != null)
			{
				// The key is always resent in a partial update so the server can match the
				// registered event.
				addToProperties(p, myKeyName, myKeyValue);
			}
			Enumeration e = myChangedProps.keys();
			while (e.hasMoreElements())
			{
				String path = (String) e.nextElement();
				processChanges(p, path, myChangedProps.get(path));
			}
		}
		else
		{
			p.copy(myMainProps);
		}
		// Changes are cleared before publishing; if the publish throws, they are lost and need a
		// forceFull commit.
		myChangedProps.clear();
		myLastUpdate = -1L;
		nConsumeEvent ce = nConsumeEventFactory.create(myTag, p, myData, 0L, true);
		if(ce.getHeader()==null) ce.setHeader(new nHeader());
		// Partial updates are merged into the stored event; a full commit replaces it.
		ce.getHeader().setAllowMerge(!forceFull);
		ce.getHeader().setRegistered(true);
		if (isTransactional)
		{
			nTransaction t = nTransactionFactory.create(new nTransactionAttributes(myChannel));
			t.publish(ce);
			t.commit();
		}
		else
			myChannel.publish(ce);
	}

	synchronized nConsumeEvent getChangedEvent(boolean forceFull) throws nSecurityException, nSessionPausedException, nIllegalArgumentException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException
	{
		nEventProperties p = new nEventProperties();
		if (!forceFull)
		{
			// Unlike commitChanges, the primary key is not added here.
			Enumeration e = myChangedProps.keys();
			while (e.hasMoreElements())
			{
				String path = (String) e.nextElement();
				processChanges(p, path, myChangedProps.get(path));
			}
		}
		else
		{
			p.copy(myMainProps);
		}
		myChangedProps.clear();
		myLastUpdate = -1L;
		nConsumeEvent ce = nConsumeEventFactory.create(myTag, p, myData, 0L, true);
		if(ce.getHeader()==null) ce.setHeader(new nHeader());
		ce.getHeader().setAllowMerge(!forceFull);
		ce.getHeader().setRegistered(true);
		return ce;
	}

	private void processChanges(nEventProperties p, String path, Object object)
	{
		// Strips the leading "<>" of the root path, e.g. "<>a<>b" becomes "a<>b".
		if (path.startsWith("<>"))
		{
			path = path.substring(2);
		}
		if (path.contains("<") && path.contains(">"))
		{
			int pos = path.indexOf("<");
			// Only "<>" nests a dictionary; array paths such as "<2>" are skipped and never
			// committed.
			if (pos != -1 && path.charAt(pos + 1) == '>')
			{
				// For "a<>b" this yields np "a", and recursion continues with "<>b".
				String np = path.substring(0, pos);
				Object o = p.get(np);
				if (o == null)
				{
					nEventProperties parent = new nEventProperties();
					p.put(np, parent);
					// A missing parent is created, so a deep change rebuilds the path of
					// dictionaries leading to it.
					processChanges(parent, path.substring(pos), object);
				}
				else if (o instanceof nEventProperties)
				{
					processChanges((nEventProperties) o, path.substring(pos), object);
				}

			}
		}
		else
		{
			addToProperties(p, path, object);
		}
	}

	private void registerListener(nEventProperties p, String path)
	{
		p.registerListener(new UpdateListener(path, myKeyName, this));
		Enumeration e = p.getKeysAsStrings();
		while (e.hasMoreElements())
		{
			String s = (String) e.nextElement();
			Object o = p.get(s);
			if (o instanceof nEventProperties)
			{
				// Nested dictionaries get their own listeners so changes at any depth are
				// recorded.
				registerListener((nEventProperties) o, path + "<>" + s);
			}
			else if (o instanceof nEventProperties[])
			{
				nEventProperties[] pa = (nEventProperties[]) o;
				for (int x = 0; x < pa.length; x++)
				{
					// Array entries use the index in the path, e.g. "<0>items".
					registerListener(pa[x], path + "<" + x + ">" + s);
				}

			}
		}

	}

	private void addToProperties(nEventProperties p, String key, Object value)
	{
		if (value instanceof nEventProperties)
		{
			p.put(key, (nEventProperties) value);
		}
		else
		{
			// Non-dictionary values go straight into the dictionary, bypassing put and so not
			// firing listeners.
			p.myDictionary.put(key, value);
		}
	}

	private static class UpdateListener implements nEventPropertyChangeListener
	{
		private String myPath;
		private String myKey;
		private nRegisteredEvent myEvent;

		UpdateListener(String path, String key, nRegisteredEvent event)
		{
			myPath = path;
			myKey = key;
			myEvent = event;
		}

		@Override
		public void added(String key, Object value, Object oldValue)
		{
			// Setting a key to its current value is not recorded; a null value would throw here.
			if (!value.equals(oldValue))
			{
				synchronized (myEvent)
				{
					// Remove then put keeps only the latest value for a path.
					myEvent.myChangedProps.remove(myPath + "<>" + key);
					myEvent.myChangedProps.put(myPath + "<>" + key, value);
					if (value instanceof nEventProperties)
					{
						((nEventProperties) value).registerListener(new UpdateListener(myPath + "<>" + key, myEvent.myKeyName, myEvent));
					}
					myEvent.myLastUpdate = fTimer.currentTimeMillis();
				}
			}

		}

		@Override
		public void deleted(String key)
		{
			synchronized (myEvent)
			{
				// Deleting the primary key is never recorded as a change.
				if (!key.equals(myKey))
				{
					myEvent.myChangedProps.remove(myPath + "<>" + key);
					// A marker value records a deletion so it can be sent in the next partial
					// commit.
					myEvent.myChangedProps.put(myPath + "<>" + key, "<NRVUPD_KEY_DELETED>");
					myEvent.myLastUpdate = fTimer.currentTimeMillis();
				}

			}
		}
	}
}
