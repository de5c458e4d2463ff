// Stand-in for the user principal of the outside JAAS library (com.zallador.security.jaas), which
// no registry serves: the authenticated user name a JAAS login module puts in the subject.
package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

public class SagUserPrincipal implements Principal, Serializable
{
  private static final long serialVersionUID = 1L;

  private final String myName;

  public SagUserPrincipal(String name)
  {
    myName = name;
  }

  public String getName()
  {
    return myName;
  }

  public boolean equals(Object o)
  {
    return (o instanceof SagUserPrincipal) && myName.equals(((SagUserPrincipal) o).myName);
  }

  public int hashCode()
  {
    return myName.hashCode();
  }

  public String toString()
  {
    return "SagUserPrincipal[" + myName + "]";
  }
}
