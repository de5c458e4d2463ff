// Stand-in for the JAAS callback handler of the outside JAAS library (com.zallador.security.jaas),
// which no registry serves: answers the name and password callbacks of a JAAS login module from
// the credentials it is given.
package com.zallador.security.jaas.login;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class SagCallbackHandler implements CallbackHandler
{
  private final SagCredentials myCredentials;

  public SagCallbackHandler(SagCredentials credentials)
  {
    myCredentials = credentials;
  }

  public void handle(Callback[] callbacks) throws UnsupportedCallbackException
  {
    for (Callback callback : callbacks)
    {
      if (callback instanceof NameCallback)
        ((NameCallback) callback).setName(myCredentials.getUserName());
      else if (callback instanceof PasswordCallback)
        ((PasswordCallback) callback).setPassword(myCredentials.getPassword());
      else
        throw new UnsupportedCallbackException(callback);
    }
  }
}
