package com.zalvavio.foundation.drivers.jdk.ibm;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateAlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.CertificateSerialNumber;
import com.ibm.security.x509.CertificateValidity;
import com.ibm.security.x509.CertificateVersion;
import com.ibm.security.x509.CertificateX509Key;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNameInterface;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.GeneralNamesException;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.IssuerAlternativeNameExtension;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509CertImpl;
import com.ibm.security.x509.X509CertInfo;
import com.zalvavio.foundation.drivers.jdk.fAbstractCertGenerator;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * This class can be used to generate self-signed certificates.
 */
public class fCertGeneratorImpl extends fAbstractCertGenerator 
{
	/** Alternative name and key identifier extensions for the certificate being generated */
	private CertificateExtensions myCertExtensions = null;
	/**
	 * This routine generates a an X509.v3 certificate given a common name
	 * (hostname) and a period of validity (in seconds).  The certificate will
	 * be signed with the private key belonging to this alias. The new
	 * public key will be valid for specified number of seconds starting
	 * from the time you call this routine.
	 *
	 * @param commonName the common name to associate with the subject of the certificate,
	 *    optionally followed by comma separated alternative names.
	 * @param validity the number of seconds for which the certificate
	 *    should be valid.
	 * @return this store's alias as an X509 certificate.
	 * @exception SignatureException an error occurred when signing the
	 *   certificate.
	 * @exception  NoSuchProviderException the public key of the provider
	 *    being used to sign the certificate is not found.
	 * @exception  InvalidKeyException the public key of the entity
	 *    is invalid.
	 * @exception  NoSuchAlgorithmException the signing algorithm used to
	 *    sign the certificate is not found.
	 * @exception  CertificateException unspecified certificate error.
	 */
	public X509Certificate getSelfCertificate(String commonName, String organizationUnit,
			String organization, String locality, String state,
			String country, long validity) throws SignatureException,
			NoSuchProviderException, InvalidKeyException,
			NoSuchAlgorithmException, CertificateException, IOException
	{
		if (commonName == null)
		{
			throw new RuntimeException("Empty CN specified");
		}
		// Check if the DN value has SAN entries
		String[] dnEntries=commonName.split(",");
		// The extensions are stored in the field and are reset on each call to this method.
		myCertExtensions = null;
		if (dnEntries.length>1) {
			myCertExtensions = new CertificateExtensions();
			GeneralNames allNames = new GeneralNames();
            for (String s : dnEntries) {
            	// Do not add first item as it is the CN
            	if (s.equals(dnEntries[0])) {
            		continue;
            	}
            	try {
            		GeneralName name =createGeneralName(s);
            		allNames.add(name);
            	} 
            	catch (Exception e) 
            	{
            		// Any failure to parse an alternative name is rethrown as
            		// CertificateExpiredException with the original message.
            		throw new CertificateExpiredException(e.getMessage());
            	}
            }
            try {
				DerOutputStream out = new DerOutputStream();
				allNames.encode(out);
				// isSAN and isCritical come from the base class. They decide whether the names go
				// into the subject or the issuer alternative-name extension, and whether that
				// extension is critical.
				if (isSAN) {
	            	myCertExtensions.set(
							"SubjectAlternativeName",
							new SubjectAlternativeNameExtension(isCritical,out.toByteArray()));
	            } else {
            		myCertExtensions.set(
							"IssuerAlternativeName",
							new IssuerAlternativeNameExtension(isCritical,out.toByteArray()));
	            }
			} 
            catch (GeneralNamesException e1) {
            	e1.printStackTrace();
            	throw new CertificateException(e1);
			}
		}

		// Only the first comma-separated entry becomes the subject CN.
		return getSelfCertificate(new X500Name(dnEntries[0], organizationUnit,
				organization, locality, state, country), validity);
	}

	private GeneralName createGeneralName(String item) throws Exception {
		GeneralNameInterface dns;
		// Entries that look like IP addresses become IP names; all others are treated as DNS
		// names.
		if (isIPAddress(item)) {
			dns = new IPAddressName(item);
		}
		else {
			dns = new DNSName(item);
		}
		return new GeneralName(dns);
	}

