package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Collections;

/**
 * Class that represents a RealmNode exposed within the datastore
 */
public class nRealm implements fExternalable, SortedObject {

	/**
	 * Order matters: getHostVal reads element 0, and the port getters return the first matching
	 * protocol.
	 */
	protected Vector<fConnectionDetails> myConnections;
	protected String name;
	protected String myMountPoint;
	/**
	 * Only used as a scratch reference while writing.
	 */
	protected transient fConnectionDetails myConnectionDetails;
	protected byte[] myPublicKey;

	/**
	 * Default constructor. Required by fExternal.
	 */
	public nRealm() {
		this.myConnections = new Vector<fConnectionDetails>();
	}

	/**
	 * Constructor taking the name and connections.
	 * 
	 * @param name
	 *            name associated with this realm
	 * @param connections
	 *            names of the Realm node connections that are associated with
	 *            this realm. These are expected to be of the form: protocol://&lt;host[:port]&gt;.
	 * @throws fException
	 *             thrown if unable to create this object
	 */
	public nRealm(String name, String[] connections) throws fException {
		this.myConnections = new Vector<fConnectionDetails>();
		// Failures from name validation are rethrown as fException carrying only the message.
		// Invalid connection strings do not fail here; setConnections drops them.
		try {
			setName(name);
			this.myMountPoint = null;
			setConnections(connections);
		} catch (Exception e) {
			throw new fException(e.getMessage());
		}
	}

	/**
	 * Constructor taking the name and connections.
	 * 
	 * @param name
	 *            name associated with this realm
	 * @param connections
	 *            the connection details associated with this realm, copied
	 *            into this object
	 * @throws fException
	 *             thrown if unable to create this object
	 */
	public nRealm(String name, Vector connections) throws fException {
		this.myConnections = new Vector<fConnectionDetails>();
		// Collections.copy needs a destination at least as long as the source, so the size is set
		// first. The copy is shallow, so the details objects are shared with the caller's vector.
		myConnections.setSize(connections.size());
		Collections.copy(myConnections, connections);
		try {
			setName(name);
			this.myMountPoint = null;
		} catch (Exception e) {
			throw new fException(e.getMessage());
		}
	}

	/**
	 * Set the connections that are attached to this realm. Each of the
	 * connection details is validated to ensure that it is a valid protocol.
	 * Each protocol has a slightly different party criteria, validation of
	 * which is left for the connection attempt.
	 * 
	 * @param sValue
	 *            an array of strings with each of the connection details
	 *            expected to be of the form: protocol://&lt;host[:port]&gt;.
	 * 
	 */
	public void setConnections(String[] sValue) {
		// Replaces all existing connections. Null entries are skipped. Entries the details
		// constructor rejects are logged at trace level and dropped, so the result can be shorter
		// than the input, or empty.
		this.myConnections.removeAllElements();
		for (int i = 0; i < sValue.length; i++) {
			String s = sValue[i];
			if (null != s) {
				try {
					fConnectionDetails cDetails = new fConnectionDetails(s);
					this.myConnections.addElement(cDetails);
				} catch (Exception e) {
					nConstants.logger.trace("Attempting to set invalid connection.", e);
				}
			}
		}
	}

	/**
	 * Getter method for the host this realm represents
	 * 
	 * @return host that this realm represents
	 * @deprecated
	 **/
	@Deprecated
	public String getHostVal() {
		// Expects at least one connection to be held.
		return this.myConnections.elementAt(0).getHost();
	}

	/**
	 * Getter method for the http port this realm represents
	 * 
	 * @return http port that this realm represents
	 * @deprecated
	 **/
	@Deprecated
	public int getHTTPPortVal() {
		for (int i = 0; i < this.myConnections.size(); i++) {
			fConnectionDetails cDetails = this.myConnections.elementAt(i);
			// Returns the port of the first nhp or nhps connection, or 0 when there is none.
			if ((cDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp)
					|| (cDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps)) {
				return cDetails.getPort();
			}
		}
		return 0;
	}

	/**
	 * Getter method for the port this realm represents
	 * 
	 * @return port that this realm represents
	 * @deprecated
	 **/
	@Deprecated
	public int getPortVal() {
		for (int i = 0; i < this.myConnections.size(); i++) {
			fConnectionDetails cDetails = this.myConnections.elementAt(i);
			// Returns the port of the first nsp or nsps connection, or 0 when there is none.
			if ((cDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nsp)
					|| (cDetails.getDriverType() == fConnectionDetails.PROTOCOL_IDENTIFIER.nsps)) {
				return cDetails.getPort();
			}
		}
		return 0;
	}

