/*
 * Extends fDefaultSecureObject with four test permissions coded 4 to 7. getACLNames and
 * getACLDescriptions each build, once, an array holding the parent's entries followed by this
 * class's four, and return that cached array on later calls. getMaxLevel reports MAX_LEVEL.
 */
package com.zalvavio.foundation.security;

import java.io.PrintStream;

public class TestSecureObject extends fDefaultSecureObject
{
  public static final long TEST_ADD = 4L;
  public static final long TEST_REMOVE = 5L;
  public static final long TEST_LIST = 6L;
  public static final long TEST_ADMIN = 7L;
  /**
   * Unlike the codes above it, this field is not final, so assigning to it changes what
   * getMaxLevel returns.
   */
  public static long MAX_LEVEL = 7L;

  /**
   * These names are appended after the parent's names in getACLNames, in this order.
   */
  protected String[] ACL_NAMES = { "Test Add Permission", 
    "Test Remove Permission", "Test List Permissions", 
    "Test Administrator" };

  protected String[] ACL_DESCRIPTIONS = { 
    "Test Add permissions to subjects", 
    "Test Remove permissions from subjects", 
    "Test List a subject permissions", 
    "Test Administer permissions for any subject" };

  private String[] combinedNames = null;

  private String[] combinedDescriptions = null;

  public static void main(String[] s)
    throws Exception
  {
  }

  public TestSecureObject()
  {
  }

  public TestSecureObject(fSubject aOwner)
  {
    super(aOwner);
  }

  public void init()
  {
    super.init();
  }

  /**
   * For each permission equal to one of the four test codes, prints its ACL name. Any other value
   * is skipped, and a duplicate is printed once for each time it appears.
   */
  public void dump(PrintStream aPS, long[] perms) {
    for (int i = 0; i < perms.length; i++) {
      long perm = perms[i];
      if (perm == TEST_ADMIN) {
        aPS.println(getACLName(TEST_ADMIN));
      }
      if (perm == TEST_ADD) {
        aPS.println(getACLName(TEST_ADD));
      }
      if (perm == TEST_REMOVE) {
        aPS.println(getACLName(TEST_REMOVE));
      }
      if (perm == TEST_LIST)
        aPS.println(getACLName(TEST_LIST));
    }
  }

  public String[] getACLNames()
  {
    // Built on the first call only; if the parent has 3 names, the result has length 7, with the
    // test names at indices 3 to 6.
    if (this.combinedNames == null) {
      String[] superACLN = super.getACLNames();
      int startSizeSN = superACLN.length;
      int lenSN = this.ACL_NAMES.length;
      this.combinedNames = new String[startSizeSN + lenSN];
      System.arraycopy(superACLN, 0, this.combinedNames, 0, startSizeSN);
      System.arraycopy(this.ACL_NAMES, 0, this.combinedNames, startSizeSN, lenSN);
    }
    return this.combinedNames;
  }

  public String[] getACLDescriptions()
  {
    // Built once in the same way as getACLNames, so the descriptions line up index by index with
    // the combined names.
    if (this.combinedDescriptions == null) {
      String[] superACLD = super.getACLDescriptions();
      int startSizeSD = superACLD.length;
      int lenSD = this.ACL_DESCRIPTIONS.length;
      this.combinedDescriptions = new String[startSizeSD + lenSD];
      System.arraycopy(superACLD, 0, this.combinedDescriptions, 0, startSizeSD);
      System.arraycopy(this.ACL_DESCRIPTIONS, 0, this.combinedDescriptions, startSizeSD, lenSD);
    }
    return this.combinedDescriptions;
  }

  public long getMaxLevel() {
    return MAX_LEVEL;
  }
}
