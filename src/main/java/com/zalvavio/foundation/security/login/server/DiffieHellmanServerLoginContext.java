/*
 * Server side of a signed Diffie-Hellman login. login reads the client's KeyExchangeEvent and
 * verifies its RSA signature against the certificate named in the event. It then builds its own DH
 * key pair from the client's p, g and l and runs the key agreement against the client's public
 * key. Next it signs its own public key and sends both in a KeyResponseEvent. Finally it marks the
 * driver's subject as authenticated; any listed crypto or keystore exception is answered instead
 * with a failure KeyResponseEvent followed by fAuthenticationException.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.events.KeyExchangeEvent;
import com.zalvavio.foundation.security.login.events.KeyResponseEvent;
import com.zalvavio.foundation.security.publickeycyrptography.KeyStoreManager;
import com.zalvavio.foundation.security.publickeycyrptography.UnknownRealmCertificate;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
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
import javax.crypto.spec.DHParameterSpec;

/**
 * Server side login context performing a signed Diffie-Hellman key exchange
 *
 */
public class DiffieHellmanServerLoginContext extends AbstractServerLoginContext {

    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in,
                                fEventOutputStream out) throws IOException, fAuthenticationException {
        KeyExchangeEvent event = new KeyExchangeEvent();
        // This read sits outside the try, so an IOException here propagates without any response
        // being written.
        event.readExternal(in);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // The verifying key comes from the certificate stored under the client's key name.
            signature.initVerify(KeyStoreManager.getInstance().getPublicCertificateKey(event.getPublicKeyName()));
            // The signed data is the key name bytes, then g, then p, then the public key, so the
            // client must sign the same bytes in this order.
            signature.update(fStringByteConverter.convert(event.getPublicKeyName()));
            signature.update(event.getGBytes());
            signature.update(event.getPBytes());
            signature.update(event.getPublicKey());
            if (!signature.verify(event.getSignature())) {
                Constants.logger.fatal("The certificate signature failed to verify for " + event.getPublicKeyName());
                // IOException is not in the catch list, so a failed check is not answered with a
                // failure KeyResponseEvent.
                throw new IOException ("The certificate signature failed to verify for " + event.getPublicKeyName());
            }
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            // BigInteger(byte[]) reads two's-complement big-endian bytes. For example, a single
            // byte 0x80 gives -128, so the encoding must carry a leading zero where the top bit is
            // set.
            DHParameterSpec dhSkipParamSpec = new DHParameterSpec(new BigInteger(event.getPBytes()), new BigInteger(
                    event.getGBytes()), event.getL());
            // Building the server pair from the client's own parameters puts both keys in the same
            // group, which doPhase needs.
            keyGen.initialize(dhSkipParamSpec);
            KeyPair pair = keyGen.generateKeyPair();
            byte[] serverPublicKeyBytes = pair.getPublic().getEncoded();
            
            KeyAgreement serverKeyAgree= KeyAgreement.getInstance("DH");
            serverKeyAgree.init(pair.getPrivate());
            KeyFactory keyFactory = KeyFactory.getInstance("DH");
            // The client's public key arrives X.509-encoded, the same form that getEncoded yields
            // for the server key.
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(event.getPublicKey()));
            // Passing true for lastPhase ends the two-party agreement after this one phase.
            serverKeyAgree.doPhase(publicKey, true);
            serverKeyAgree.generateSecret();

            Signature sig = Signature.getInstance("SHA256withRSA");
            // The server signs only its encoded public key, using the private key held by
            // KeyStoreManager.
            sig.initSign(KeyStoreManager.getInstance().getPrivateKey());
            sig.update(serverPublicKeyBytes);
            byte[] signatureBytes = sig.sign();
            new KeyResponseEvent(serverPublicKeyBytes, signatureBytes).writeExternal(out);
            // Flushing pushes the response out before the subject is set and the method returns.
            out.flush();
            // The subject name joins the key name and the connection host with "@". For example,
            // key "gateway" on host "db1" gives "gateway@db1", and true marks the subject as
            // authenticated.
            driver.setSubject(new fSubject(event.getPublicKeyName() + "@" + driver.getConnectionDetails().getHost(), true));
            Constants.logger.log("Trusted connection established for " + event.getPublicKeyName() + " with local driver id " + driver.getLocalId() + " and remote driver id " + driver.getId());
            return new fDefaultResponse(true);
        } catch ( NoSuchAlgorithmException | InvalidAlgorithmParameterException | SignatureException
                | InvalidKeySpecException | InvalidKeyException | UnrecoverableKeyException | KeyStoreException
                | UnknownRealmCertificate e) {
            // The client is sent a failure message before the exception is raised, so it gets an
            // answer instead of waiting for a key.
            new KeyResponseEvent("Failed remote security challenge due to exception: " + e.getMessage()).writeExternal(out);
            out.flush();
            throw new fAuthenticationException("Remote connection failed security challenge for " + event.getPublicKeyName() +  " with local driver id " + driver.getLocalId() + " and remote driver id " + driver.getId(), e);
        } 
    }

}