	/**
	 * Getter method to return the connections that this realm represents
	 * 
	 * @return the connections that this realm represents
	 **/
	public Vector<fConnectionDetails> getConnections() {
		// Returns the held vector itself, so changes made by the caller change this realm.
		return this.myConnections;
	}

	/**
	 * Getter method to return the name that this realm represents
	 * 
	 * @return the name that this realm represents
	 **/
	public String getName() {
		return this.name;
	}

	/**
	 * Setter method to set the name for the namespace
	 * 
	 * @param name
	 *            the namespace to represent
	 **/
	public void setName(String name) throws Exception {
		this.name = nConstants.validate(name);
	}

	/**
	 * Getter method to return the path to the mounted Realm Projection that this
	 * realm represents
	 * 
	 * @return the path to the mounted Realm Projection that this realm
	 *         represents
	 **/
	public String getMountPoint() {
		return this.myMountPoint;
	}

	public byte[] getPublicKey() {
		return myPublicKey;
	}

	public void setPublicKey(byte[] publicKey) {
		this.myPublicKey = publicKey;
	}

	/**
	 * Setter method to set the path to the mounted Realm Projection for the
	 * namespace
	 * 
	 * @param mountPoint
	 *            the path to a Natural realm
	 **/
	public void setMountPoint(String mountPoint) throws nIllegalArgumentException {
		// An empty string clears the mount point. Any other value gets a leading "/" before
		// validation, so "a/b" is validated as "/a/b". Failures are rethrown with the message
		// only.
		if (mountPoint != null && mountPoint.length() == 0) {
			this.myMountPoint = null;
		} else {
			try {
		this.myMountPoint = nConstants.validateMountPoint("/" + mountPoint);
			} catch (Throwable t) {
				throw new nIllegalArgumentException(t.getMessage());
			}
		}
	}

	/**
	 * Read in the externalisable data from the stream.
	 * 
	 * @param in
	 *            the input stream to parse out the data for this object
	 * @exception IOException
	 *                if the stream cannot be read.
	 */
	public void readExternal(fEventInputStream in) throws IOException {
		// Field order must mirror writeExternal: name, mount-point flag and value, connection
		// count and details, then key flag and bytes.
		name = in.readString();
		boolean processedPathSeperator = in.readBoolean();
		// When the flag is false, the current mount point is left unchanged.
		if (processedPathSeperator)
			this.myMountPoint = in.readString();

		int connectionsSize = in.readInt();
		// Connections are appended, so any already held are kept.
		for (int i = 0; i < connectionsSize; i++) {
			fConnectionDetails detail = new fConnectionDetails();
			detail.readExternal(in);
			this.myConnections.addElement(detail);
		}

		if(in.readBoolean()) {
			this.myPublicKey = in.readByteArray();
		} else
			this.myPublicKey = null;
	}

	/**
	 * Write out the externalisable data for the object.
	 * 
	 * @param out
	 *            the output stream to write this object to
	 * @exception IOException
	 *                if the stream cannot be written to.
	 */
	public void writeExternal(fEventOutputStream out) throws IOException {
		out.writeString(this.name);
		// A null mount point or key is written as a false flag with no value after it.
		if (this.myMountPoint == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeString(this.myMountPoint);
		}

		out.writeInt(this.myConnections.size());
		for (int i = 0; i < this.myConnections.size(); i++) {
			this.myConnectionDetails = this.myConnections.elementAt(i);
			this.myConnectionDetails.writeExternal(out);
		}

		if(this.myPublicKey != null) {
			out.writeBoolean(true);
			out.writeByteArray(this.myPublicKey);
		}
		else
			out.writeBoolean(false);
	}

	public boolean lessThan(long p1) {
		return false;
	}

	/**
	 * Determine if this is less than the object in question. Currently based on
	 * name comparison.
	 * 
	 * @param p1
	 *            the object in context to compare against
	 * @return true is this value is less than the given object
	 */
	public boolean lessThan(Object p1) {
		return compare(p1) < 0;
	}

	/**
	 * Equality is by name only, so a realm also equals a String holding the same name.
	 */
	public boolean equals(Object o) {
		return compare(o) == 0;
	}

	public int hashCode() {
		return this.name.hashCode();
	}

	/**
	 * Compares the argument's name against this name. With this "b" and argument "a" the result is
	 * negative, so lessThan returns true. Any other type gives 1: never equal, never less.
	 */
	private int compare(Object o) {
		if (o instanceof nRealm) {
			return ((nRealm) o).name.compareTo(this.name);
		} else if (o instanceof String) {
			return ((String) o).compareTo(this.name);
		} else {
			return 1;
		}
	}

	/**
	 * Realms are not compared against numeric values.
	 * 
	 * @param l1
	 *            the value to compare to
	 * @return always false
	 */
	public boolean equals(long l1) {
		return false;
	}
}
