package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;

/**
 * Class describing a subject principal, essentially a unique username
 * 
 */
public class fPrincipal implements fExternalable {
   private String m_Name = null;
   private byte[] m_NameBytes = null;

   /**
    * Constructor
    * 
    * @param name a unique name describing the user
    */
   public fPrincipal(String name) {
      // The name is lower-cased before sanitising, so equals ignores the caller's case. A null
      // name throws inside, is logged, and leaves both fields null.
      try {
         m_Name = fReverseDNSUtility.sanitiseV6(name.toLowerCase());
         m_NameBytes = fStringByteConverter.convert(m_Name);
      } catch (Throwable th) {
         fConstants.logger.error(th);
      }
   }

   /**
    * Only the name is set here; m_NameBytes stays null until readExternal fills it.
    */
   public fPrincipal() {
      m_Name = "anonymous";
   }

   /**
    * Gets the name of the principal
    * 
    * @return name
    */
   public String getName() {
      return m_Name;
   }

   /**
    * Returns the name of this <code>Principal</code>.
    * 
    * @return the name of this <code>Principal</code>.
    * 
    */
   public String toString() {
      return m_Name;
   }

   /**
    * Compares the specified Object with this <code>Principal</code> for
    * equality. Returns true if the given object is also a <code>Principal</code>
    * and the two Principals have the same name.
    * 
    * @return true if the supplied object is equal to this principal
    */
   public boolean equals(Object o) {
      if (o instanceof fPrincipal) {
         fPrincipal that = (fPrincipal) o;
         return m_Name.equals(that.m_Name);
      }
      return false;
   }

   public void readExternal(fEventInputStream is) throws IOException {
      m_NameBytes = is.readByteArray();
      // Unlike the constructor, the read name is not lower-cased.
      m_Name = fReverseDNSUtility.sanitiseV6(fStringByteConverter.convert(m_NameBytes));
      // The trailing hash written by writeExternal is read and discarded.
      is.readInt();
   }

   public void writeExternal(fEventOutputStream os) throws IOException {
      os.writeByteArray(m_NameBytes);
      os.writeInt(m_Name.hashCode());
   }

   public int getSize() {
      // 4 counts the hash int, plus one per name byte.
      return 4 + m_NameBytes.length;
   }
}
