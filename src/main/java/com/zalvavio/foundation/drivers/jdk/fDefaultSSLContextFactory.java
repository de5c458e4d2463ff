/*
 * Builds a TLS SSLContext from fBaseSSLConfig: it checks the required settings, gets the context
 * from the configured provider or the JVM default, loads a JKS keystore into a SunX509
 * KeyManagerFactory, loads a JKS truststore into the default TrustManagerFactory, and initialises
 * the context with both and an optional SecureRandom. Every checked failure is logged as fatal and
 * surfaces as IOException, with text from getMessage so it is never empty. The result is returned
 * typed as Object.
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Factory used to generate a configured SSL Context to use with SSL based driver implementations
 */
public class fDefaultSSLContextFactory implements fSSLContextFactory
{

    /**
     * Retrieves the SSL context using the password and configuration
     * @return an initialized SSLContext
     * @throws java.io.IOException
     */
    public Object getContext(fBaseSSLConfig config) throws IOException
    {

        String keyStore		 = config.getKeyStore();
        String keyStorePassword	 = config.getKeyStorePassword();
        String alias	 = config.getAlias();
        String privateKeyPassword	 = config.getPrivateKeyPassword();
        String trustStore	 = config.getTrustStore();
        String trustStorePassword	 = config.getTrustStorePassword();
        // Resolved before the checks below, so a bad random setting is only logged; a null result
        // makes SSLContext.init use its default random source.
        SecureRandom random = loadSecureRandom(config.getRandomAlgorithm(), config.getRandomProvider());

        // Keystore path, truststore path and keystore password are mandatory; the private key and
        // truststore passwords fall back to the keystore password further down, and the alias may
        // be absent.
        if (keyStore == null)
        {
            throw new IOException("No Keystore file supplied, unable to support SSL");
        }
        if (trustStore == null)
        {
            throw new IOException("No Truststore file supplied, unable to support SSL");
        }
        if (keyStorePassword == null)
        {
            throw new IOException("No Keystore password supplied, unable to support SSL");
        }
        SSLContext sslContext = null;
        // An optional provider name; null selects the JVM default TLS provider.
        String provider = config.getProvider();

        try
        {
            if (provider != null)
            {
                // An unknown provider name is not fatal: it is logged and the JVM default provider
                // is used instead.
                try
                {
                    sslContext = SSLContext.getInstance("TLS",provider);
                }
                catch (java.security.NoSuchProviderException e)
                {
                	fConstants.logger.fatal("No such provider found "+provider+" using JVM default provider");
                	fConstants.logger.fatal(e);
                    sslContext = SSLContext.getInstance("TLS");
                }
            }
            else
            {
                sslContext = SSLContext.getInstance("TLS");
            }
        }
        catch (RuntimeException e)
        {
        	// Runtime failures from getInstance, such as an IllegalArgumentException for a bad
        	// provider argument, become IOException so callers handle one checked type.
        	fConstants.logger.fatal("No support for TLS found during initial SSL Context load. Unable to support SSL");
        	fConstants.logger.fatal(getMessage(e));
            throw new IOException("No support for TLS found during initial SSL Context load: "+getMessage(e));
        }
        catch (NoSuchAlgorithmException e)
        {
        	fConstants.logger.fatal("Algorithm not found during initial SSL Context load. Unable to support SSL");
        	fConstants.logger.fatal(e);
            throw new IOException("No such algorithm found during initial SSL Context load : "+getMessage(e));
        }
        KeyManagerFactory kmf=null;
        KeyStore ks =null;
        try
        {
        	// Both stores are always read as JKS; the key manager algorithm is fixed to SunX509
        	// while the trust side uses the platform default algorithm.
        	kmf = KeyManagerFactory.getInstance("SunX509");
            ks = KeyStore.getInstance("JKS");
            java.io.FileInputStream fin = new java.io.FileInputStream(keyStore);
            try
            {
            	// The finally closes the keystore stream even when load fails on a wrong password
            	// or a corrupt file.
            	ks.load(fin , keyStorePassword.toCharArray());
            }
            finally
            {
            	fin.close();
            }
            
            //Handle multiple entries in the keystore
            if (ks.size() > 1)
            {
            	Enumeration<String> keystoreEnum = ks.aliases();
            	
            	// With more than one entry and a non-empty alias, each entry whose name differs
            	// from the alias, ignoring case, is deleted from the loaded copy, not from the
            	// file. Example: entries "server" and "backup" with alias "SERVER" leave only
            	// "server" for the key manager. If no entry matches, all are removed and the size
            	// check below throws; without an alias every entry stays.
            	if(alias != null && alias.length() > 0)
            	{
            		while(keystoreEnum.hasMoreElements())
            		{
            			String nextAlias = keystoreEnum.nextElement();
            			if(nextAlias.equalsIgnoreCase(alias))
            			{
            				continue;
            			}
            			else
            			{
            				ks.deleteEntry(nextAlias);
            			}
            		}
            	}
            }
            else
            {
            	// With zero or one entry nothing is filtered and the alias setting is ignored; the
            	// entry is only listed when debug is on.
            	if(fConstants.logger.isDebugEnabled())
            	{
	            	Enumeration<String> keystoreEnum = ks.aliases();
	            	while(keystoreEnum.hasMoreElements())
	            	{
	            			fConstants.logger.debug("KeyStore has only one certificate :" + keystoreEnum.nextElement().toString());
	            	}
            	}
            }
            
            // An empty keystore, whether empty in the file or emptied by alias filtering, stops
            // here with IOException.
            if(ks.size() == 0)
            {
            	fConstants.logger.debug("No certificates found in keystore : "+keyStore+", Alias : "+alias);
            	throw new IOException("No certificates found in keystore : "+keyStore+", Alias : "+alias);
            }
            
            // The private key password falls back to the keystore password when it is not
            // configured.
            if (privateKeyPassword != null)
            {
            	kmf.init(ks, privateKeyPassword.toCharArray());
            }
            else
            {
            	kmf.init(ks, keyStorePassword.toCharArray());
            }
        }
        catch (IOException e)
        {
        	// IOExceptions, such as a missing keystore file or the empty keystore case above, are
        	// logged and rethrown unchanged.
        	fConstants.logger.fatal("IOException raised while loading private keystore <"+keyStore+"> : "+getMessage(e));
        	fConstants.logger.fatal(e);
            throw e;
        }
        catch (NoSuchAlgorithmException e)
        {
        	fConstants.logger.fatal("Algorithm not raised during private keystore load <"+keyStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("No such algorithm found : "+getMessage(e));
        }
        catch (java.security.cert.CertificateException e)
        {
        	fConstants.logger.fatal("Certificate error raised during private keystore load <"+keyStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("Certificate Exception : "+getMessage(e));
        }
        catch (java.security.UnrecoverableKeyException e)
        {
        	fConstants.logger.fatal("Unrecoverable Key Exception raised during private keystore load <"+keyStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("Unrecoverable Key Exception : "+getMessage(e));
        }
        catch (java.security.KeyStoreException e)
        {
        	fConstants.logger.fatal("KeyStore Exception raised during private keystore load <"+keyStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("Keystore Exception : "+getMessage(e));
        }
        TrustManagerFactory tmf=null;
        KeyStore tks=null;
        java.io.FileInputStream fin=null;
        try
        {
        	tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tks = KeyStore.getInstance("JKS");
            fin = new java.io.FileInputStream(trustStore); 
            // The truststore password falls back to the keystore password when it is not
            // configured.
            if (trustStorePassword != null)
            {
            	tks.load(fin , trustStorePassword.toCharArray());
            }
            else
            {
            	tks.load(fin , keyStorePassword.toCharArray());
            }
            fin.close();
            tmf.init(tks);
            
            // Debug-only listing of truststore aliases numbered from 0, then of the keystore
            // aliases left after filtering.
            if(fConstants.logger.isDebugEnabled())
            {
            	Enumeration<String> tksAliases = tks.aliases();
            	int count=0;
	            while(tksAliases.hasMoreElements())
	            {
	            	String a = tksAliases.nextElement();
	            	fConstants.logger.log("Loaded Trusted CA Certificate " +count+ " " +a);
	            	count++;
	            }
	            Enumeration<String> ksAliases = ks.aliases();
	            while(ksAliases.hasMoreElements())
	            {
	            	String a = ksAliases.nextElement();
	            	fConstants.logger.log("Loaded Certificate " +a);
	            }
            }
            // Key managers, trust managers and the random source are joined here; an exception at
            // any earlier step means no context is returned.
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);
        }
        catch (IOException e)
        {
        	// A truststore file error is logged by path only and rethrown as is.
        	fConstants.logger.fatal("IOException raised loading truststore keystore <"+trustStore+">");
        	throw e;
        }
        catch (NoSuchAlgorithmException e)
        {
        	fConstants.logger.fatal("Algorithm not raised during truststore keystore load <"+trustStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("No such algorithm found : "+getMessage(e));
        }
        catch (java.security.cert.CertificateException e)
        {
        	fConstants.logger.fatal("Certificate error raised during truststore keystore load <"+trustStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("Certificate Exception : "+getMessage(e));
        }
        catch (java.security.KeyStoreException e)
        {
        	fConstants.logger.fatal("KeyStore Exception raised during truststore keystore load <"+trustStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("Keystore Exception : "+getMessage(e));
        }
        catch (KeyManagementException e)
        {
        	fConstants.logger.fatal("KeyManagement Exception raised during truststore keystore load <"+trustStore+">");
        	fConstants.logger.fatal(e);
            throw new IOException("KeyManagement Exception : "+getMessage(e));
        }
        finally
        {
        	// Closes the truststore stream on every exit path, including failures between opening
        	// it and the explicit close above.
        	if (fin != null)
        	{
        		fin.close();
        		tmf=null;
        		tks=null;
        	}
        }
        return sslContext;
    }

    /**
     * Loads a secure random generator instance that can be used with the SSLContext created by this factory
     * @param algorithm algorithm to user, can be null to use a default
     * @param provider provider to use, can be null to use a default
     * @return configured secure random generator
     */
    public SecureRandom loadSecureRandom(String algorithm, String provider)
    {
        SecureRandom rand = null;
        // An algorithm name is tried only if longer than one character, and the provider only when
        // given; otherwise, or when the lookup fails for any reason, null is returned and
        // SSLContext.init falls back to its default source.
        if (algorithm != null && algorithm.length() > 1)
        {
            try
            {
                if (provider != null)
                {
                    rand = SecureRandom.getInstance(algorithm,provider);
                    fConstants.logger.debug("Using secure random generator algoritm : "+algorithm+" provided by "+provider);
                }
                else
                {
                    rand = SecureRandom.getInstance(algorithm);
                    fConstants.logger.debug("Using secure random generator algoritm : "+algorithm);
                }
            }
            catch (Exception e)
            {
                fConstants.logger.log("Unable to load secure random generator algoritm : "+algorithm+" using default");
            }
        }
        else
        {
            fConstants.logger.debug("Using default SecureRandom generator");
        }
        return rand;
    }

    /**
     * Gives non-empty text for error messages: the exception message when present, else the class,
     * for example "class java.security.KeyStoreException", and a fixed text for a null exception.
     */
    private static String getMessage(Exception e)
    {
        if (e != null)
        {
            if (e.getMessage() != null && e.getMessage().length()>0)
            {
                return e.getMessage();
            }
            else
            {
                return e.getClass().toString();
            }
        }
        else
        {
        return "Unknown exception raised, is Null";
        }
    }
}
