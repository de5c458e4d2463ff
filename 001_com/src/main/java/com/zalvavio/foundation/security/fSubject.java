/*
 * Represents a security identity as an ordered list of fPrincipal names of the form user@host. It
 * also carries a permission mask, a group flag and an authenticated flag that is fixed when the
 * object is built. Constructors and stream reads fill the principal vector and set m_key from the
 * first principal, and toString, getKey, getHost and getUser all derive from that key. The byte
 * and ByteArrayWrapper accessors convert the user and per-principal names on first use and keep
 * the results. writeExternal always emits the form tagged Subject, which readExternal and
 * parseFromExternal read back; parseFromExternal also accepts a legacy tag of 1 and builds an
 * fAclGroup for tag Group.
 */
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
 * Class used for describing the security information associated with a session,
 * and in ACL's. This is described as a list of <username,machineName>
 * principals.
 * 
 */
public class fSubject implements fExternalable {

   /**
    * Wire tag written by writeExternal; readExternal reads a mask and then a principal count after
    * it.
    */
   public static final int Subject = 0;

   /**
    * Wire tag for a group: readExternal reads only the mask and sets _isGroup, and
    * parseFromExternal builds an fAclGroup instead.
    */
   public static final int Group = 2;

   /**
    * Set once by a constructor; the forms without a flag pass false, and the copy constructor
    * takes the source's value.
    */
   private final boolean isAuthenticated;

   /**
    * Name of the first principal, or, for the String constructors, the sanitised input, which is
    * not lowercased while the stored principal is; toString fills it when null.
    */
   String m_key = null;

   private String myHost = null;

   private String myUser = null;

   private byte[] myHostByte;

   private byte[] myUserByte;

   private byte[][] myPrincipalByte;

   private ByteArrayWrapper myUserWrapper;

   private ByteArrayWrapper[] myPrincipalWrapper;

   /**
    * Used to contain the permission bit mask that specifies the rights this
    * badge has
    */
   protected long mask = 0;

   private final Vector<fPrincipal> m_Principals = new Vector<fPrincipal>(1);

   private boolean _isGroup = false;

   public fSubject() {
      this(false);
   }

   private fSubject(boolean isAuthenticated) {
      this.isAuthenticated = isAuthenticated;
   }

   public fSubject(Collection<fPrincipal> principals) {
      this(principals, false);
   }

   /**
    * The key is read from the first element, so the collection's iteration order decides which
    * principal names the subject.
    */
   public fSubject(Collection<fPrincipal> principals, boolean isAuthenticated) {
      m_Principals.addAll(principals);
      m_key = m_Principals.elementAt(0).toString();
      this.isAuthenticated = isAuthenticated;
   }

   public fSubject(String principal) {
      this(principal, false);
   }

   /**
    * The string is sanitised for m_key and then lowercased and sanitised again inside fPrincipal,
    * so m_key can differ in case from the principal's name.
    */
   public fSubject(String principal, boolean isAuthenticated) {
      this(isAuthenticated);
      m_key = fReverseDNSUtility.sanitiseV6(principal);
      fPrincipal p = new fPrincipal(m_key);
      m_Principals.add(p);
   }

   public fSubject(String user, String host) {
      this(user, host, false);
   }

   public fSubject(String user, String host, boolean isAuthenticated) {
      // Joins the parts with "@", so ("bob", "h1") gives the single principal string bob@h1 before
      // sanitising.
      this(user + "@" + host, isAuthenticated);
   }

   /**
    * Shares the fPrincipal objects of s rather than copying them, and leaves the byte and wrapper
    * caches empty so they are rebuilt on demand.
    */
   public fSubject(fSubject s) {
      this(s.isAuthenticated);
      this.myHost = s.myHost;
      this.myUser = s.myUser;
      this._isGroup = s._isGroup;
      if (s.m_Principals != null) {
         this.m_Principals.addAll(s.m_Principals);
         this.m_key = m_Principals.elementAt(0).toString();
      }
   }

