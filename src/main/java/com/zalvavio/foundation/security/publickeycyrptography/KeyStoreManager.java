/*
 * Keeps one process-wide keystore holding this node's RSA private key and self-signed certificate,
 * plus the public certificates of other realms stored under realm names. start builds the single
 * instance, which either loads the keystore file or generates a new key pair and writes the file
 * at once. getInstance returns null until start has run and again after stop. Every certificate
 * change rewrites the whole file, and the private key alias is also the password for the file and
 * the key entry, so loading, saving and getPrivateKey must all use the same name.
 */
package com.zalvavio.foundation.security.publickeycyrptography;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.security.login.Constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class KeyStoreManager
{
    private static KeyStoreManager myInstance;

    public static KeyStoreManager getInstance() {
		return myInstance;
	}

	/**
	 * Each call replaces the previous instance with a freshly loaded or generated one; if the
	 * constructor throws, the assignment never happens and the old instance stays in place.
	 */
	public static synchronized void start ( String name, String fileName ) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException, SignatureException, InvalidKeyException, NoSuchProviderException
    {
		myInstance = new KeyStoreManager( name, fileName );
    }
    
    
    public static synchronized void stop () 
    {
		myInstance = null;
    }
    


    private final String myPrivateKeyName;
	private final KeyStore myKeyStore;
    private final String myKeyStoreName;

    
    
    private KeyStoreManager( String privateKeyName, String keystoreName ) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, SignatureException, InvalidKeyException, NoSuchProviderException
    {
        myPrivateKeyName = privateKeyName;
        myKeyStoreName = keystoreName;

        // These lookups only serve to log the providers, but they throw NoSuchAlgorithmException
        // at startup if the platform lacks either algorithm, before any keystore file is touched.
        Signature sig = Signature.getInstance(SecurityConstants.SignatureAlgorithm);
		Constants.logger.log("Startup: Using "+SecurityConstants.SignatureAlgorithm+", name " + sig.getAlgorithm()
				+ "  Provider = " + sig.getProvider().getName());

        KeyPairGenerator dh = KeyPairGenerator.getInstance(SecurityConstants.KeyPairAlg);
		Constants.logger.log("Startup: Using "+SecurityConstants.KeyPairAlg+" for shared secret generation, Provider = " + dh.getProvider().getName());

        
        // An existing file is loaded with the alias as password; otherwise a key pair is generated
        // and saved straight away. saveKeyStore writes the field, so myKeyStore must be assigned
        // first.
        if (fFile.exists(new File(myKeyStoreName)))
        {
        	myKeyStore = reloadKeyStore (myPrivateKeyName);
        }
        else
        {
        	myKeyStore = generateKeyStore (myPrivateKeyName);
        	saveKeyStore ();
        }


		Constants.logger.log("Startup: Cluster cryptograhic initialisation, complete");
    }
    
    /**
     * Parses the bytes as an X.509 certificate and stores it as a trusted entry under realmName,
     * replacing any certificate already there; the standard KeyStore throws KeyStoreException if
     * realmName already names a non-certificate entry such as the private key alias.
     */
    public synchronized void storePublicCert ( byte[] rawCertificate, String realmName ) throws Exception
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(rawCertificate);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(bais);
        myKeyStore.setCertificateEntry(realmName, cert);
        saveKeyStore ();
		Constants.logger.log("Stored certificate for "+realmName);
    }
    
    public String getPrivateKeyName ()
    {
    	return myPrivateKeyName;
    }

    public synchronized void deletePublicCert ( String realmName ) throws Exception
    {
        myKeyStore.deleteEntry(realmName);
        saveKeyStore ();
    }   
     
    /**
     * Returns the encoded certificate, a form that storePublicCert can parse again, so a
     * certificate read here can be stored elsewhere.
     */
    public synchronized byte[] getPublicCert ( String realmName ) throws KeyStoreException, CertificateEncodingException, UnknownRealmCertificate  
    {
    	Certificate cert = getCertificate(realmName);
        return cert.getEncoded();
    }

    public synchronized PublicKey getPublicCertificateKey(String realmName) throws KeyStoreException, UnknownRealmCertificate 
    {
    	Certificate cert = getCertificate(realmName);
        return cert.getPublicKey();
    }

	/**
	 * KeyStore.getCertificate gives null for an unknown alias, so that case becomes a checked
	 * UnknownRealmCertificate instead of a null result.
	 */
	private Certificate getCertificate(String realmName) throws UnknownRealmCertificate, KeyStoreException {
		Certificate cert = myKeyStore.getCertificate(realmName);
        if (cert == null) throw new UnknownRealmCertificate("Unknown Realm Certificate Requested, realm name: "+realmName);
		return cert;
	}
    
    
    /**
     * The key entry password is the alias itself, matching how generateKeyStore stored the entry.
     */
    public synchronized PrivateKey getPrivateKey () throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException  
    {
    	return (PrivateKey)myKeyStore.getKey(myPrivateKeyName, myPrivateKeyName.toCharArray());      	
    }
  
    /**
     * Builds a new in-memory keystore with one key entry: a generated RSA private key whose chain
     * holds only a self-signed certificate issued for the given name and the fixed unit,
     * organisation and location fields.
     */
    private KeyStore generateKeyStore (String name) throws NoSuchAlgorithmException, InvalidKeyException, CertificateException, SignatureException, IOException, NoSuchProviderException, KeyStoreException
	{
		Constants.logger.log("Startup: Initialising Realm Public and Private RSA Key");
        fCertGenerator gen = fJDKHelper.getCertGenerator();
        gen.init(SecurityConstants.CertAlgorithm, SecurityConstants.CertDigestAlg);
        gen.generate(SecurityConstants.RSA_KeySize);
		Constants.logger.log("Startup: Generated RSA Key Pair of "+SecurityConstants.RSA_KeySize+" bits");
		
        X509Certificate cert = gen.getSelfCertificate (
        		name,
        		SecurityConstants.Unit_Name, 
				SecurityConstants.Org_Name, 
				SecurityConstants.Locality_Name, 
				SecurityConstants.State_Name, 
				SecurityConstants.Country_Name, 
				SecurityConstants.CertValidity );

        KeyStore ks = KeyStore.getInstance(SecurityConstants.KeyStoreType);
        // Loading from a null stream initialises an empty keystore, which must happen before any
        // entry can be set.
        ks.load(null, name.toCharArray());
        ks.setKeyEntry(name, gen.getPrivateKey(), name.toCharArray(), new Certificate[] {cert} );
		Constants.logger.log("Startup: Stored Certificate and private key in servers keystore");
		Constants.logger.log("Startup: Completed Realm Public and Private RSA Key");
        return ks;
	}
    
    private synchronized KeyStore reloadKeyStore (String name) throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException
    {
		Constants.logger.log("Startup: Reloading Realm Public and Private RSA Key");
        KeyStore ks = KeyStore.getInstance(SecurityConstants.KeyStoreType);
        FileInputStream fis = fFile.openFileInputStream(myKeyStoreName);
        ks.load(fis, name.toCharArray());
        fis.close();
        // Checking validity of the node's own certificate makes startup fail with a
        // CertificateException subclass if the stored certificate has expired or is not yet valid.
        Certificate cert = ks.getCertificate(name);
        ((X509Certificate)cert).checkValidity();
		Constants.logger.log("Startup: Completed Realm Public and Private RSA Key");
        return ks;
    }
    
    
    private synchronized void saveKeyStore () throws IOException, CertificateException, KeyStoreException, NoSuchAlgorithmException
    {
        // Opened without append, so each save replaces the file's contents instead of adding to
        // them.
        FileOutputStream fos = fFile.openFileOutputStream(myKeyStoreName, false);
        myKeyStore.store(fos, myPrivateKeyName.toCharArray());
        fos.flush();
        fos.close();
    }
    
    
    public String toString ()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("KeyStore name : ").append (myKeyStoreName).append ("\n");
    	try
    	{
	    	// Lists each alias with its certificate's public key; any failure is logged as fatal
	    	// and the text built so far is still returned.
	    	Enumeration en = myKeyStore.aliases();
	    	while (en.hasMoreElements())
	    	{
	    		String alias = (String)en.nextElement();
	    		sb.append ("Known entities : ").append (alias).append (", Public Key : ").append (myKeyStore.getCertificate(alias).getPublicKey().toString()).append ("\n");    		
			}
    	}
        catch (Exception e)
		{
        	Constants.logger.fatal(e);
		}
    	return sb.toString();
    }
}
