package com.zalvavio.foundation.security;

/**
 * Manages a collection of fSubject <username,host> groups
 * 
 */
public interface fSecurityGroupManager {
   /**
    * Returns a group described by name
    * 
    * @param name
    *           name of group
    * 
    * @return fSubject for this name
    */
   public fAclGroup getGroup(String name);
}
