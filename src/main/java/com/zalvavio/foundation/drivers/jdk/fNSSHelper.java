/*
 * Registers a SunPKCS11 provider built from an NSS config file in the JVM-wide
 * java.security.Security provider list, so the change is seen process-wide. Each public entry
 * point first requires the file's nssModule property to be crypto or fips, then loads the provider
 * reflectively. Crypto mode puts it first in the list. FIPS mode appends it and puts a JSSE
 * provider built on it where SunJSSE was (or at the end if there was none), then checks both are
 * registered. Failures surface as ProviderException.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.fConstants;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.AuthProvider;
import java.security.Provider;
import java.security.ProviderException;
import java.security.Security;
import java.util.Properties;

public class fNSSHelper {
	
	  /**
	   * Passes only when some provider name starts with SunJSSE and some starts with SunPKCS11; if
	   * either is missing it throws ProviderException.
	   */
	  private static void confirmPKCS11Loaded() {

		    int res1 = locateProviderPosition("SunJSSE");
		    int res2 = locateProviderPosition("SunPKCS11");

		    if ((res1 != -1) && (res2 != -1)) {
		      return;
		    }

		    throw new ProviderException("PKCS11 providers are not loaded");
		  }
	  

	private static void confirmPKCS11Unloaded() {

	    int res1 = locateProviderPosition("SunJSSE");
	    int res2 = locateProviderPosition("SunPKCS11");

	    if ((res1 == -1) && (res2 == -1)) {
	      return;
	    }

	    throw new ProviderException("PKCS11 providers are not unloaded");
	  }
	
	/**
	 * Rejects a null or empty config path or NSS name; the name also forms SunPKCS11-<name>, used
	 * below to log out an earlier instance.
	 */
	private static void verifyPreconditions(String cfgFileName, String cfgNSSName) {

	    if ((cfgFileName == null) || (cfgFileName.isEmpty())) {
	      throw new ProviderException("No PKCS11 NSS config file specified");
	    }
	    if ((cfgNSSName == null) || (cfgNSSName.isEmpty())) {
	      throw new ProviderException("No PKCS11 NSS name specified");
	    }
	  }
	
	
	/**
	 * Reads the file as properties and requires key to equal val exactly, so nssModule=crypto
	 * against an expected fips fails. Every failure is rethrown as ProviderException with the
	 * original as cause. FileNotFoundException is tested before IOException because it is a
	 * subclass. A NullPointerException, from a null path or from an absent key leaving v null,
	 * gets its own message.
	 */
	private static void check(String cfgFileName, String key, String val) throws ProviderException {

	    try {
	      InputStream is = new FileInputStream(cfgFileName);
	      Properties props = new Properties();
	      props.load(is);
	      String v = props.getProperty(key);
	      is.close();
	      if (!v.equals(val)) {
	        throw new Exception(
	            "confirm settings: " + "for " + key + " expected " + val + " not " + v);
	      }
	      return;
	    } catch (Exception e) {
	      String msg = e.getMessage();
	      if (e instanceof FileNotFoundException) {
	        msg = "NSS config file not found";
	      } else if (e instanceof IOException) {
	        msg = "Error parsing NSS Config file";
	      }
	      if (e instanceof NullPointerException) {
	        if (cfgFileName == null) {
	          msg = "Empty or null NSS config file specified";
	        } else {
	          msg = "Empty or null nssModule specified";
	        }
	      }
	      ProviderException e2 = new ProviderException(msg);
	      e2.initCause(e);
	      throw e2;
	    }
	  }
	
	private static void confirmCryptoSettings(String cfgFileName) {

	    check(cfgFileName, "nssModule", "crypto");
	  }

	  private static void confirmFIPSSettings(String cfgFileName) {

	    check(cfgFileName, "nssModule", "fips");
	  }
	
	  /**
	   * Returns the 1-based position of the first provider whose name starts with name, or -1;
	   * 1-based matches Security.insertProviderAt. With SUN, SunRsaSign, SunJSSE registered,
	   * SunJSSE gives 3.
	   */
	  private static int locateProviderPosition(String name) {

		    int r = -1;
		    int i = 0;
		    for (Provider p : Security.getProviders()) {
		      String provName = p.getName();
		      if (name.equals(provName) || provName.startsWith(name)) {
		        r = i + 1; // 1-based
		        break;
		      }
		      i++;
		    }

		    return r;
		  }
	
	
	  private static void loadPKCS11Provider(boolean nssCryptoMode, String cfgFileName, String cfgNSSName) throws ProviderException {
		  
		fConstants.logger.log("Load PKCS11 Provider for NSS " + cfgNSSName);
		verifyPreconditions(cfgFileName, cfgNSSName);
	    
	    // log out of any previously loaded provider with the same name
	    try {
	      // A missing provider, one that is not an AuthProvider, or a failed logout is ignored, so
	      // a first load carries on.
	      AuthProvider provider = (AuthProvider) Security.getProvider("SunPKCS11-" + cfgNSSName);
	      
	      provider.logout();
	    } catch (Exception e) {
	      // Ignored
	    }

	    Provider p = null;
	    try {
	      p = (Provider) Class.forName("sun.security.pkcs11.SunPKCS11")
	          .getConstructor(new Class[] {String.class}).newInstance(cfgFileName);
	    } catch (ProviderException e1) {
	      String errMsg = e1.getMessage();
	      // A module already configured counts as loaded: the method returns without touching the
	      // provider list.
	      if (errMsg.equals("Secmod module already configured")) {
	        // just return as already added
	        return;
	      } else {
	        errMsg = String.format("Error while loading PKCS11 provider: %s, cause: %s", e1.getMessage(), e1.getCause().getMessage());
	        fConstants.logger.log(errMsg);
	        throw e1;
	      }
	    } catch (InvocationTargetException e2) {
	      String errMsg = e2.getTargetException().getMessage();
	      if (errMsg.equals("Secmod module already configured")) {
	        // already added, ignore quietly
	        return;
	      } else {
	        errMsg = String.format("Error loading PKCS11 provider: %s, cause: %s", e2.getTargetException().getMessage(), e2.getTargetException().getCause());
	        throw new ProviderException(errMsg);
	      }
	    } catch (Throwable t) {
	      fConstants.logger.log("Unable to dynamically load sun.security.pkcs11.SunPKCS11 for NSS");
	      String errMsg = String.format("Cannot load sun.security.pkcs11.SunPKCS11: %s", t);
	      throw new ProviderException(errMsg);
	    }

	    // Crypto mode makes the PKCS11 provider the most preferred and leaves SunJSSE in place.
	    if (nssCryptoMode) {
	      // insert in 1st position
	      Security.insertProviderAt(p, 1);
	    } else {
	      Security.addProvider(p);
	      // remove current SunJSSE
	      String sunJSSE = "SunJSSE";
	      // The position is read before removal so the new JSSE provider takes the same slot; with
	      // SunJSSE at 3 it is inserted at 3.
	      int res1 = locateProviderPosition(sunJSSE);
	      Security.removeProvider(sunJSSE);

	      // Loaded reflectively like SunPKCS11 above: the JSSE provider built on another crypto
	      // provider is not part of every JDK, and then FIPS mode fails with a ProviderException.
	      Provider sslP;
	      try {
	        sslP = (Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider")
	            .getConstructor(new Class[] {Provider.class}).newInstance(p);
	      } catch (Throwable t) {
	        throw new ProviderException("Cannot build the JSSE provider on " + p.getName() + ": " + t);
	      }
	      if (res1 == -1) {
	        // then add
	        Security.addProvider(sslP);
	      } else {
	        // insert in place of SunJSSE
	        Security.insertProviderAt(sslP, res1);
	      }
	      confirmPKCS11Loaded();
	    }
	  }
	  
		/**
		 * Requires nssModule=crypto in the file before loading.
		 */
		public static void loadPKCS11NSSCryptoProvider(String cfgFileName, String cfgNSSName)
				throws ProviderException {
			confirmCryptoSettings(cfgFileName);
			loadPKCS11Provider(true, cfgFileName, cfgNSSName);
		}

		/**
		 * Requires nssModule=fips in the file, then loads and replaces SunJSSE.
		 */
		public static void loadPKCS11NSSFIPSProvider(String cfgFileName, String cfgNSSName) throws ProviderException {
			confirmFIPSSettings(cfgFileName);
			loadPKCS11Provider(false, cfgFileName, cfgNSSName);
		}

}
