package com.zalvavio.foundation.security.auth;

/**
 * A named value stored for a user in a directory, for example its PASSWORD.
 */
public class fAttribute
{
  private final String myName;
  /**
   * Any object, kept as given and not copied.
   */
  private final Object myValue;

  public fAttribute(String name, Object value)
  {
    myName = name;
    myValue = value;
  }

  public String getName()
  {
    return myName;
  }

  public Object getValue()
  {
    return myValue;
  }
}
