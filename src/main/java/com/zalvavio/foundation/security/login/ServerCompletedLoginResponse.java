/*
 * Carries the outcome of a finished server-side login: it always reports authenticated and not
 * intercepted, and returns the release, connection mode and remote peer's release exactly as
 * passed to the constructor.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.security.fLoginResponse;

/**
 * The server side implementation of the login response for EE servers
 *
 */
public class ServerCompletedLoginResponse implements fLoginResponse {

  private final ReleaseIdentifiers releaseIdentifiers;
  private final ReleaseIdentifier remoteReleaseIdentifier;
  private final ConnectionMode connectionMode;

  /**
   * Arguments are stored as given with no null checks, so a null here is returned unchanged by the
   * matching getter.
   */
  public ServerCompletedLoginResponse(ReleaseIdentifiers releaseIdentifiers, ConnectionMode connectionMode, final ReleaseIdentifier remoteReleaseIdentifier) {
    this.releaseIdentifiers = releaseIdentifiers;
    this.connectionMode = connectionMode;
    this.remoteReleaseIdentifier = remoteReleaseIdentifier;
  }

  @Override
  public boolean authenticated() {
    return true;
  }

  @Override
  public boolean isIntercepted() {
    return false;
  }

  @Override
  public ReleaseIdentifiers getRelease() {
    return releaseIdentifiers;
  }

  @Override
  public ConnectionMode getConnectionMode() {
    return connectionMode;
  }

  @Override
  public ReleaseIdentifier getRemoteRelease() {
    return remoteReleaseIdentifier;
  }

}
