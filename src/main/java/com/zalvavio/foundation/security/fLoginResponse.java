package com.zalvavio.foundation.security;

import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

/**
 * The response returned when a user has been authenticated.
 * 
 */
public interface fLoginResponse {
   /**
    * Checks if the login previously done on the context was a success or
    * failure. This is set once the login function returns from login
    * 
    * @return true if authentication was successful, else false.
    */
   boolean authenticated();

   /**
    * Checks to see if the response has been intercepted or not.
    * 
    * @return true if the response has been intercepted, else false.
    */
   boolean isIntercepted();

   /**
    * Gets the fReleaseIdentifiers of this release.
    * 
    * @return the fReleaseIdentifiers of this release.
    */
   ReleaseIdentifiers getRelease();

   /**
    * Gets the connection mode reported with this login response. Nothing in this interface says
    * whether it may be null, so callers should not assume a value is always present.
    */
   ConnectionMode getConnectionMode();

   /**
    * Gets the release Identifier of the other node when using ReverseConnect
    * driverstack
    * 
    * @return the release Identifier of the other node or null if not reverse
    *         connect connected to nirvana
    */
   ReleaseIdentifier getRemoteRelease();
}
