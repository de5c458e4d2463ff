/*
 * Builds a JSSE SSLContext for the IBM JVM from an fBaseSSLConfig and hands out engines and socket
 * factories made from it. getContext checks that the keystore, the truststore and both passwords
 * are set, gets a bare context from the v1_5 fSSLContext, loads and prunes the JKS keystore into a
 * KeyManagerFactory, loads the JKS truststore into a TrustManagerFactory, and initialises the
 * context with both plus an optional SecureRandom from loadSecureRandom. Every checked failure is
 * logged as fatal and surfaced as an IOException, so callers deal with one exception type. Each
 * call to getSSLEngine or getSSLSocketFactory runs getContext again, so both keystores are read
 * from disk every time.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 
 *	IBM JVM specific implementation
 *
 */
public class fSSLContext implements fSSLContextFactory
{

	/**
	 * 
	 *	Returns an instance of the SSL Engine
	 * 
	 */
	public Object getSSLEngine(fBaseSSLConfig config) throws IOException
	{
		// Each call reloads both keystores through getContext; the no-argument createSSLEngine
		// gives an engine with no peer host or port.
		SSLContext x = (SSLContext)getContext(config);
		return x.createSSLEngine();
	}

	/**
	 * 
	 *	Returns an instance of the SSL Socket Factory
	 * 
	 */
	public Object getSSLSocketFactory(fBaseSSLConfig config) throws IOException
	{
		SSLContext x = (SSLContext)getContext(config);
		// Hands back the context's server-side socket factory, typed as Object like the other
		// accessors.
		return x.getServerSocketFactory();
	}   
	