   public boolean isGroup() {
      return _isGroup;
   }

   public Vector<fPrincipal> getPrincipals() {
      return m_Principals;
   }

   public String getKey() {
      return toString();
   }

   /**
    * Caches the text after the first "@" of the key; with no "@" indexOf gives -1, so the whole
    * key is returned: "bob@h1" gives "h1", "*" gives "*".
    */
   public synchronized String getHost() {
      if (myHost == null) {
         String z = getKey();
         myHost = z.substring(z.indexOf("@") + 1);
      }
      return myHost;
   }

   public byte[] getHostByte() {
      if (myHostByte == null) {
         myHostByte = fStringByteConverter.convert(getHost());
      }
      return myHostByte;
   }

   public ByteArrayWrapper getUserByteWrapper() {
      if (myUserWrapper == null) {
         myUserWrapper = new ByteArrayWrapper(getUserByte());
      }
      return myUserWrapper;
   }

   public byte[] getUserByte() {
      if (myUserByte == null) {
         myUserByte = fStringByteConverter.convert(getUser());
      }
      return myUserByte;
   }

   /**
    * Holds the user part of each principal, converted once per index; the array is sized to the
    * principal count at the first call, so the index must be below that count.
    */
   public byte[] getPrincipalByte(int principal) {
      if (myPrincipalByte == null) {
         myPrincipalByte = new byte[m_Principals.size()][];
      }
      if (myPrincipalByte[principal] == null) {
         myPrincipalByte[principal] = fStringByteConverter.convert(getUser(getPrincipal(principal)));
      }
      return myPrincipalByte[principal];
   }

   /**
    * Wraps the cached bytes from getPrincipalByte for each index under the same sizing rule.
    */
   public ByteArrayWrapper getPrincipalByteWrapper(int principal) {
      if (myPrincipalWrapper == null) {
         myPrincipalWrapper = new ByteArrayWrapper[m_Principals.size()];
      }
      if (myPrincipalWrapper[principal] == null) {
         myPrincipalWrapper[principal] = new ByteArrayWrapper(getPrincipalByte(principal));
      }
      return myPrincipalWrapper[principal];
   }

   private fPrincipal getPrincipal(int pos) {
      if (pos >= m_Principals.size()) {
         return null;
      }
      return m_Principals.elementAt(pos);
   }

   /**
    * Indexes at or past the count give null, while negative ones are passed on to the vector.
    */
   public fPrincipal getPrincipalUser(int pos) {
      if (pos >= m_Principals.size()) {
         return null;
      }
      return m_Principals.elementAt(pos);
   }

   public int getNumberOfPrincipals() {
      return m_Principals.size();
   }

   /**
    * Caches the text before the first "@"; when "@" is missing or comes first, myUser stays null,
    * so null is returned and the scan repeats on each call. "bob@h1" gives "bob".
    */
   public String getUser() {
      if (myUser == null) {
         String z = getKey();
         int num = z.indexOf("@");
         if (num > 0) {
            myUser = z.substring(0, num);
         }
      }
      return myUser;
   }

   public String getUser(fPrincipal z) {
      if (z == null) {
         return "";
      }
      int num = z.toString().indexOf("@");
      if (num > 0) {
         return z.toString().substring(0, num);
      }
      return z.toString();
   }

   /**
    * Returns the key of this subject, or the name if it is a group.
    * 
    * @return the key of this subject.
    */
   public String toString() {
      // A group's key is its name, which is m_key itself, so groups never fall through to the
      // principal lookup.
      if (isGroup()) {
         return getName();
      }

      if (m_key == null) {
         m_key = m_Principals.elementAt(0).toString();
      }
      return m_key;
   }

   /**
    * Returns a hashcode for the key.
    * 
    * @return a hashcode for the key.
    */
   public int hashCode() {
      // Uses the first principal's name, as equals compares principals; with none, falls back to
      // m_key and throws NullPointerException while m_key is unset, as on a no-arg subject not yet read.
      return (m_Principals.size() == 0 ? m_key : m_Principals.elementAt(0).toString()).hashCode();
   }

