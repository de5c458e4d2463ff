package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.base.nRealm;

import java.io.IOException;

/**
 * Wrapper event representing a request to get the realm matching either a
 * specific name or all realms.
 * <p>
 * This event is synchronous.
 * 
 */
public class nGetRealm extends nSynchronous {

	private String myRealmName;
	private nRealm myRealm;
	private boolean getAll = false;
	private boolean getZoneRealms = false;
	/**
	 * Never null; every constructor goes through the no-arg one that creates it.
	 */
	private Vector myRealms;
	private boolean isAdmin;
	
	/**
	 * Constructs a new nGetRealm event
	 */
	public nGetRealm() {
		super(nEventFactory.GET_REALM);
		myRealms  = new Vector();
		isAdmin = false;
	}

	/**
	 * Constructs a new nGetRealm event for the given realm name
	 * 
	 * @param realmName
	 *            the name of the realm to retrieve
	 */
	public nGetRealm(String realmName) {
		// Chained so myRealms is created before the fields below are set.
		this();
		myRealmName = realmName;
		myRealm = null;
		getAll = false;
	}

	/**
	 * Constructs a new nGetRealm event
	 * 
	 * @param getAll
	 *            if this is true then all realms should be retrieved
	 */
	public nGetRealm(boolean getAll) {
		this(getAll, false);
	}

	/**
	 * Constructs a new nGetRealm event
	 * 
	 * @param getAll
	 *            if this is true then all realms should be retrieved
	 * @param getZoneRealms
	 *            true if realms and links in zone realms are to be retrieved
	 */
	public nGetRealm(boolean getAll, boolean getZoneRealms) {
		this();
		myRealmName = null;
		myRealm = null;

		this.getAll = getAll;
		this.getZoneRealms = getZoneRealms;
	}
	
	/**
	 * @return name of the realm to retrieve, null if all
	 */
	public String getName() {
		return myRealmName;
	}

	/**
	 * @return true if all realms are to be retrieved
	 */
	public boolean getAll() {
		return getAll;
	}

	/**
	 * @return true if zone realms should also be delivered
	 */
	public boolean getZoneRealms() {
		return getZoneRealms;
	}

	/**
	 * Sets the realm instance for a given name
	 * 
	 * @param realm
	 *            the realm instance for a given name
	 */
	public void setRealm(nRealm realm) {
		myRealm = realm;
	}

	/**
	 * @return the realm instance for a given name
	 */
	public nRealm getRealm() {
		return myRealm;
	}

	/**
	 * @return all realms, or null if there are none
	 */
	public nRealm[] getRealms() {
		// An empty list gives null rather than a zero-length array.
		nRealm[] copy = null;
		if(myRealms.size()>0){
			copy = new nRealm[myRealms.size()];
			for(int x=0;x<myRealms.size();x++){
				copy[x] = (nRealm)myRealms.elementAt(x);
			}
		}
		return copy;
	}
	
	/**
	 * Sets if this user is an administrator
	 * @param isAdmin
	 */
	public void setIsAdmin(boolean isAdmin) {
		this.isAdmin = isAdmin;
	}

	/**
	 * Determine if the user requesting this information is an administrator
	 * @return true if they are
	 */
	public boolean isAdmin() {
		return isAdmin;
	}
	
	/**
	 * Adds the given realms
	 * @param realms realms to add
	 */
	public void setRealms(Vector realms) {
		// Realms are appended, not replaced; a failing element is logged at debug level and
		// skipped.
		for(int x=0;x<realms.size();x++){
			try{
				myRealms.add(realms.elementAt(x));
			}catch (Exception e) {
				nConstants.logger.debug(e);
			}
		}		
	}
	
	/**
	 * @return "Get Realm"
	 */
	public String getEventName() {
		return "Get Realm";
	}

	/**
	 * Does the reading of data from an input stream
	 * 
	 * @param in
	 *            stream to read data from
	 * 
	 * @throws IOException
	 *             if there is an error reading the data from the stream
	 */
	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);
		int size = 0;
		myRealmName = in.readString();
		// Bits: 0x1 a realm body follows, 0x2 admin, 0x4 zone realms. For example 0x5 means realm
		// present and zone realms, not admin.
		byte data = in.readByte();

		if ((data & 0x1) != 0) {
			myRealm = new nRealm();
			myRealm.readExternal(in);
		} else {
			myRealm = null;
		}
		isAdmin = (data & 0x2) != 0;

		getZoneRealms = (data & 0x4) != 0;
		
		size = in.readInt();
		nRealm tempRealm = null;
		// Read realms are appended to the existing list, so reading into a reused instance keeps
		// older entries.
		for(int x=0;x<size;x++){
			tempRealm = new nRealm();
			tempRealm.readExternal(in);
			myRealms.add(tempRealm);
		}
		
		// getAll is the last field on the wire, after the realm list, so it must stay last in
		// performWrite too.
		getAll = in.readBoolean();
	}

	/**
	 * Does the writing of data to an output stream
	 * 
	 * @param out
	 *            stream to write data to
	 * 
	 * @throws IOException
	 *             if there is an error writing the data to the stream
	 */
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);
		out.writeString(myRealmName);
		// Flags: 0x1 realm present, 0x2 admin, 0x4 zone realms
		byte data = 0;
		if (myRealm != null) {
			data = 0x1;
		}
		if (isAdmin) {
			// Adding the bit values works only because each bit is added at most once.
			data = (byte) (data + 0x2);
		}
		if (getZoneRealms) {
			data = (byte) (data + 0x4);
		}
		out.writeByte(data);
		// The realm body is written only when bit 0x1 is set, so reader and writer stay in step.
		if (myRealm != null) {
			myRealm.writeExternal(out);
		}
		out.writeInt(myRealms.size());
		for(int x=0;x<myRealms.size();x++){
			((nRealm)myRealms.elementAt(x)).writeExternal(out);
		}
		out.writeBoolean(getAll);
	}
}
