package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fException;

/**
 * <p>
 * An interface tagged onto secure objects allowing access to secure ACL
 * functionality
 * </p>
 *
 */
public interface fSecureObject {
   /**
    * Adds a permission to an acl
    * 
    * @param badge
    *           badge that the permission is applied to
    * @param group associated with badge.
    * @param acl
    *           acl number
    * 
    * @return if successful
    * @throws com.zalvavio.foundation.base.fException
    *            if an error occurs
    */
   boolean add(fSubject badge, fSubject group, long acl) throws fException;

   /**
    * Removes a permission from an acl
    * 
    * @param badge
    *           badge that the permission is applied to
    * @param group
    *           associated with badge
    * @param acl
    *           acl number
    * 
    * @return if successful
    * @throws com.zalvavio.foundation.base.fException
    *            if an error occurs
    */
   boolean remove(fSubject badge, fSubject group, long acl) throws fException;

   /**
    * checks if a permission is applied
    *
    * @param badge
    *           badge that the permission is applied to
    * @param acl
    *           acl number
    * @param superuserOverride
    *           allow the default hostname account to be applied
    * 
    * @return if successful
    * @throws com.zalvavio.foundation.base.fException
    *            if an error occurs
    */
   boolean check(fSubject badge, long acl, boolean superuserOverride) throws fException;

   /**
    * Returns the name of the acl
    *
    *
    * @return corresponding acl name
    */
   String getACLName(long acl);

   /**
    * Returns the description of the acl
    *
    * @param acl
    *           acl name
    *
    * @return corresponding acl description
    */
   String getACLDescription(long acl);

   /**
    * Returns a list of all of the acl names
    *
    * @return acl name array
    */
   String[] getACLNames();

   /**
    * Returns a list of all of the associated correct acl descriptions
    *
    * @return corresponding acl description array
    */
   String[] getACLDescriptions();

   /**
    * Returns the Maximum value of an acl (ie if there's 3 acl's will return
    * 0x4)
    *
    * @return highest acl value
    */
   long getMaxLevel();

   /**
    * Fills in the fSubject of the "everyone" user
    * 
    * @return a fsubject of "everyone"
    */
   fSubject getEveryone();
}
