package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.utils.fSystemConfiguration;

/**
 * Driver-wide switches read once from the configuration: use the NSS PKCS11 provider for the SSL
 * crypto (UseNSSCrypto), or NSS in FIPS mode (UseNSSFIPS). Both are off by default, so the JDK's
 * own providers are used.
 */
public class fDriverConstants
{
  /**
   * These are static finals read when the class loads, so later configuration changes have no
   * effect.
   */
  public static final boolean sUseNSSCrypto = fSystemConfiguration.getBoolean("UseNSSCrypto", false);
  public static final boolean sUseNSSFIPS = fSystemConfiguration.getBoolean("UseNSSFIPS", false);
}
