/*
 * Declares the contract for a license implementation: status checks (expiry, trial, validity,
 * presence of a license file), one handler for each license state, reporting to a stream or
 * logger, and lookups of license values by key.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.logger.fLogging;

import java.io.PrintStream;

public abstract interface LicenseManager
{
  public abstract boolean isExpired();

  public abstract boolean isTrial();

  public abstract boolean validate();

  public abstract String getCompanyId();

  public abstract boolean hasLicenseFile();

  public abstract void handleNoLicenseFile();

  public abstract void handleTrialLicenseFile();

  public abstract void handleExpiredLicenseFile();

  public abstract void handleProductionLicenseFile();

  public abstract String getLicenseInformation();

  public abstract double getUnLicensedHours();

  public abstract String getFullPathOfLicense();

  /**
   * The typed value lookups declare a checked Exception, so every caller must handle or rethrow
   * it.
   */
  public abstract boolean getValueAsBoolean(String paramString)
    throws Exception;

  public abstract long getValueAsLong(String paramString)
    throws Exception;

  public abstract String getValue(String paramString)
    throws Exception;

  public abstract void printFormattedLicence(PrintStream paramPrintStream);

  public abstract void logFormattedLicense(fLogging paramfLogging);

  public abstract String getValue(String paramString1, String paramString2)
    throws Exception;
}
