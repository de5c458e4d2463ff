/*
 * Pairs a subject with a privilege code and keeps a usage count of how many holders share the
 * entry. Only the subject and privilege are serialized; the count is not.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fAclEntry
  implements fExternalable
{
  private fSubject mySubject;
  private long myPriv;
  private int myUsageCount;

  public fAclEntry(fSubject aSubject, long aPriv)
  {
    this.mySubject = aSubject;
    this.myPriv = aPriv;
    // Starts at 1 because the entry is created for its first user.
    this.myUsageCount = 1;
  }

  public fAclEntry()
  {
    // Uses -1 as the privilege until readExternal or setPriv supplies one; the subject stays null
    // until then.
    this.myPriv = -1L;
    this.myUsageCount = 1;
  }

  public int getUsageCount()
  {
    return this.myUsageCount;
  }

  public void setUsageCount(int aUsageCount) {
    this.myUsageCount = aUsageCount;
  }

  public int incrementUsageCount()
  {
    return ++this.myUsageCount;
  }

  public int decrementUsageCount()
  {
    return --this.myUsageCount;
  }

  /**
   * The usage count is not read, so a deserialized entry keeps the count it already held, which is
   * 1 for a newly constructed one.
   */
  public void readExternal(fEventInputStream aInput) throws IOException
  {
    this.mySubject = fSubject.parseFromExternal(aInput);
    this.myPriv = aInput.readLong();
  }

  public void writeExternal(fEventOutputStream aOutput) throws IOException
  {
    this.mySubject.writeExternal(aOutput);
    aOutput.writeLong(this.myPriv);
  }

  /**
   * The 8 accounts for the long privilege written after the subject.
   */
  public int getSize()
  {
    return this.mySubject.getSize() + 8;
  }

  public fSubject getSubject()
  {
    return this.mySubject;
  }

  public long getPriv()
  {
    return this.myPriv;
  }

  public void setPriv(long aPriv)
  {
    this.myPriv = aPriv;
  }

  public String toString()
  {
    return this.mySubject.toString() + " Priv:" + this.myPriv + " Usage Count:" + this.myUsageCount;
  }
}
