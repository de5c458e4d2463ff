package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fNSSHelper;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * Class to implement customization of SocketFactory to support Network Security Services Crypto
 *
 */
public class fCustomNSSCryptoSocketFactory extends fCustomSSLSocketFactory  {

	/**
	 * Constructor method, loads the NSS crypto provider and then initialises the SSL socket factory
	 * @param keyStore - passed to init
	 * @param keyStorePassword - passed to init
	 * @param trustStore - passed to init
	 * @param trustStorePassword - passed to init
	 * @param certAlias - passed to init
	 * @param protocol - passed to init
	 * @param enabledCiphers - TLS Cipher/s
	 * @param nssDBLocation - path to nss database
	 * @param nssPassword - password for NSS
	 * @throws ProviderException
	 * @throws CertificateException
	 * @throws UnrecoverableKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 * @throws KeyManagementException
	 * @throws KeyStoreException
	 */
	public fCustomNSSCryptoSocketFactory(String keyStore, String keyStorePassword, String trustStore, String trustStorePassword, String certAlias, String protocol, String[] enabledCiphers, String nssDBLocation, String nssPassword) 
			throws ProviderException, CertificateException, UnrecoverableKeyException, NoSuchAlgorithmException, IOException, KeyManagementException, KeyStoreException 
	{
		// The NSS crypto provider is loaded before init, so it is registered when init opens the
		// key and trust stores and builds the SSL context.
		fNSSHelper.loadPKCS11NSSCryptoProvider(nssDBLocation,nssPassword);
		super.init(keyStore, keyStorePassword, trustStore, trustStorePassword, certAlias, protocol, enabledCiphers);
	}
}
