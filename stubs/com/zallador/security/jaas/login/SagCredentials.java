// Stand-in for the credentials class of the outside JAAS library (com.zallador.security.jaas),
// which no registry serves: user name, password, client certificate chain, extended properties
// and connect header fields handed to a JAAS login.
package com.zallador.security.jaas.login;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public class SagCredentials implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String myUserName;
  private char[] myPassword;
  private X509Certificate[] myCertChain;
  private final Map<String, Object> myExtendedProperties = new HashMap<String, Object>();
  private final Map<String, String> myHeaderFields = new HashMap<String, String>();

  public String getUserName()
  {
    return myUserName;
  }

  public void setUserName(String userName)
  {
    myUserName = userName;
  }

  public char[] getPassword()
  {
    return myPassword;
  }

  public void setPassword(char[] password)
  {
    myPassword = password;
  }

  public void setX509CertChain(X509Certificate[] chain)
  {
    myCertChain = chain;
  }

  public Object getExtendedProperty(String key)
  {
    return myExtendedProperties.get(key);
  }

  public void setExtendedProperty(String key, Object value)
  {
    myExtendedProperties.put(key, value);
  }

  public boolean hasExtendedProperty(String key)
  {
    return myExtendedProperties.containsKey(key);
  }

  public void setHeaderFields(Map<String, String> headers)
  {
    myHeaderFields.putAll(headers);
  }

  public String toString()
  {
    return "SagCredentials[user=" + myUserName + ", cert=" + (myCertChain != null) + ", props=" + myExtendedProperties.keySet() + "]";
  }
}
