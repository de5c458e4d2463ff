/*
 * Holds user attributes in memory, one map per user keyed by attribute name; setAttribute replaces
 * an attribute of the same name, and both methods lock the instance.
 */
package com.zalvavio.foundation.security.auth;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory user directory: the attributes of each user, by attribute name.
 */
public class fMemoryDirectory
{
  private final Map<String, Map<String, fAttribute>> myUsers = new HashMap<String, Map<String, fAttribute>>();

  public synchronized void setAttribute(String userName, fAttribute attribute)
  {
    myUsers.computeIfAbsent(userName, k -> new HashMap<String, fAttribute>()).put(attribute.getName(), attribute);
  }

  public synchronized fAttribute getAttribute(String userName, String attributeName)
  {
    Map<String, fAttribute> attributes = myUsers.get(userName);
    // An unknown user and an unknown attribute both give null.
    return attributes == null ? null : attributes.get(attributeName);
  }
}
