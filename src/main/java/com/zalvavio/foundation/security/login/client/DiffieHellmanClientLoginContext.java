/*
 * Runs a signed Diffie-Hellman key exchange as the client half of a login. It creates a new DH key
 * pair and signs its parameters and public key with the local RSA private key from
 * KeyStoreManager. These go out in a KeyExchangeEvent. The reply must carry no failure message and
 * a public key signed under the certificate named remotePublicKeyName, and that key completes the
 * key agreement. Checked crypto and keystore errors become fAuthenticationException, while a reply
 * signature that fails to verify raises IOException.
 */
package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.events.KeyExchangeEvent;
import com.zalvavio.foundation.security.login.events.KeyResponseEvent;
import com.zalvavio.foundation.security.publickeycyrptography.KeyStoreManager;
import com.zalvavio.foundation.security.publickeycyrptography.SecurityConstants;
import com.zalvavio.foundation.security.publickeycyrptography.UnknownRealmCertificate;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DiffieHellmanClientLoginContext implements fLoginContext
{
	/**
	 * Alias used to fetch the certificate that checks the peer's reply signature.
	 */
	private final String remotePublicKeyName;
	
	public DiffieHellmanClientLoginContext(final String remotePublicKeyName)
	{
		this.remotePublicKeyName = remotePublicKeyName;
	}
	
	@Override
	public fLoginResponse login(fDriver driver, fEventInputStream input,fEventOutputStream output) throws IOException, fAuthenticationException
	{
		try
		{
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
		    keyGen.initialize(SecurityConstants.DH_KeySize);
		    KeyPair aKeyPair = keyGen.generateKeyPair();
		    // g, p and l are read back from the generated public key so they can be sent to the
		    // peer.
		    DHParameterSpec dhParams = ((DHPublicKey)aKeyPair.getPublic()).getParams();

		    BigInteger g = dhParams.getG();
		    BigInteger p = dhParams.getP();
		    int l = dhParams.getL();
		    byte[] dhPubKeyBytes = aKeyPair.getPublic().getEncoded();
	
		    KeyAgreement keyAgree = KeyAgreement.getInstance("DH");
		    keyAgree.init(aKeyPair.getPrivate());
		    
		    byte[] gByteArray = g.toByteArray();
		    byte[] pByteArray = p.toByteArray();
	
		    // The signed bytes are the key name, g, p and the encoded public key, in that order.
		    // Verification only passes if the same bytes are fed in the same order.
		    Signature instance = Signature.getInstance("SHA256withRSA");
		    instance.initSign(KeyStoreManager.getInstance().getPrivateKey());
		    
		    instance.update(fStringByteConverter.convert(KeyStoreManager.getInstance().getPrivateKeyName()));
		    instance.update(gByteArray);
		    instance.update(pByteArray);
		    instance.update(dhPubKeyBytes);
		    
		    byte[] signature = instance.sign();
		    
		    // Carries the signed values plus l and the signature.
		    KeyExchangeEvent event = new KeyExchangeEvent(KeyStoreManager.getInstance().getPrivateKeyName(), gByteArray, pByteArray, l, dhPubKeyBytes, signature);
		    event.writeExternal(output);
		    output.flush();
		    
		    KeyResponseEvent responseEvent = new KeyResponseEvent();
		    responseEvent.readExternal(input);
	
		    // A non-null failure message ends login at once, before any signature check.
		    if (responseEvent.getFailureMessage() != null)
		    {
		      throw new fAuthenticationException(responseEvent.getFailureMessage());
		    }
		    
		    Signature verify  = Signature.getInstance("SHA256withRSA");
			verify.initVerify(KeyStoreManager.getInstance().getPublicCertificateKey(remotePublicKeyName));
			// The peer's signature covers only its encoded public key.
			verify.update(responseEvent.getPublicKey());
			
			if (!(verify.verify(responseEvent.getSignature())))
			{
				Constants.logger.fatal("The certificate signature failed to verify for " + remotePublicKeyName);
				// Thrown as IOException, which the catch below does not take, so callers see it
				// unwrapped.
				throw new IOException("The certificate signature failed to verify for " + remotePublicKeyName);
			}
		
		    KeyFactory keyFactory = KeyFactory.getInstance("DH");
		    // The peer key arrives X.509-encoded, matching getEncoded on this side.
		    PublicKey theirPublicKey = keyFactory.generatePublic(new X509EncodedKeySpec(responseEvent.getPublicKey()));
		    // true marks the final phase; two-party DH needs only one.
		    keyAgree.doPhase(theirPublicKey, true);
	
		    keyAgree.generateSecret();
	
		    Constants.logger.log("Trusted connection established for " + remotePublicKeyName);
	
		    return new fDefaultResponse(true);
		}
		catch (NoSuchAlgorithmException | SignatureException | InvalidKeySpecException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException | UnknownRealmCertificate e)
		{
			throw new fAuthenticationException("Remote connection failed security challenge for " + remotePublicKeyName, e);
		}
	}

}
