package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nDelRealm extends nSynchronous
{

	private String myRealmName;

	public nDelRealm() {
		super(nEventFactory.DEL_REALM);
	}

	/**
	 * Goes through this() so the event id 31 is set before the name.
	 */
	public nDelRealm(String aRealmName)
	{
		this();
		myRealmName = aRealmName;
	}

	public String getName()
	{
		return myRealmName;
	}

	/**
	 * Returns the name of the event
	 *
	 * @return the event name
	 */
	@Override
	public String getEventName()
	{
		return "Del Realm";
	}

	/**
	 * Load the realm data into the class
	 *
	 * @param the_stream an dInputStream
	 *
	 * @exception IOException if an IO error has occurred
	 */
	@Override
	protected void performRead(fEventInputStream the_stream) throws IOException
	{
		super.performRead(the_stream);
		// This is the only body field, and it must stay in step with performWrite.
		myRealmName = the_stream.readString();
	}


	/**
	 * Writes the realm data from the class
	 *
	 * @param the_stream an dOutputStream
	 * @exception IOException if an IO error has occurred
	 */
	@Override
	protected void performWrite(fEventOutputStream the_stream) throws IOException
	{
		super.performWrite(the_stream);
		the_stream.writeString(myRealmName);
	}
}