	/**
	 * This routine generates a an X509.v3 certificate given a common name
	 * (hostname) and a period of validity (in seconds).  The certificate will
	 * be signed with the private key belonging to this alias. The new
	 * public key will be valid for specified number of seconds starting
	 * from the specified time
	 *
	 * @param aSubject the common name to associate with the subject of the certificate.
	 * @param aDate the date from which the certificate will be valid
	 * @param aValidity the number of seconds for which the certificate
	 *    should be valid.
	 * @return this store's alias as an X509 certificate.
	 * @exception  SignatureException An error occurred when signing the
	 *     certificate.
	 * @exception  NoSuchProviderException The public key of the provider
	 *     being used to sign the certificate is not found.
	 * @exception  InvalidKeyException The public key of the entity is
	 *     invalid.
	 * @exception  NoSuchAlgorithmException The signing algorithm used to sign the certificate
	 *                                      is not found.
	 * @exception  CertificateException Unspecified certificate error.
	 */
	X509Certificate getSelfCertificate(X500Name aSubject, Date aDate, long aValidity) 
	throws CertificateException, InvalidKeyException, SignatureException, 
	NoSuchAlgorithmException, NoSuchProviderException
	{
		try
		{
			CustomX500Signer signer = getCustomSigner(aSubject);
			
			Date expiryDate = new Date();
			// Validity is in seconds, so it is multiplied by 1000 for milliseconds. For example,
			// 86400 gives an expiry one day after aDate.
			expiryDate.setTime(aDate.getTime() + (aValidity * 1000));
			
			CertificateValidity interval = new CertificateValidity
			(aDate,expiryDate);
			
			X509CertInfo info 			= new X509CertInfo();
			
			// Add all mandatory attributes
			info.set("version", 
					new CertificateVersion(2));
			info.set("serialNumber", 
					new CertificateSerialNumber((int)(aDate.getTime()/1000)));
			AlgorithmId algID = signer.getAlgorithmId();
			info.set("algorithmID", new CertificateAlgorithmId(algID));
			info.set("subject", aSubject);
			info.set("key", new CertificateX509Key(myPublicKey));
			info.set("validity", interval);
			// The issuer is the subject passed to getCustomSigner, which makes the certificate
			// self-signed.
			info.set("issuer", signer.getSigner());

			// Add a subject key identifier when the keytool skid property is set
			String exts = fSystemConfiguration.getProperty("sun.security.internal.keytool.skid");
			// With the property unset, extensions are added only if alternative names were built.
			// With it set, a SubjectKeyIdentifier derived from the public key is also added.
			if (exts == null) {
				if (myCertExtensions != null) {
					info.set("extensions", myCertExtensions);
				}
	        }
			else {
				if (myCertExtensions == null) {
					myCertExtensions = new CertificateExtensions();
				}
				KeyIdentifier keyId = new KeyIdentifier(myPublicKey.getEncoded());
				myCertExtensions.set(
						"SubjectKeyIdentifier",
						new SubjectKeyIdentifierExtension(keyId.getIdentifier()));
				info.set("extensions", myCertExtensions);
	        }

			X509CertImpl impl = new X509CertImpl(info);
			// Must be the last step, because signing fixes the encoded contents of info.
			impl.sign(myPrivateKey, mySignatureAlgorithm);
			return impl;
		}
		catch (IOException ioe)
		{
			throw new CertificateEncodingException("getSelfCertificate Error: "+ioe.getMessage());
		}
	}

	X509Certificate getSelfCertificate(X500Name aSubject, long aValidity) 
	throws CertificateException, InvalidKeyException, SignatureException, 
	NoSuchAlgorithmException, NoSuchProviderException
	{
		return getSelfCertificate(aSubject, new Date(), aValidity);
	}

	/**
	 * Get the custom signer if the signature is available
	 * @param aSubject the X500 name
	 * @return a new custom signer
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	private CustomX500Signer getCustomSigner(X500Name aSubject) throws InvalidKeyException, NoSuchAlgorithmException
	{
  		// The signer is initialised with the same private key and algorithm that impl.sign uses
  		// below.
  		Signature signature = Signature.getInstance(mySignatureAlgorithm);
  		signature.initSign(myPrivateKey);
  		return new CustomX500Signer(signature,aSubject); 
	}
	/**
	 * A wrapper around an initialised signature that also supplies the
	 * signing agent and the signature algorithm id.
	 */
	private static final class CustomX500Signer
	{
		transient private Signature mySignature;
		transient private X500Name  mySigningAgent;
		private AlgorithmId        myAlgorithmID;

		public void update(final byte[] step,final int arrayLen, final int len) throws SignatureException
		{
			mySignature.update(step, arrayLen, len);  
		}
		public byte[] sign()throws SignatureException
		{
			return mySignature.sign();
		}
		public AlgorithmId getAlgorithmId()
		{
			return myAlgorithmID;
		}
		public X500Name getSigner()
		{
			return mySigningAgent;
		}

		CustomX500Signer( Signature sigOp,X500Name issuer)
		{
			if( (sigOp == null) || (issuer == null) )
				throw new IllegalArgumentException("NULL parameters are not allowed!");
			
			mySignature = sigOp;
			mySigningAgent = issuer;
			try
			{
				// Resolves the algorithm ID from the name on the Signature. An unknown name
				// becomes an unchecked exception.
				myAlgorithmID = AlgorithmId.get(sigOp.getAlgorithm());
			}
			catch(NoSuchAlgorithmException algExcp)
			{
				throw new RuntimeException("An internal signing error occurred: "+algExcp.getMessage());
			}
		}

	}

}
