/*
 * Holds the SSL settings of one interface as plain mutable fields on top of the HTTP settings
 * inherited from fHTTPConfig, and hands them to the server through the fBaseSSLConfig accessors.
 * The constructor fixes only name, protocol, adapter and port. Every SSL-specific value starts
 * null, or false for the certificate flag, and stays so until its setter is called.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Configuration of an SSL interface (nsps, or nhps which also needs the HTTP settings, hence the
 * fHTTPConfig base): the key store and trust store the server's SSL context is built from, the
 * key alias, whether clients must present a certificate, the ciphers and the SSL provider.
 */
public class fSSLConfig extends fHTTPConfig implements fBaseSSLConfig
{
    /**
     * Alias of the key store entry whose private key is presented. Its password is held apart from
     * the store password because a key entry may be protected by a password other than the
     * store's.
     */
    private String myAlias;
    private String myPrivateKeyPassword;
    /**
     * False until setCertRequired(true) is called.
     */
    private boolean myCertRequired;
    private String myKeyStore;
    private String myKeyStorePassword;
    private String myTrustStore;
    private String myTrustStorePassword;
    /**
     * Two cipher lists are kept side by side and never derived from each other. Each setter stores
     * the caller's array itself rather than a copy, so later changes to that array show through
     * the getter.
     */
    private String[] myEnabledCiphers;
    private String[] myConfiguredCiphers;
    private String myRandomAlgorithm;
    private String myRandomProvider;
    private String myCRL;
    private String myCRLClassName;
    private String myProvider;
    private String myPKCS11NSSConfigFile;
    private String myPKCS11NSSName;

    /**
     * The protocol identifier is stored without any check, so the same class serves both nsps and
     * nhps interfaces; the fixed true is passed to fHTTPConfig unchanged.
     */
    public fSSLConfig(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, String anAdapter, int aPort)
    {
        super(aName, protocolIdentifier, anAdapter, aPort, true);
    }

    public String getAlias() { return myAlias; }

    public void setAlias(String anAliasName) { myAlias = anAliasName; }

    public String getPrivateKeyPassword() { return myPrivateKeyPassword; }

    public void setPrivateKeyPassword(String aPrivateKeyPassword) { myPrivateKeyPassword = aPrivateKeyPassword; }

    public boolean getCertRequired() { return myCertRequired; }

    public void setCertRequired(boolean aCertRequired) { myCertRequired = aCertRequired; }

    public String getKeyStore() { return myKeyStore; }

    public void setKeyStore(String aStoreName) { myKeyStore = aStoreName; }

    public String getKeyStorePassword() { return myKeyStorePassword; }

    public void setKeyStorePassword(String aStorePassword) { myKeyStorePassword = aStorePassword; }

    public String getTrustStore() { return myTrustStore; }

    public void setTrustStore(String aStoreName) { myTrustStore = aStoreName; }

    public String getTrustStorePassword() { return myTrustStorePassword; }

    public void setTrustStorePassword(String aStorePassword) { myTrustStorePassword = aStorePassword; }

    public String[] getEnabledCiphers() { return myEnabledCiphers; }

    public void setEnabledCiphers(String[] aCiphers) { myEnabledCiphers = aCiphers; }

    public String[] getConfiguredCiphers() { return myConfiguredCiphers; }

    /**
     * Setter for the list that getConfiguredCiphers returns; callers must use this exact spelling.
     */
    public void setConfigredCiphers(String[] aCiphers) { myConfiguredCiphers = aCiphers; }

    public String getRandomAlgorithm() { return myRandomAlgorithm; }

    public void setRandomAlgorithm(String anAlgorithm) { myRandomAlgorithm = anAlgorithm; }

    public String getRandomProvider() { return myRandomProvider; }

    public void setRandomProvider(String aProvider) { myRandomProvider = aProvider; }

    public String getCRL() { return myCRL; }

    public void setCRL(String aCRL) { myCRL = aCRL; }

    public String getCRLClassName() { return myCRLClassName; }

    public void setCRLClassName(String aName) { myCRLClassName = aName; }

    public String getProvider() { return myProvider; }

    public void setProvider(String aProvider) { myProvider = aProvider; }

    public String getPKCS11NSSConfigFile() { return myPKCS11NSSConfigFile; }

    public void setPKCS11NSSConfigFile(String aPath) { myPKCS11NSSConfigFile = aPath; }

    public String getPKCS11NSSName() { return myPKCS11NSSName; }

    public void setPKCS11NSSName(String aName) { myPKCS11NSSName = aName; }
}
