/*
 * Holds key store, trust store, SSL protocol, cipher list and PKCS#11 NSS settings as plain
 * values. The setters store them and the getters return them unchanged. Nothing is validated, and
 * each getter returns null until its setter has been called.
 */
package com.zalvavio.foundation.security;

/**
 * Holds the key store, trust store and SSL settings used by a login context
 */
public class fLoginContextSSLAttributes {

   private String keyStorePath;

   private String keyStorePass;

   private String keyStoreCert;

   private String trustStorePath;

   private String trustStorePass;

   private String sslProtocol;

   private String[] enabledCiphers;

   private String pkcs11NSSConfigFile;

   private String pkcs11NSSName;

   /**
    * Constructs an instance of fLoginContextSSLAttributes to be used to
    * initialise the platform security context
    */
   public fLoginContextSSLAttributes() {
   }

   /**
    * Path, password and certificate alias are set together, so a later call replaces all three.
    */
   public void setKeyStore(String keystorePath, String keyStorePass, String certAlias) {
      keyStorePath = keystorePath;
      this.keyStorePass = keyStorePass;
      keyStoreCert = certAlias;
   }

   /**
    * Path and password are replaced together.
    */
   public void setTrustStore(String truststorePath, String trustStorePass) {
      trustStorePath = truststorePath;
      this.trustStorePass = trustStorePass;
   }

   public void setSSLProtocol(String protocol) {
      sslProtocol = protocol;
   }

   /**
    * Stores the caller's array reference itself, so later changes the caller makes to it are seen
    * through getEnabledCiphers.
    */
   public void setEnabledCiphers(String[] ciphers) {
      enabledCiphers = ciphers;
   }

   public void setPKCS11NSSConfigFile(String pkcs11ConfigFile) {
      pkcs11NSSConfigFile = pkcs11ConfigFile;
   }

   public void setPKCS11NSSName(String pkcs11name) {
      pkcs11NSSName = pkcs11name;
   }

   public String getKeyStorePath() {
      return keyStorePath;
   }

   public String getKeyStorePass() {
      return keyStorePass;
   }

   public String getKeyStoreCert() {
      return keyStoreCert;
   }

   public String getTrustStorePath() {
      return trustStorePath;
   }

   public String getTrustStorePass() {
      return trustStorePass;
   }

   public String getProtocol() {
      return sslProtocol;
   }

   public String[] getEnabledCiphers() {
      return enabledCiphers;
   }

   public String getPKCS11NSSConfigFile() {
      return pkcs11NSSConfigFile;
   }

   public String getPKCS11NSSName() {
      return pkcs11NSSName;
   }
}
