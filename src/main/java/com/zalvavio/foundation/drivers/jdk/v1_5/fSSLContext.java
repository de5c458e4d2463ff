/*
 * Builds a TLS SSLContext from a configured JKS key store and JKS trust store. getContext first
 * rejects a config that lacks either store path or password. It then asks instantiateSSLContext
 * for an uninitialised TLS context, loads the key store, prunes it with pruneKeyStore and feeds it
 * to a SunX509 key manager. Next it loads the trust store into a default-algorithm trust manager
 * and initialises the context with both, plus an optional generator from loadSecureRandom. Each
 * checked failure is logged as fatal and rethrown as an IOException whose text comes from
 * getMessage.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.jdk.fSSLContextFactory;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Library for loading a SSLContext from the configured key and trust stores
 */
public class fSSLContext implements fSSLContextFactory {
	/**
	 * Returns the initialised SSLContext typed as Object. The four null checks run before any file
	 * is opened, so a missing setting fails at once; when several are missing, the message names
	 * the first one in the order key store, trust store, trust store password, key store password.
	 */
	@Override
	public Object getContext(fBaseSSLConfig config) throws IOException {
		if (config.getKeyStore() == null) {
			throw new IOException("No Keystore file supplied, unable to support SSL");
		}
		if (config.getTrustStore() == null) {
			throw new IOException("No Truststore file supplied, unable to support SSL");
		}
		if (config.getTrustStorePassword() == null) {
			throw new IOException("No Truststore password supplied, unable to support SSL");
		}
		if (config.getKeyStorePassword() == null) {
			throw new IOException("No Keystore password supplied, unable to support SSL");
		}

		// The context is created before either store is read, so a JVM without TLS support fails
		// before any file I/O is done.
		SSLContext sslContext = instantiateSSLContext(config);

		KeyManagerFactory kmf;
		KeyStore ksKeys;

		try {
			// SunX509 is the key manager algorithm of the JVM's built-in JSSE provider; if it is
			// absent, the NoSuchAlgorithmException branch below reports it.
			kmf = KeyManagerFactory.getInstance("SunX509");
			ksKeys = KeyStore.getInstance("JKS");
			File openFile = new File(config.getKeyStore());
			// The existence check yields a FileNotFoundException naming the path. That is an
			// IOException, so the first catch logs it and rethrows it unchanged.
			if (!openFile.exists()) {
				throw new FileNotFoundException("Keystore file: " + config.getKeyStore() + " does not exist");
			}
			FileInputStream fi = fFile.openFileInputStream(config.getKeyStore());
			ksKeys.load(fi, config.getKeyStorePassword().toCharArray());
			fi.close();
			// Pruning runs after load and before kmf.init, so the key manager sees only the
			// entries left after alias filtering. pruneKeyStore throws IOException if none remain.
			pruneKeyStore(config, ksKeys);
			// A separate private key password, when set, unlocks the key entries. Otherwise the
			// key store password is reused for them.
			if (config.getPrivateKeyPassword() != null)
				kmf.init(ksKeys, config.getPrivateKeyPassword().toCharArray());
			else
				kmf.init(ksKeys, config.getKeyStorePassword().toCharArray());
		}
		catch (IOException IOE) {
			// The message and the stack are logged, and the exception is rethrown as is, so
			// callers still see FileNotFoundException or the pruning error unchanged.
			fConstants.logger.fatal("IOException raised while loading private keystore <" + config.getKeyStore() + "> : " + getMessage(IOE));
			fConstants.logger.fatal(IOE);
			throw IOE;
		}
		catch (NoSuchAlgorithmException nsae) {
			fConstants.logger.fatal("Algorithm not raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(nsae);
			throw new IOException("No such algorithm found : " + getMessage(nsae));
		}
		catch (CertificateException certE) {
			fConstants.logger.fatal("Certificate error raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(certE);
			throw new IOException("Certificate Exception : " + getMessage(certE));
		}
		catch (UnrecoverableKeyException ukE) {
			fConstants.logger.fatal("Unrecoverable Key Exception raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(ukE);
			throw new IOException("Unrecoverable Key Exception : " + getMessage(ukE));
		}
		catch (KeyStoreException kseE) {
			fConstants.logger.fatal("KeyStore Exception raised during private keystore load <" + config.getKeyStore() + ">");
			fConstants.logger.fatal(kseE);
			throw new IOException("Keystore Exception : " + getMessage(kseE));
		}

		try {
			// The trust side uses the JVM's default trust manager algorithm, while the key side
			// above names SunX509 explicitly.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore ksTrust = KeyStore.getInstance("JKS");
			File openFile = new File(config.getTrustStore());
			if (!openFile.exists()) {
				throw new FileNotFoundException("Truststore file: " + config.getTrustStore() + " does not exist");
			}
			FileInputStream fi = fFile.openFileInputStream(openFile);
			if (config.getTrustStorePassword() != null)
				ksTrust.load(fi, config.getTrustStorePassword().toCharArray());
			else
				ksTrust.load(fi, config.getKeyStorePassword().toCharArray());
			fi.close();
			// tmf.init must come after load, because it takes the trusted certificates from the
			// populated store.
			tmf.init(ksTrust);
			Enumeration trustEnum = ksTrust.aliases();
			int i = 0;
			// These loops only log: when debug is off, the first check breaks out, so no aliases
			// are walked. The counter i numbers the trusted entries in enumeration order.
			while (trustEnum.hasMoreElements()) {
				if (fConstants.logger.isDebugEnabled()) {
					String alias = (String) trustEnum.nextElement();
					fConstants.logger.debug("Loaded Trusted CA Certificate " + i + " " + alias);
					i++;
				}
				else
					break;
			}
			// Lists the key store aliases that survived pruneKeyStore.
			Enumeration keyStoreEnum = ksKeys.aliases();
			while (keyStoreEnum.hasMoreElements()) {
				if (fConstants.logger.isDebugEnabled()) {
					String alias = (String) keyStoreEnum.nextElement();
					fConstants.logger.debug("Loaded Certificate " + alias);
				}
				else
					break;
			}

			// A null generator from loadSecureRandom makes SSLContext.init fall back to its
			// default source of randomness.
			SecureRandom random = this.loadSecureRandom(config.getRandomAlgorithm(), config.getRandomProvider());
			sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);

			config.getCertRequired();

			return sslContext;
		}
		catch (IOException IOE) {
			// Unlike the key store branch, only the message is logged here, and the original
			// exception is rethrown.
			fConstants.logger.fatal("IOException raised loading truststore keystore <" + config.getTrustStore() + ">");
			throw IOE;
		}
		catch (NoSuchAlgorithmException nsae) {
			fConstants.logger.fatal("Algorithm not raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(nsae);
			throw new IOException("No such algorithm found : " + getMessage(nsae));
		}
		catch (CertificateException certE) {
			fConstants.logger.fatal("Certificate error raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(certE);
			throw new IOException("Certificate Exception : " + getMessage(certE));
		}
		catch (KeyStoreException kseE) {
			fConstants.logger.fatal("KeyStore Exception raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(kseE);
			throw new IOException("Keystore Exception : " + getMessage(kseE));
		}
		catch (KeyManagementException keyE) {
			fConstants.logger.fatal("KeyManagement Exception raised during truststore keystore load <" + config.getTrustStore() + ">");
			fConstants.logger.fatal(keyE);
			throw new IOException("KeyManagement Exception : " + getMessage(keyE));
		}
	}

	/**
	 * Removes certificates that do not match the nominated alias
	 * 
	 * @param config
	 * @param keyStore
	 * @throws KeyStoreException
	 * @throws IOException if no certificates remain in the key store
	 */
	public static void pruneKeyStore(fBaseSSLConfig config, KeyStore keyStore) throws KeyStoreException, IOException {
		// A key store may hold several certificates; when an alias is
		// configured, every entry not matching it is stripped out
		if (keyStore.size() > 1) {
			// The enumeration is taken before any deletion, so it walks every alias present at
			// entry.
			Enumeration aliases = keyStore.aliases();
			// A null or empty configured alias leaves a store with several entries untouched.
			if (config.getAlias() != null && config.getAlias().length() > 0) {
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					// Example: with aliases server and backup and a configured alias of SERVER,
					// equalsIgnoreCase keeps server and deletes backup. With a configured alias
					// that no entry matches, every entry is deleted, and the size check below
					// throws.
					if (!alias.equalsIgnoreCase(config.getAlias())) {
						keyStore.deleteEntry(alias);
					}
				}
			}
		}
		else {
			// A store with one entry is never pruned, even if its alias differs from the
			// configured one. An empty store also lands here, and the loop does not run.
			Enumeration aliases = keyStore.aliases();
			while (aliases.hasMoreElements()) {
				if (fConstants.logger.canLog(fLogLevel.TRACE)) {
					fConstants.logger.trace("KeyStore has only one certificate :" + aliases.nextElement().toString());
				}
				else
					break;
			}
		}

		// Reached by a store that was empty on entry, or by a configured alias that matched
		// nothing.
		if (keyStore.size() == 0) {
			fConstants.logger.fatal("No certificates found in keystore : " + config.getKeyStore() + ", Alias : " + config.getAlias());
			throw new IOException("No certificates found in keystore : " + config.getKeyStore() + ", Alias : " + config.getAlias());
		}
	}

	/**
	 * Returns an uninitialised TLS context. An unknown provider name is logged and the JVM default
	 * is used instead. An empty provider string makes getInstance throw IllegalArgumentException,
	 * which the RuntimeException catch turns into an IOException.
	 */
	public static SSLContext instantiateSSLContext(fBaseSSLConfig config) throws IOException {
		String provider = config.getProvider();
		try {
			SSLContext sslContext;
			if (provider != null) {
				try {
					sslContext = SSLContext.getInstance("TLS", provider);
				}
				catch (NoSuchProviderException noProvider) {
					fConstants.logger.fatal("No such provider found " + provider + " using JVM default");
					fConstants.logger.fatal(noProvider);
					// This fallback can itself throw NoSuchAlgorithmException, which the outer
					// catch handles.
					sslContext = SSLContext.getInstance("TLS");
				}
			}
			else {
				sslContext = SSLContext.getInstance("TLS");
			}
			if (fConstants.logger.canLog(fLogLevel.TRACE)) {
				fConstants.logger.trace("JSSE provider " + sslContext.getProvider().toString() + " used");
			}
			return sslContext;
		}
		catch (RuntimeException rte) {
			fConstants.logger.fatal("No support for TLS found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(getMessage(rte));
			throw new IOException("No support for TLS found during initial SSL Context load: " + getMessage(rte));
		}
		catch (NoSuchAlgorithmException nsae) {
			fConstants.logger.fatal("Algorithm not found during initial SSL Context load. Unable to support SSL");
			fConstants.logger.fatal(nsae);
			throw new IOException("No such algorithm found during initial SSL Context load : " + getMessage(nsae));
		}
	}

	/**
	 * Loads a SecureRandom generator using the given algoritm and provider.
	 * A null provider uses the default provider for the algorithm. Returns
	 * null, leaving the JVM default in place, if no algorithm is given or it
	 * cannot be loaded.
	 * 
	 * @param algorithm
	 * @param provider
	 * @return the generator, or null
	 */
	@Override
	public SecureRandom loadSecureRandom(String algorithm, String provider) {
		SecureRandom result = null;
		// The length test needs at least two characters, so a one-character algorithm name is
		// treated like none and yields null.
		if (algorithm != null && algorithm.length() > 1) {
			try {
				if (provider != null) {
					result = SecureRandom.getInstance(algorithm, provider);
					if (fConstants.logger.isDebugEnabled()) {
						fConstants.logger.debug("Using secure random generator algoritm : " + algorithm
								+ " provided by " + provider);
					}
				}
				else {
					result = SecureRandom.getInstance(algorithm);
					if (fConstants.logger.isDebugEnabled()) {
						fConstants.logger.debug("Using secure random generator algoritm : " + algorithm);
					}
				}
			}
			catch (Exception getEx) {
				// Any failure, such as an unknown algorithm or provider, is logged and swallowed,
				// so result stays null and the caller falls back to the default.
				fConstants.logger.log("Unable to load secure random generator algoritm : " + algorithm
						+ " using default");
			}
		}
		else {
			if (fConstants.logger.isDebugEnabled()) {
				fConstants.logger.debug("Using default SecureRandom generator");
			}
		}
		return result;
	}

	/**
	 * Picks the most useful text: the message if it is non-empty, otherwise Class.toString of the
	 * exception (e.g. "class java.io.IOException"), and a fixed text for null.
	 */
	public static String getMessage(Exception E) {
		if (E != null) {
			if (E.getMessage() != null && E.getMessage().length() > 0)
				return E.getMessage();
			return E.getClass().toString();
		}
		else
			return "Unknown exception raised, is Null";
	}

}
