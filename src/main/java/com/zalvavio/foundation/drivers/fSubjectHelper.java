/*
 * Supports SSL client-certificate checks on incoming connections. loadValidator builds the
 * optional revocation validator named in an SSL driver config. extractSubject uses it when a
 * server login context supplies one, checks the date validity of each certificate in the peer
 * chain, and builds an fSubject from the certificate names. On any rejection the socket is closed
 * and null is returned. extractCN picks the CN values out of a distinguished name.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.utils.fReverseDNSUtility;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

public class fSubjectHelper {
	/**
	 * Loads the certificate revocation validator configured for an SSL interface
	 *
	 * @param config the driver configuration
	 * @return the validator, or null if none is configured
	 * @throws IOException if the validator could not be loaded
	 */
	public static fConnectionValidator loadValidator(fDriverConfig config) throws IOException {
		fConnectionValidator crl = null;
		if (config instanceof fBaseSSLConfig) {
			final fBaseSSLConfig sslConfig = (fBaseSSLConfig) config;
			// A non-SSL config, or an SSL config with no CRL, yields null.
			if (sslConfig.getCRL() != null) {
				try {
					// With a class name, the class is loaded by reflection and given the interface
					// name and the CRL string; without one, an fCRLHandler is built from the CRL
					// string alone.
					if (sslConfig.getCRLClassName() != null) {
						final Class clazz = Class.forName(sslConfig.getCRLClassName());
						if (clazz != null) {
							// Assume we can pass in the name of the interface
							// and the CRL string
							Constructor con = null;
							final Class[] params = { String.class, String.class };
							// getConstructor throws NoSuchMethodException if there is no public
							// (String, String) constructor, and that surfaces below as an
							// IOException.
							con = clazz.getConstructor(params);
							Object obj = null;
							if (con != null) {
								final Object[] args = { config.getName(), sslConfig.getCRL() };
								obj = con.newInstance(args);
							} else {
								obj = clazz.newInstance();
							}
							if (obj instanceof fConnectionValidator) {
								crl = (fConnectionValidator) obj;
								fConstants.logger.log("Security, loaded certificate revocation class "
										+ sslConfig.getCRLClassName());
							} else {
								// A loaded class that is not an fConnectionValidator is rejected
								// through the same IOException path.
								throw new Exception("Class " + sslConfig.getCRLClassName()
										+ " is not of required type, please contact support");
							}
						}
					} else {
						crl = new fCRLHandler(sslConfig.getCRL());
					}
				} catch (final Exception e) {
					fConstants.logger.fatal(e);
					// Every loading failure is logged as fatal and reported to the caller with the
					// original message.
					throw new IOException("Unable to load CRL : " + e.getMessage());
				}
			}
		}
		return crl;
	}

	/**
	 * Extracts the subject object and performs all certificate verification tests
	 * 
	 * @param sock the socket object
	 * @param sess the ssl session object
	 * @param context the LoginContext that is in effect
	 * @return an fSubject object
	 */
	public static fSubject extractSubject(Socket sock, SSLSession sess, fLoginContext context) {
		X509Certificate[] certChain;
		try {
			// getPeerCertificates throws SSLPeerUnverifiedException when the peer sent no
			// certificate, and this is handled by the outer catch.
			java.security.cert.Certificate[] peerCerts = sess.getPeerCertificates();
			certChain = Arrays.copyOf(peerCerts, peerCerts.length, X509Certificate[].class);
			Vector vPrinc = new Vector();
			try {
				// The validator is consulted only for server login contexts that have one. A false
				// result or any throwable from it closes the socket and returns null.
				if (context instanceof AbstractServerLoginContext) {
					final AbstractServerLoginContext cntx = (AbstractServerLoginContext) context;
					if (cntx.getConnectionValidator() != null) {
						if (!cntx.getConnectionValidator().isValid(sock.getRemoteSocketAddress(),
								sess.getPeerCertificates())) {
							failed(sock);
							return null;
						}
					}
				}

			} catch (final Throwable t) {
				fConstants.logger.log("Failed Connection Validator check for " + sock.getInetAddress().toString());
				failed(sock);
				return null;
			}

			// The leaf certificate adds a "CN@resolved-host" principal and its full DN, and each
			// other certificate adds only its DN, so a two-certificate chain gives three
			// principals.
			for (int i = 0; i < certChain.length; i++) {
				try {
					certChain[i].checkValidity();
					if (i == 0) {
						final String name = extractCN(certChain[i].getSubjectDN().getName());
						String inetName = fReverseDNSUtility.resolveAddress(sock.getInetAddress());
						vPrinc.add(new fPrincipal(name + "@" + inetName));
					}
					vPrinc.add(new fPrincipal(certChain[i].getSubjectDN().toString()));
				} catch (CertificateExpiredException ee) {
					fConstants.logger.log("Certificate has expired, id=" + sock.getInetAddress().toString() + " Not After:"
							+ certChain[i].getNotAfter().toString());
					failed(sock);
					return null;
				} catch (CertificateNotYetValidException e) {
					fConstants.logger.log("Certificate not yet valid, id=" + sock.getInetAddress().toString()
							+ " Not Before:" + certChain[i].getNotBefore().toString());
					failed(sock);
					return null;
				}
			}

			if (fConstants.logger.isDebugEnabled()) {
				fConstants.logger.debug("Certificate validated successfully for " + sock.getInetAddress().toString());
				for (int i = 0; i < certChain.length; i++) {
					fConstants.logger.debug("Cert[" + i + "] DN = " + certChain[i].getSubjectDN().toString());
					fConstants.logger.debug("Cert[" + i + "] Serial Number = " + certChain[i].getSerialNumber().toString());
				}
			}
			return new fSubject(vPrinc, true);
		} catch (SSLPeerUnverifiedException e) {
			fConstants.logger.log("SSL Peer unverified. Peer host = " + sock.getInetAddress().toString()
					+ " Reason:" + e.getMessage());
			fConstants.logger.log("Session will now be terminated for " + sock.getInetAddress().toString());
			failed(sock);
			return null;
		}
	}

	/**
	 * Closes quietly, since the caller is already returning null for a rejected connection.
	 */
	private static void failed(Closeable s) {
		try {
			s.close();
		} catch (final Exception e1) {
			// Ignore, the connection is being dropped anyway
		}
	}

	/**
	 * Extract just the CN bit from the string
	 * 
	 * @param dn A string of the format CN=?,O=?,C=?
	 */
	public static String extractCN(String dn) {
		// Splits on every comma and concatenates each CN value with no separator, e.g. "CN=host1,
		// O=Org, C=GB" gives "host1", "CN=a,CN=b" gives "ab", and no CN gives an empty string.
		StringTokenizer st = new StringTokenizer(dn, ",");
		final StringBuilder builder = new StringBuilder();
		while (st.hasMoreTokens()) {
			String str = st.nextToken();
			int indx = str.indexOf("=");
			if (indx != -1) {
				String key = str.substring(0, indx).trim();
				if (key.equalsIgnoreCase("CN")) {
					builder.append(str.substring(indx + 1).trim());
				}
			}
		}
		return builder.toString();
	}
}
