/*
 * Declares accessors for SSL settings that drivers share: key store and trust store names with
 * their passwords, private key alias and password, whether a client certificate is required,
 * cipher lists, the secure random algorithm and provider, revocation list settings, a provider
 * name and PKCS#11 NSS settings. Implementations hold the state; the interface fixes only the
 * names and types.
 */
package com.zalvavio.foundation.drivers.configuration;

/**
 * This interface is used to configure elements that apply to various protocols
 * and adaptors that use SSL.
 */
public interface fBaseSSLConfig
{

    String getAlias();

    String getPrivateKeyPassword();

    void setPrivateKeyPassword(String aPrivateKeyPassword);

    void setAlias(String anAliasName);

    boolean getCertRequired();

    void setCertRequired(boolean aCertRequired);

    String getKeyStore();

    void setKeyStore(String aStoreName);

    String getKeyStorePassword();

    void setKeyStorePassword(String aStorePassword);

    String getTrustStore();

    void setTrustStore(String aStoreName);

    String getTrustStorePassword();

    void setTrustStorePassword(String aStorePassword);

    /**
     * Enabled and configured ciphers have separate accessor pairs, each taking or returning a
     * whole array.
     */
    void setEnabledCiphers(String[] aCiphers);

    String[] getEnabledCiphers();

    void setConfigredCiphers(String[] aCiphers);

    String[] getConfiguredCiphers();

    String getRandomAlgorithm();

    String getRandomProvider();

    void setRandomAlgorithm(String anAlgorithm);

    void setRandomProvider(String aProvider);

    String getCRL();

    void setCRL(String aCRL);

    String getCRLClassName();

    void setCRLClassName(String aName);

    void setProvider(String aProvider);

    String getProvider();

    String getPKCS11NSSConfigFile();

    void setPKCS11NSSConfigFile(String aPath);

    String getPKCS11NSSName();

    void setPKCS11NSSName(String aName);
}
