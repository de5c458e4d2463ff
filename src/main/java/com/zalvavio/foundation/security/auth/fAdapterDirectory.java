package com.zalvavio.foundation.security.auth;

import java.io.IOException;

import javax.naming.NamingException;

/**
 * The user directory that fAuthentication checks passwords against when authentication is enabled
 * without JAAS. The internal user repository (a user file) is the directory adapter.
 */
public abstract class fAdapterDirectory
{
  private static fAdapterDirectory sInstance;

  /**
   * Created on the first call, then the same instance is returned; synchronized so only one is
   * ever made.
   */
  public static synchronized fAdapterDirectory getInstance()
  {
    if (sInstance == null)
      sInstance = new fSAGInternalUserRepositoryAdapter();
    return sInstance;
  }

  /**
   * True if the user is known and the password is the user's password.
   */
  public abstract boolean verifyPassword(String userName, String password) throws NamingException, IOException;
}
