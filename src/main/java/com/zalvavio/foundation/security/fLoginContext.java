package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;

import java.io.IOException;

/**
 * One side of a login handshake, run by fDriver.authenticate over the driver's event streams.
 */
public interface fLoginContext
{
  /**
   * Both streams belong to the given driver. Either declared exception ends the login without
   * returning a response.
   */
  fLoginResponse login(fDriver driver, fEventInputStream input, fEventOutputStream output) throws IOException, fAuthenticationException;
}