   /**
    * Compares this object against the specified object. The result is
    * <code>true</code> if the object is an fSubject with equal principals in
    * the same order; false if not.
    * 
    * @return true if this object is the same as the obj argument; false
    *         otherwise.
    */
   public boolean equals(Object obj) {
      if (obj == this) {
         return true;
      }

      if ((obj instanceof fSubject) == false) {
         return false;
      }
      fSubject that = (fSubject) obj;

      if (that.canEqual(this) == false) {
         return false;
      }

      if (this.m_Principals.size() != that.m_Principals.size()) {
         return false;
      }

      // Order matters: [a, b] and [b, a] have the same size but fail this element-by-element
      // check.
      for (int i = 0; i < m_Principals.size(); i++) {
         if (m_Principals.get(i).equals(that.m_Principals.get(i)) == false) {
            return false;
         }
      }
      return true;
   }

   private boolean canEqual(Object other) {
      return (other instanceof fSubject);
   }

   public void readExternal(fEventInputStream is) throws IOException {
      int entryCount = is.readInt();
      // Values above 3 are rejected; 1 is the legacy form whose value is itself the principal
      // count with no mask, and any other value is followed by the mask.
      if (entryCount > 3) {
         throw new IOException("Unexpected value");
      }
      if (entryCount == 1) {
         readExternalfSubject(is, entryCount);
      } else {
         this.mask = is.readLong();
         // Only tag 2 marks a group, whose data ends after the mask; other tags read a principal
         // count next.
         this._isGroup = entryCount == Group;
         if (!isGroup()) {
            readExternalfSubject(is, is.readInt());
         }
      }
   }

   void readExternalfSubject(fEventInputStream is, int entryCount) throws IOException {
      int entries = entryCount;
      for (int i = 0; i < entries; i++) {
         fPrincipal p = new fPrincipal();
         p.readExternal(is);
         m_Principals.add(p);
      }
      // A trailing flag announces a member block of string and byte-array pairs, which is read and
      // discarded so the stream stays aligned.
      boolean read = is.readBoolean();
      if (read) {
         int members = is.readInt();
         for (int i = 0; i < members; i++) {
            is.readString();
            is.readByteArray();
         }
      }
      m_key = m_Principals.elementAt(0).toString();
   }

   public static fSubject parseFromExternal(fEventInputStream is) throws IOException {
      int version = is.readInt();
      fSubject z;
      // Unlike readExternal, picks the concrete class from the tag and applies no upper bound to
      // it.
      if (version == Group) {
         z = new fAclGroup();
         z.mask = is.readLong();
         ((fAclGroup) z).readExternalfAclGroup(is);
      } else {
         z = new fSubject();
         if (version == 1) {
            z.readExternalfSubject(is, version);
         } else {
            z.mask = is.readLong();
            z.readExternalfSubject(is, is.readInt());
         }
      }
      return z;
   }

   /**
    * Always writes tag Subject and a false member flag, so readExternal reads it back through the
    * mask branch; the count and principals are written while holding the vector's lock.
    */
   public void writeExternal(fEventOutputStream os) throws IOException {
      os.writeInt(Subject);
      os.writeLong(mask);
      synchronized (m_Principals) {
         os.writeInt(m_Principals.size());
         if (m_Principals.size() != 0) {
            for (int i = 0; i < m_Principals.size(); i++) {
               fPrincipal p = m_Principals.elementAt(i);
               p.writeExternal(os);
            }

         }
      }
      os.writeBoolean(false);
   }

   public int getSize() {
      // Returns a fixed 4 + 1 = 5, whatever the number of principals.
      int size = 4;
      size += 1;
      return size;
   }

   public String getName() {
      return m_key;
   }

   public boolean isAuthenticated() {
      return isAuthenticated;
   }
}
