/*
 * Process-wide singleton that shares fAclEntry objects, with at most one entry per subject and
 * privilege. createEntry returns an existing match with its count raised, or adds a new entry with
 * count 1. delEntry lowers the count and removes the entry at zero, dropping the subject key once
 * its list is empty. Subjects are looked up through the map, so fSubject's equals and hashCode
 * decide what counts as the same subject. The LinkedHashMap keeps subjects in insertion order for
 * toString; the mutating and lookup methods are synchronized, while toString and size are not.
 */
package com.zalvavio.foundation.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class fAclEntryFactory
{
  private static final fAclEntryFactory sMyFactory = new fAclEntryFactory();

  private final LinkedHashMap<fSubject, ArrayList<fAclEntry>> myEntries = new LinkedHashMap();

  public static fAclEntryFactory getInstance()
  {
    return sMyFactory;
  }

  /**
   * Looks up without touching the usage count; returns null when the subject or privilege is
   * unknown.
   */
  public synchronized fAclEntry findEntry(fSubject aSubject, long priv)
  {
    ArrayList<fAclEntry> entries = this.myEntries.get(aSubject);
    if (entries != null)
    {
      for (int i = 0; i < entries.size(); i++) {
        fAclEntry entry = entries.get(i);
        if (entry.getPriv() == priv) {
          return entries.get(i);
        }
      }
    }
    return null;
  }

  /**
   * After two createEntry calls the count is 2: the first delEntry leaves it at 1 and keeps the
   * entry, and the second takes it to 0 and removes it. The entry is returned either way, and null
   * is returned only when there is no match.
   */
  public synchronized fAclEntry delEntry(fSubject aSubject, long priv)
  {
    ArrayList<fAclEntry> entries = this.myEntries.get(aSubject);
    if (entries != null)
    {
      for (int i = 0; i < entries.size(); i++) {
        fAclEntry entry = entries.get(i);
        if (entry.getPriv() == priv) {
          int usageCount = entry.decrementUsageCount();
          if (usageCount == 0) {
            entries.remove(i);
            if (entries.size() == 0) {
              this.myEntries.remove(aSubject);
            }
          }
          return entry;
        }
      }
    }
    return null;
  }

  /**
   * A subject's list is created before the search, so a new subject always gets an entry in the
   * list that is stored in the map.
   */
  public synchronized fAclEntry createEntry(fSubject aSubject, long priv) {
    ArrayList<fAclEntry> entries = this.myEntries.get(aSubject);
    if (entries == null) {
      entries = new ArrayList<>();
      this.myEntries.put(aSubject, entries);
    }
    Iterator<fAclEntry> iter = entries.iterator();
    while (iter.hasNext()) {
      fAclEntry entry = iter.next();
      if (entry.getPriv() == priv) {
        entry.incrementUsageCount();
        return entry;
      }
    }
    fAclEntry entry = new fAclEntry(aSubject, priv);
    entries.add(entry);
    return entry;
  }

  public String toString() {
    StringBuilder buff = new StringBuilder();
    // This counts subjects, not entries; the per-subject entry counts follow on each line.
    buff.append("Number of entries : ").append(this.myEntries.size());
    Iterator<fSubject> keyIterator = this.myEntries.keySet().iterator();
    while (keyIterator.hasNext()) {
      fSubject key = keyIterator.next();
      ArrayList<fAclEntry> entries = this.myEntries.get(key);
      buff.append(" Subject : ").append(key.toString()).append(" has ").append(entries.size()).append("\n");
      Iterator<fAclEntry> iter = entries.iterator();
      while (iter.hasNext()) {
        fAclEntry entry = iter.next();
        buff.append("\t\t").append(entry.toString()).append("\n");
      }
    }
    return buff.toString();
  }

  public int size() {
    return this.myEntries.size();
  }

  /**
   * Private, so the only instance is sMyFactory.
   */
  private fAclEntryFactory()
  {
  }
}
