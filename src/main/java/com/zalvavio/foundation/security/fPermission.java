package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;

/**
 * This interface is for permissions that are used by the aclManager. The
 * permissions must provide gettable fields that can identify what permission
 * they represent
 * 
 */
public interface fPermission extends fExternalable {
   /**
    * Returns the mask value for checking permission against.
    * 
    * @return mask value
    */
   public long getMask();

   /**
    * Returns the bit position of the permission
    * 
    * @return bit position as a int
    */
   public int getBitPosition();

}
