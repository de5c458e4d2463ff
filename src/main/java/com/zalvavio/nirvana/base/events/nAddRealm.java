/*
 * Synchronous event that adds a realm, optionally naming a source realm as a string. It writes the
 * realm's externalized form and then the source name, and performRead builds a new realm before
 * reading that name.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

public class nAddRealm extends nSynchronous
{
	private nRealm myRealm;
	private String mySrcRealm;

	public nAddRealm()
	{
		super(nEventFactory.ADD_REALM);
	}

	public nAddRealm(nRealm realm)
	{
		this();
		myRealm = realm;
		// The source realm starts as null and is set afterwards through setSourceRealm.
		mySrcRealm = null;
	}

	public String getSourceRealm()
	{
		return mySrcRealm;
	}

	public void setSourceRealm(String realm)
	{
		mySrcRealm = realm;
	}

	public nRealm getRealm()
	{
		return myRealm;
	}

	public String getEventName()
	{
		return "Add Realm";
	}

	protected void performRead(fEventInputStream aStream) throws IOException
	{
		super.performRead(aStream);
		myRealm = new nRealm();
		myRealm.readExternal(aStream);
		mySrcRealm = aStream.readString();
	}

	protected void performWrite(fEventOutputStream aStream) throws IOException
	{
		super.performWrite(aStream);
		myRealm.writeExternal(aStream);
		aStream.writeString(mySrcRealm);
	}
}
