/*
 * Declares certificate generation in steps: init picks key and signature algorithms, generate
 * makes a key pair of the given size, getSelfCertificate builds an X509Certificate from name parts
 * and validity, and getPrivateKey returns the key. In fAbstractCertGenerator, generate needs init
 * first and getPrivateKey stays null until generate runs.
 */
package com.zalvavio.foundation.drivers.jdk;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Provides the interface for the certificate generators
 */
public interface fCertGenerator {

	void init(String pKeyAlgorithm, String pSignatureAlgorithm) throws NoSuchAlgorithmException;

	void generate(int pKeySize) throws InvalidKeyException;

	X509Certificate getSelfCertificate(String pCN, String pOU, String pO, String pL, String pS, String pC, long pValidity)
			throws SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException, CertificateException, IOException;

	PrivateKey getPrivateKey();

}
