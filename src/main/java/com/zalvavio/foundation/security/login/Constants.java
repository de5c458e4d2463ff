/*
 * Holds shared login values: a logger named after this package and the UTF-8 bytes of the literal
 * header start marker.
 */
package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.logger.fLogging;
import com.zalvavio.foundation.logger.fLoggingFactory;

import java.nio.charset.StandardCharsets;

public class Constants {

  public static final fLogging logger = fLoggingFactory.getLogger(Constants.class.getPackage().getName());

  public static final byte[] UM_HEADER_START = "SAG_UM".getBytes(StandardCharsets.UTF_8);

}