	/**
	 * 
	 *	Returns an instance of the SSL Context
	 * 
	 */
	public Object getContext(fBaseSSLConfig config) throws IOException
	{
	
		//Checks for the mandatory parameters first 
		if (config.getKeyStore() == null)
		{
			// All four checks run before any file is opened, so a missing setting fails fast
			// without touching the disk.
			throw new IOException("No Keystore file supplied, unable to support SSL");
		}
		if (config.getTrustStore() == null)
		{
			throw new IOException("No Truststore file supplied, unable to support SSL");
		}
		if (config.getTrustStorePassword() == null)
		{
			throw new IOException("No Truststore password supplied, unable to support SSL");
		}
		if (config.getKeyStorePassword() == null)
		{
			throw new IOException("No Keystore password supplied, unable to support SSL");
		}
		
		// The bare context comes from the v1_5 helper; this method only supplies its key managers,
		// trust managers and random source.
		SSLContext ctx = com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.instantiateSSLContext(config);
		
		// Create the keystore.
		KeyManagerFactory kmf = null;
		KeyStore ks = null;
		
		//We wrap this in a try block to catch the various exceptions
		try
		{
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			
			
			// The keystore type is fixed to JKS.
			ks = KeyStore.getInstance("JKS");
			File temp = new File(config.getKeyStore());
			// Checking existence first gives a FileNotFoundException that names the path, which
			// the IOException handler below logs and rethrows unchanged.
			if (!temp.exists())
			{
				throw new FileNotFoundException("Keystore file: "+config.getKeyStore()+" does not exist");
			}
			
			FileInputStream f = fFile.openFileInputStream(new File(config.getKeyStore()));
			ks.load(f, config.getKeyStorePassword().toCharArray());
			f.close();
			
			
			//Prune the keystore according to the configuration
			com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.pruneKeyStore(config, ks);
			
			// A separate private key password, when set, unlocks the key entries; otherwise the
			// keystore password is assumed to protect them as well. A wrong password here shows up
			// as UnrecoverableKeyException.
			if (config.getPrivateKeyPassword() != null)
			{
				kmf.init(ks, config.getPrivateKeyPassword().toCharArray());
			}
			else
			{
				kmf.init(ks, config.getKeyStorePassword().toCharArray());
			}
		}
		catch (IOException e)
		{
			// IOException, including the FileNotFoundException above, is rethrown as it is; each
			// other checked exception below is wrapped in a new IOException whose text comes from
			// the v1_5 getMessage helper.
			fConstants.logger.fatal("IOException raised while loading private keystore <"+config.getKeyStore()+"> : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));
			fConstants.logger.fatal(e);
			throw e;
		}
		catch (NoSuchAlgorithmException e)
		{
			fConstants.logger.fatal("Algorithm not raised during private keystore load <"+config.getKeyStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("No such algorithm found : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));
		}
		catch (CertificateException e)
		{
			fConstants.logger.fatal("Certificate error raised during private keystore load <"+config.getKeyStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("Certificate Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));			
		}
		catch (UnrecoverableKeyException e)
		{
			fConstants.logger.fatal("Unrecoverable Key Exception raised during private keystore load <"+config.getKeyStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("Unrecoverable Key Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));		
		}
		catch (KeyStoreException e)
		{
			fConstants.logger.fatal("KeyStore Exception raised during private keystore load <"+config.getKeyStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("Keystore Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));			
		}
			
		//Now configure the truststore
		try
		{
			TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// The truststore is also loaded as JKS and must exist on disk.
			KeyStore trustStore = KeyStore.getInstance("JKS");
			File temp = new File(config.getTrustStore());
			if (!temp.exists())
			{
				throw new FileNotFoundException("Truststore file: "+config.getTrustStore()+" does not exist");
			}
			
			FileInputStream f = fFile.openFileInputStream(new File(config.getTrustStore()));
			if (config.getTrustStorePassword() != null)
			{
				trustStore.load(f,config.getTrustStorePassword().toCharArray());
			}
			else
			{
				//if no truststore password is supplied we will assume the keystore password is to be used
				trustStore.load(f,config.getKeyStorePassword().toCharArray());
			}
			f.close();
			
			// Trust managers are built from the whole truststore; the two loops that follow only
			// log aliases at debug level and change nothing.
			trustFactory.init(trustStore);
			int cnt=0;
			Enumeration<String> e = trustStore.aliases();
			while (e.hasMoreElements()) 
			{	
				String alias = e.nextElement();
				fConstants.logger.debug("Loaded Trusted CA Certificate "+cnt+" "+alias);
				cnt++;
			}
			
			Enumeration<String> ee = ks.aliases();
			while (ee.hasMoreElements()) 
			{	
				String alias = ee.nextElement();
				fConstants.logger.debug("Loaded Certificate "+alias);
			}
				
			// A null result from loadSecureRandom makes SSLContext.init fall back to the
			// platform's default random source.
			SecureRandom rnd = loadSecureRandom(config.getRandomAlgorithm(), config.getRandomProvider());
			
			ctx.init(kmf.getKeyManagers(),trustFactory.getTrustManagers(), rnd);
			
			config.getCertRequired();
			
			return ctx;
		}
		catch (IOException e)
		{
			// Unlike the keystore handler, this one logs only the path, not the exception, before
			// rethrowing.
			fConstants.logger.fatal("IOException raised loading truststore keystore <"+config.getTrustStore()+">");
			throw e;
			
		}
		catch (NoSuchAlgorithmException e)
		{
			fConstants.logger.fatal("Algorithm not raised during truststore keystore load <"+config.getTrustStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("No such algorithm found : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));
		}
		catch (CertificateException e)
		{
			fConstants.logger.fatal("Certificate error raised during truststore keystore load <"+config.getTrustStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("Certificate Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));			
		}
		catch (KeyStoreException e)
		{
			fConstants.logger.fatal("KeyStore Exception raised during truststore keystore load <"+config.getTrustStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("Keystore Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));			
		}
		catch (KeyManagementException e)
		{
			// KeyManagementException can only come from ctx.init, which is why it is caught only
			// in this second block.
			fConstants.logger.fatal("KeyManagement Exception raised during truststore keystore load <"+config.getTrustStore()+">");
			fConstants.logger.fatal(e);
			throw new IOException("KeyManagement Exception : "+com.zalvavio.foundation.drivers.jdk.v1_5.fSSLContext.getMessage(e));						
		}
		
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.jdk.fSSLContextFactory#loadSecureRandom(java.lang.String, java.lang.String)
	 */
	public SecureRandom loadSecureRandom(String algoritm, String provider)
	{
		SecureRandom rnd=null;
		// Algorithm names shorter than two characters are treated as absent, and null is returned.
		if (algoritm!=null && algoritm.length()>1)
		{
			try
			{
				// With a provider name the algorithm must come from that provider; without one the
				// JCA picks the first installed provider that offers it.
				if (provider!=null)
				{
					rnd = SecureRandom.getInstance(algoritm, provider);
					fConstants.logger.debug("Using secure random generator algoritm : "+algoritm+" provided by "+provider);
				}
				else
				{
					rnd = SecureRandom.getInstance(algoritm);
					fConstants.logger.debug("Using secure random generator algoritm : "+algoritm);
				}
			}
			catch (Exception e)
			{
				// Any failure, such as an unknown algorithm or provider, is logged and leaves rnd
				// null, so the caller gets the default generator instead of an exception.
				fConstants.logger.log("Unable to load secure random generator algoritm : "+algoritm+" using default");
			}
		}
		else 
		{
			fConstants.logger.debug("Using default SecureRandom generator");
		}
		return rnd;
	}

}
