package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.util.Collection;

/**
 * This is a Subject that security calculations can be performed on 
 */
public class fSubject implements fExternalable {
	/** Different types of Subject */
	public final static int Subject = 0;
	/**
	 * Type code written first by the stream methods; readExternal treats version 2 as a group and
	 * 1 as the legacy single-principal form.
	 */
	public final static int Group = 2;

	private  final boolean isAuthenticated;
	
	/**
	 * Cached key; when null, toString derives it from the first principal, so a subject with no
	 * principals throws there.
	 */
	String m_key = null;
	private String myHost = null;
	private String myUser = null;
	private byte[] myHostByte;
	private byte[] myUserByte;
	private byte[][] myPrincipalByte;
	
	private ByteArrayWrapper myUserWrapper;
	private ByteArrayWrapper[] myPrincipalWrapper;
	protected long mask=0;
	private final Vector<fPrincipal> m_Principals = new Vector<fPrincipal>(1);
	private boolean _isGroup=false;
	
	/**
	 * Constructor
	 */
	public fSubject(){
		this(false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param isAuthenticated a boolean indicating whether or not the subject
	 * has been authenticated. If its not, the subject can only be used for 
	 * authorisation if the target is some 'guest' resource/principal.
	 * @see fDefaultSecureObject
	 */
	private fSubject(boolean isAuthenticated){
		this.isAuthenticated = isAuthenticated;
	}
	
	/**
	 * Constructor
	 * 
	 * @param collection a Collection of fPrincipal's
	 */
	public fSubject(Collection<fPrincipal> collection, boolean isAuthenticated) {
		this(isAuthenticated);
		m_Principals.addAll(collection);
		// Throws if the collection is empty, because the key is taken from the first principal.
		m_key = m_Principals.elementAt(0).toString();
	}

	/**
	 * Constructor
	 * 
	 * @param key the string representation of this Subject instance
	 * @param isAuthenticated a boolean indicating whether the subject
	 * is intended to be used with an authenticated or anonymous connection
	 * @see fDefaultSecureObject
	 */
	public fSubject(String key, boolean isAuthenticated) {
		this(isAuthenticated);
		// The key is passed through sanitiseV6 before it becomes the sole principal, so getKey may
		// differ from the argument given.
		m_key = fReverseDNSUtility.sanitiseV6(key);
		fPrincipal principal = new fPrincipal(m_key);
		m_Principals.add(principal);
	}
	
	/**
	 * Constructor
	 * 
	 * @param key the string representation of this Subject instance
	 */
	public fSubject(String key) {
		this(key, false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param user the User part of this subject
	 * @param host the Host part of this subject
	 * @param isAuthenticated a boolean indicating whether the subject
	 * is intended to be used with an authenticated or anonymous connection
	 * @see fDefaultSecureObject
	 */
	public fSubject(String user, String host, boolean isAuthenticated){
		// Joined as "user@host"; getUser and getHost split the key at the first '@'.
		this(user+ "@" + host, isAuthenticated);
	}

	/**
	 * Constructor
	 * 
	 * @param user the User part of this subject
	 * @param host the Host part of this subject
	 */
	public fSubject(String user, String host){
		this(user, host, false);
	}
	
	/**
	 * Constructor
	 * 
	 * @param collection a Collection of fPrincipal's
	 */
	public fSubject(Collection<fPrincipal> collection) {
		this(collection, false);
	}

	
	/**
	 * Constructor
	 * 
	 * @param subject a Subject to clone to create this Subject instance
	 */
	public fSubject(fSubject subject) {
		// Copies host, user, group flag and principals, but not the byte caches, the wrappers or
		// the mask.
		this(subject.isAuthenticated);
		myHost=subject.myHost;
		myUser=subject.myUser;
		_isGroup = subject._isGroup;
		m_Principals.addAll(subject.m_Principals);
		m_key = m_Principals.elementAt(0).toString();
	}

	
	/**
	 * Accessor
	 * 
	 * @return boolean isGroup
	 */
	public boolean isGroup() {
		return _isGroup;
	}
	
	/**
	 * Accessor
	 * 
	 * @return Vector of fPrincipal's
	 */
	public Vector<fPrincipal> getPrincipals() {
		return m_Principals;
	}
	
	public String getKey() {
		return this.toString();
	}

	public synchronized String getHost(){
		if (myHost==null){
			String key = getKey();
			// With no '@', indexOf gives -1, so the whole key becomes the host.
			myHost = key.substring(key.indexOf("@")+1);			
		}
		return myHost;
	}
	
	
	public byte[] getHostByte(){
		if (myHostByte==null){
			myHostByte=fStringByteConverter.convert(getHost());
		}
		
		return myHostByte;
	}
	
	
   public ByteArrayWrapper getUserByteWrapper(){
       if (myUserWrapper==null){
           myUserWrapper=new ByteArrayWrapper(getUserByte());
       }
       
       return myUserWrapper;
   }
	
	public byte[] getUserByte(){
		if (myUserByte==null){
			myUserByte=fStringByteConverter.convert(getUser());
		}
		
		return myUserByte;
	}
	

	public byte[] getPrincipalByte(int index){
		if (myPrincipalByte==null){
			// The cache is sized from the principal count at first use; principals added later
			// fall outside it and throw.
			myPrincipalByte=new byte[m_Principals.size()][];
		}
		if (myPrincipalByte[index]==null){
			myPrincipalByte[index]=fStringByteConverter.convert(getUser(getPrincipal(index)));
		}
		
		return myPrincipalByte[index];
	}
	
   public ByteArrayWrapper getPrincipalByteWrapper(int index){
       if (myPrincipalWrapper==null){
           myPrincipalWrapper=new ByteArrayWrapper[m_Principals.size()];
       }
       if (myPrincipalWrapper[index]==null){
           myPrincipalWrapper[index]=new ByteArrayWrapper(getPrincipalByte(index));
       }
       
       return myPrincipalWrapper[index];
   }
	
	
	private fPrincipal getPrincipal(int index) {
		// Only an index equal to or above size+1 returns null; index == size still reaches
		// elementAt and throws.
		if (index>m_Principals.size()){
			return null;
		}
		return m_Principals.elementAt(index);
	}
	
	public int getNumberOfPrincipals(){
	    return m_Principals.size();
	}

	
	public String getUser(){
		if (myUser==null){
			String key = getKey();
			int index = key.indexOf("@");
			// A key with no '@', or one starting with '@', leaves myUser null, and getUserByte
			// then converts null.
			if (index>0){
				myUser = key.substring(0, index);			
			}
		}
		return myUser;
	}
	
	/**
	 * For principal "alice@host" this returns "alice"; with no '@' it returns the whole name, and
	 * with null it returns "".
	 */
	public String getUser(fPrincipal principal){
		if (principal==null){
			return "";
		}
		int index = principal.toString().indexOf("@");
		if (index>0){
			return principal.toString().substring(0, index);			
		}
		return principal.toString();
	}
	
	public String toString() {
		// A group is named by getName rather than by its principals.
		if(isGroup()){
			return getName();
		}
		
		if (m_key==null){
			m_key = m_Principals.elementAt(0).toString();
		}
		return m_key;
	}
	
	public int hashCode() {
		// Uses the first principal's name, as equals compares principals; with none, falls back to
		// m_key and throws while m_key is still null.
		return (m_Principals.size() == 0 ? m_key : m_Principals.elementAt(0).toString()).hashCode();
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof fSubject)) {
		    return false;
		}
		fSubject objSub = (fSubject) obj;
		if (!objSub.canEqual(this)) {
		    return false;
		}

		
		if (m_Principals.size() != objSub.m_Principals.size()){
			return false;
		}
		
		// Order matters: the same principals in a different order are not equal.
		for (int i=0;i<m_Principals.size();i++){
			if (!m_Principals.get(i).equals(objSub.m_Principals.get(i))){
				return false;
			}
		}
		
		return true;
	}


    private boolean canEqual(Object obj) {
        return obj instanceof fSubject;
    }

	
	/**
	 *  
	 * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	public void readExternal(fEventInputStream stream) throws IOException {

		int version = stream.readInt();
		
		// Versions above 3 are refused; 0 and 3 are read like 2 but not flagged as a group.
		if (version > 3){
			throw new IOException("Unexpected value");
		}
		
		// type 1 carries a single principal and no mask
		if (version == 1) {
			readExternalfSubject(stream, version);
		} else {
			mask = stream.readLong();
			// A group stops after the mask here; its principals are not read by this method.
			_isGroup = (version==Group);
			if (!isGroup()) {
				int size = stream.readInt();
				// Passing the version (1) as the count reads exactly one principal.
				readExternalfSubject(stream, size);
			}
		}

	}
	
	/**
	 * @param stream
	 * @throws IOException
	 */
	void readExternalfSubject(fEventInputStream stream, int count) throws IOException {
		for (int i = 0; i < count; i++) {
			fPrincipal p = new fPrincipal();
			p.readExternal(stream);
			m_Principals.add(p);
		}
		
		// extra key/value fields are read and discarded
		if (stream.readBoolean()) {
			int fields = stream.readInt();
			for (int i = 0; i < fields; i++) {
				stream.readString();
				stream.readByteArray();
			}
		}
		// The key comes from the first principal read, so a count of zero throws here.
		m_key = m_Principals.elementAt(0).toString();
	}
	
	/**
	 * @param stream
	 * @throws IOException
	 */
	public static fSubject parseFromExternal(fEventInputStream stream) throws IOException {
		int type = stream.readInt();
		fSubject subject;
		if (type==Group){
			subject = new fAclGroup();
			// The mask is read here before the group body, matching the version 2 layout.
			subject.mask = stream.readLong();
			((fAclGroup)subject).readExternalfAclGroup(stream);
		} else {
			subject = new fSubject();
			if (type==1){
				subject.readExternalfSubject(stream, type);
			} else {
				subject.mask = stream.readLong();
				subject.readExternalfSubject(stream, stream.readInt());
			}
		}

		return subject;
	}
	
	/**
	 *  
	 * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal(fEventOutputStream stream) throws IOException {
		// Always writes type 0 with mask, count, principals and a false field flag, so groups must
		// override this to round-trip.
		stream.writeInt(Subject);
		stream.writeLong(mask);

		// Holding the lock keeps the count written equal to the number of principals written.
		synchronized (m_Principals) {
			stream.writeInt(m_Principals.size());

			if (m_Principals.size() != 0) {
				for (int i = 0; i < m_Principals.size(); i++) {
					m_Principals.elementAt(i).writeExternal(stream);
				}
			}
		}

		stream.writeBoolean(false);
	}

	
	
	/**
	 * @see com.zalvavio.foundation.base.fExternalable#getSize()
	 */
	public int getSize() {
		// A fixed estimate that does not depend on the principals or the mask.
		int size = 4;
			size++;
		return size;
	}

	public String getName() {
		return m_key; 
	}
	
	public boolean isAuthenticated(){
		return isAuthenticated;
	}
	
}
