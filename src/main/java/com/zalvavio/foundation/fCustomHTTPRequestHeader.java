package com.zalvavio.foundation;

/**
 * A user defined HTTP request header, with the HTTP connections it applies to. Headers are
 * told apart by name only, so a set holds one value per header name.
 */
public class fCustomHTTPRequestHeader
{
  public static enum fHeaderConnectionScope
  {
    ALL_CONNECTIONS, CONNECT_CONNECTION, POST_CONNECTION
  }

  private final String myHeader;
  private final String myValue;
  private final fHeaderConnectionScope myScope;

  public fCustomHTTPRequestHeader(String header, String value, fHeaderConnectionScope scope)
  {
    myHeader = header;
    myValue = value;
    myScope = scope;
  }

  public String getHeader()
  {
    return myHeader;
  }

  public String getValue()
  {
    return myValue;
  }

  public fHeaderConnectionScope getHeaderConnectionScope()
  {
    return myScope;
  }

  /**
   * Hash and equality use only the header name, compared case-sensitively, so headers that differ
   * only in value or scope are equal. A null name makes both methods throw NullPointerException.
   */
  public int hashCode()
  {
    return myHeader.hashCode();
  }

  public boolean equals(Object object)
  {
    return (object instanceof fCustomHTTPRequestHeader) && myHeader.equals(((fCustomHTTPRequestHeader) object).myHeader);
  }
}
