/*
 * Creates self-signed X.509 certificates with the Bouncy Castle library, using the key pair and
 * signature algorithm held by fAbstractCertGenerator. The comma-separated cn argument gives the
 * subject CN from its first entry and, when there are more entries, extra names that go into a
 * subject or issuer alternative name extension; otherwise a subject key identifier is added. The
 * generalNames field carries the names from createGeneralNames to addExtension within one call,
 * and init also registers the shared static provider with the JCA.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * This class will handle the X509 certificate generation stuff
 */
public class fCertGeneratorImpl extends fAbstractCertGenerator {

    private GeneralNames generalNames;
	private static BouncyCastleProvider provider = new BouncyCastleProvider();
	
	@Override
	public X509Certificate getSelfCertificate(String cn, String ou, String o, String l, String st, String c, long validity) throws CertificateException {
		if (cn == null) throw new RuntimeException("Empty CN specified");
        String [] CNs = cn.split(",");
        // generalNames is only set for multi-name input and is cleared on every call, so a later
        // single-name call on the same instance carries no earlier names.
        createGeneralNames(CNs);
		return getSelfCertificate(createX500Name(CNs[0], ou, o, l, st, c), validity);
	}
    
    public void init(String keyPairGeneratorAlgorithm, String signatureAlgorithm) throws NoSuchAlgorithmException {
        super.init(keyPairGeneratorAlgorithm, signatureAlgorithm);
        // Security.addProvider makes no change and returns -1 when the provider is already
        // installed, so repeated init calls register it only once.
        Security.addProvider(provider);
    }

    public void init(String keyPairGeneratorAlgorithm, String signatureAlgorithm, boolean isSAN, boolean isCritical) throws NoSuchAlgorithmException {
    	super.init(keyPairGeneratorAlgorithm, signatureAlgorithm, isSAN, isCritical);
    	Security.addProvider(provider);
    }

    private X509Certificate getSelfCertificate(X500Name name, long validity) throws CertificateException {
    	return getSelfCertificate(name, new Date(), validity);
    }
    
    private X509Certificate getSelfCertificate(X500Name name, Date now, long validity) throws CertificateException {
        try {
            Date expires = new Date();
            // The validity is given in seconds.
            expires.setTime(now.getTime() + (1000L * validity));
            SubjectPublicKeyInfo pubKeyInfo = SubjectPublicKeyInfo.getInstance(myPublicKey.getEncoded());
            // Subject and issuer are the same name, which makes the certificate self-signed; the
            // serial number is the issue time in whole seconds since the epoch, so certificates
            // made within the same second get the same serial.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(name,
                BigInteger.valueOf(now.getTime() / 1000), now, expires, name, pubKeyInfo);
            addExtension(builder);
            ContentSigner signer = new JcaContentSignerBuilder(mySignatureAlgorithm)
            .setProvider(provider).build(myPrivateKey);
            X509CertificateHolder cert = builder.build(signer);
            return new JcaX509CertificateConverter().setProvider(provider).getCertificate(cert);
        } catch (IOException | OperatorCreationException e) {
            // Signing and encoding failures surface as CertificateEncodingException, keeping only
            // the original message.
            throw new CertificateEncodingException("getSelfCertificate Error: "+ e.getMessage());
        }
    }

	private void addExtension(X509v3CertificateBuilder builder)
			throws IOException {
		// Alternative names are added only when there are extra names and the
		// sun.security.internal.keytool.skid property is unset; in every other case a subject key
		// identifier is added, so each certificate gets exactly one of these extensions.
		if((fSystemConfiguration.getProperty("sun.security.internal.keytool.skid") == null) && (generalNames != null)){
        		// isSAN and isCritical are inherited settings; isSAN picks subject alternative
        		// name, and otherwise the same names go into issuer alternative name.
        		if (isSAN) {
        			builder.addExtension(Extension.subjectAlternativeName, isCritical, generalNames.toASN1Primitive());
        		} else {
        			builder.addExtension(Extension.issuerAlternativeName, isCritical, generalNames.getEncoded());
        		}
		} else {
			SubjectKeyIdentifier ski = createSubjectKeyIdentifier();
			builder.addExtension(Extension.subjectKeyIdentifier, isCritical, ski);
		}
	}
    
    private SubjectKeyIdentifier createSubjectKeyIdentifier() throws IOException 
    {
        try (ASN1InputStream is = new ASN1InputStream(new ByteArrayInputStream(myPublicKey.getEncoded()))) 
        {
        	SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance((ASN1Sequence) is.readObject());
        	return new BcX509ExtensionUtils().createSubjectKeyIdentifier(pki);
        }
    }


	private void createGeneralNames(String[] cNs) throws CertificateExpiredException {
		generalNames = null;
		if (cNs.length > 1) {
			List<GeneralName> allNames = new ArrayList<>();
        	for (String name : cNs) {
        		if(!name.equals(cNs[0])) {
        			try {
        				allNames.add(getGeneralName(name));
        			} catch (Exception e) {
        					// Any error building a name is rethrown as
        					// CertificateExpiredException, a CertificateException subtype, so it
        					// leaves through the declared throws of getSelfCertificate.
        					throw new CertificateExpiredException(e.getMessage());
        			}
        		}
        	}
        	generalNames = new GeneralNames(allNames.toArray(new GeneralName[0]));
		}
	}

	private X500Name createX500Name(String cn, String ou, String o, String l, String st, String c) {
		X500NameBuilder namebuilder = new X500NameBuilder();
		namebuilder.addRDN(BCStyle.CN, cn)
		.addRDN(BCStyle.OU, ou)
		.addRDN(BCStyle.O, o)
		.addRDN(BCStyle.L, l)
		.addRDN(BCStyle.ST, st)
		.addRDN(BCStyle.C, c);
		return namebuilder.build();
	}

	private GeneralName getGeneralName(String name) {
		// The inherited isIPAddress check chooses an iPAddress entry; every other name becomes a
		// dNSName entry.
		if (isIPAddress(name)) {
			return new GeneralName(GeneralName.iPAddress, name);
		} else {
			return new GeneralName(GeneralName.dNSName, name);
		}
	}
}
