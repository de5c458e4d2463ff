package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.io.fConnectionSettings;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

/**
 * Class to implement customized KeyManager to support dynamic client certification choice e.g. 
 * enable mTLS between a client and a server.
 * This <code>X509KeyManager</code> decorator class, decorates the default <code>KeyManager</code> given when creating this
 * instance. As a decorator its purpose is to extend the functionality of the <code>KeyManager</code> and delegate implemented
 * methods to the decorated instance - otherwise delegating to the <code>defaultKeyManager</code>.
 *
 */
public class fCustomKeyManager implements X509KeyManager {

	private X509KeyManager defaultKeyManager;
	private String         customAlias = null;

	/**
	 * Decorator default constructor.
	 * @param defaultKeyManager - the <code>X509KeyManager</code> to be decorated.
	 */
	public fCustomKeyManager(X509KeyManager defaultKeyManager) {
		this.defaultKeyManager = defaultKeyManager;
	}

	/**
	 * Decorator custom constructor taking the <code>customAlias</code> to use for client connections.
	 * @param defaultKeyManager
	 * @param customAlias
	 */
	public fCustomKeyManager(X509KeyManager defaultKeyManager, String customAlias) {
		this(defaultKeyManager);
		// A null alias behaves the same as the one-argument constructor.
		this.customAlias = customAlias;
	}

	@Override
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		return defaultKeyManager.getClientAliases(keyType, issuers);
	}

	@Override
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		// The precedence is the per-instance alias, then the global
		// fConnectionSettings.sCertificateAlias, then the delegate's own choice. A fixed alias is
		// returned whatever keyType, issuers or socket are passed.
		String tmpAlias;
		if (customAlias != null) tmpAlias = customAlias;
            else tmpAlias = fConnectionSettings.sCertificateAlias;
		if (tmpAlias == null) tmpAlias = defaultKeyManager.chooseClientAlias(keyType, issuers, socket);
		return tmpAlias;
	}

	/**
	 * The server side and the key and chain lookups are delegated unchanged. The custom alias only
	 * affects client alias selection.
	 */
	@Override
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		return defaultKeyManager.getServerAliases(keyType, issuers);
	}

	@Override
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		return defaultKeyManager.chooseServerAlias(keyType, issuers, socket);
	}

	@Override
	public X509Certificate[] getCertificateChain(String alias) {
		return defaultKeyManager.getCertificateChain(alias);
	}

	@Override
	public PrivateKey getPrivateKey(String alias) {
		return defaultKeyManager.getPrivateKey(alias);
	}

}
