package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that represents a nirvana realm.
 * This is a collection of connection url's that forms an address to an existing nirvana
 * server or nirvana cluster
 * 
 */
public class nRealm
{
	private final com.zalvavio.nirvana.base.nRealm myRealm;

	/**
	 * Constructs a nRealm object
	 */
	public nRealm()
	{
		myRealm = new com.zalvavio.nirvana.base.nRealm();
	}

	/**
	 * Constructs a nRealm object 
	 * @param name The name of the realm
	 * @param protocols One or more connection urls
	 * @throws nIllegalArgumentException
	 */
	public nRealm(String name, String[] protocols) throws nIllegalArgumentException
	{
		try
		{
			myRealm = new com.zalvavio.nirvana.base.nRealm(name, protocols);
		}
		catch (Exception e)
		{
			// Any failure from the base realm is rethrown with its message only; the cause is
			// dropped.
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	protected nRealm(com.zalvavio.nirvana.base.nRealm myRealm)
	{
		this.myRealm = myRealm;
	}

	protected com.zalvavio.nirvana.base.nRealm getRealm()
	{
		return myRealm;
	}

	/**
	 * Constructs a nRealm object 
	 * @param name The name of the realm
	 * @param connections UMS connection Objects
	 * @throws nIllegalArgumentException
	 */
	public nRealm(String name, Vector connections) throws nIllegalArgumentException
	{
		try
		{
			myRealm = new com.zalvavio.nirvana.base.nRealm(name, connections);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Get all the connection urls that are part of this Realm
	 * @return all the connection urls that are part of this Realm
	 */
	public java.util.Vector getConnections()
	{
		java.util.Vector v = new java.util.Vector();
		Vector con = myRealm.getConnections();
		// Returns a new Vector of strings, so changes to it do not alter the realm.
		for (int x = 0; x < con.size(); x++)
		{
			v.addElement(((fConnectionDetails) con.elementAt(x)).toString());
		}
		return v;
	}

	List<fConnectionDetails> getConnectionDetails()
	{
		return myRealm.getConnections();
	}

	
	/**
	 * Get the name of this Realm
	 * @return name of this Realm, possibly null
	 */
	public String getName()
	{
		// Only the protected constructor can leave the realm null, so this guard applies to that
		// path.
		if (myRealm == null) return null;
		return myRealm.getName();
	}

	
	/**
	 * Set the name of this Realm
	 * @param name The name of this Realm
	 * @throws nIllegalArgumentException
	 */
	public void setName(String name) throws nIllegalArgumentException
	{
		try
		{
			myRealm.setName(name);
		}
		catch (Exception e)
		{
			throw new nIllegalArgumentException(e.getMessage());
		}

	}

	/**
	 * Get the mount point represented by this realm
	 * @return the mount point represented by this realm
	 */
	public String getMountPoint()
	{
		return myRealm.getMountPoint();
	}

	/**
	 * Set the mount point represented by this realm
	 * @param mountPoint The mount point
	 * @throws nIllegalArgumentException
	 */
	public void setMountPoint(String mountPoint) throws nIllegalArgumentException
	{
		// A null mount point is ignored rather than clearing the existing one.
		if (mountPoint == null)
		{
			return;
		}
		try
		{
			myRealm.setMountPoint(mountPoint);
		}
		catch (com.zalvavio.nirvana.base.nIllegalArgumentException l)
		{
			throw new nIllegalArgumentException(l.getMessage());
		}

	}

	public String[] getProtocols()
	{
		Vector con = myRealm.getConnections();
		// Same contents as getConnections but as an array, in connection order.
		String[] prot = new String[con.size()];
		for (int x = 0; x < con.size(); x++)
		{
			prot[x] = ((fConnectionDetails) con.elementAt(x)).toString();
		}
		return prot;
	}

	List<String> getHosts()
	{
		ArrayList<String> hosts = new ArrayList<String>();
		// One entry per connection, so a host appears twice if it has two urls.
		for(fConnectionDetails fcd : myRealm.getConnections()) 
		{
			hosts.add(fcd.getHost());
		}
		return hosts;
	}
}
