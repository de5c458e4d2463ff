package com.zalvavio.foundation.drivers.configuration;

/**
 * The SSL settings a client gives to fDriverFactory.configureSSL: key store, trust store,
 * certificate alias, ciphers and protocol. A null value means "not set".
 */
public interface fSslCertificateConfiguration
{
  /**
   * Null from any getter below means the value was not set, not an empty value.
   */
  boolean isSSLConfigured();

  String getKeyStorePath();

  String getKeyStorePassword();

  String getCertificateAlias();

  String getTrustStorePath();

  String getTrustStorePassword();

  String[] getEnabledCiphers();

  String getSslProtocol();
}
