package com.zalvavio.foundation.drivers.jdk;

import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

/**
 * Provides the implementation for a certificate generator
 */
@Deprecated
public abstract class fAbstractCertGenerator implements fCertGenerator
{
    /**
     * Field names shared with subclasses; nothing in this class reads them.
     */
    protected static final String VERSION = "version";
    protected static final String SERIAL_NUMBER = "serialNumber";
    protected static final String ALGORITHM_ID = "algorithmID";
    protected static final String SUBJECT = "subject";
    protected static final String KEY = "key";
    protected static final String VALIDITY = "validity";
    protected static final String ISSUER = "issuer";
    protected static final String SUN_SECURITY_INTERNAL_KEYTOOL_SKID_PROPERTY= "sun.security.internal.keytool.skid";
    protected static final String SUBJECT_KEY_IDENTIFIER = "SubjectKeyIdentifier";
    protected static final String EXTENSIONS = "extensions";
    /**
     * Stays null until setRandom or the first generate call, which creates a default.
     */
    protected SecureRandom mySecureRandom;
    protected String mySignatureAlgorithm;
    protected KeyPairGenerator myKeyPairGenerator;
    protected PublicKey myPublicKey;
    protected PrivateKey myPrivateKey;
    protected boolean isCritical = false;
    protected boolean isSAN = true;
	
	/**
	 * Initialize the values for the certificate generator
	 * @param pKeyAlgorithm algoritm to use for key genreation
	 * @param pSignatureAlgorithm algorithm to use for signature in certificate
	 * @throws NoSuchAlgorithmException
	 */
    public void init(String pKeyAlgorithm,String pSignatureAlgorithm) throws NoSuchAlgorithmException
    {
        // An unknown algorithm throws here, before any field is assigned, so a failed init leaves
        // the earlier settings in place.
        this.myKeyPairGenerator = KeyPairGenerator.getInstance(pKeyAlgorithm);
        this.mySignatureAlgorithm = pSignatureAlgorithm;
        // The two-argument init resets both flags, so a reused generator does not keep values from
        // an earlier four-argument init.
        this.isSAN = true;
        this.isCritical = false;
    }

    public void init(String pKeyAlgorithm,String pSignatureAlgorithm, boolean isSAN, boolean isCritical) throws NoSuchAlgorithmException
    {
        this.myKeyPairGenerator = KeyPairGenerator.getInstance(pKeyAlgorithm);
        this.mySignatureAlgorithm = pSignatureAlgorithm;
        this.isSAN = isSAN;
        this.isCritical = isCritical;
    }

    /**
     * Requires init first. Until generate succeeds, getPrivateKey returns null.
     */
    public void generate(int pKeySize) throws InvalidKeyException
	{
        KeyPair keyPair;
        try
        {
            // A source given through setRandom is kept. A default is created only once and reused
            // on later calls.
            if (this.mySecureRandom == null)
            {
                this.mySecureRandom = new SecureRandom();
            }
            this.myKeyPairGenerator.initialize(pKeySize, this.mySecureRandom);

            keyPair = this.myKeyPairGenerator.generateKeyPair();
        }
        catch (Exception e)
        {
            // Any failure, such as an unsupported key size or a missing init, reaches callers as
            // IllegalArgumentException, and the previous keys stay in place.
            e.printStackTrace();
            throw new IllegalArgumentException(e.getMessage());
        }

        // Both keys come from the same pair and are assigned only after generation succeeds.
        this.myPublicKey  = keyPair.getPublic();
        this.myPrivateKey = keyPair.getPrivate();
    }

	public PrivateKey getPrivateKey() 
	{
		return this.myPrivateKey;
	}
	
    /**
     * Override the existing random number generator
     * @param pRand
     */
    public void setRandom(SecureRandom pRand)
    {
        this.mySecureRandom = pRand;
    }
    
    protected boolean isIPAddress(String hostname)
    {   
        String[] split = hostname.split("\\.");
        if (split.length != 4) {
            //Return early, the host is not a 
            //valid IP.
            return false;
        }
        for (String a : split){
            if (a == null || a.trim().length() <= 0) {
                //Return early, if any portion of the address
                //has a length less than 1, it is not a valid IP
                return false;
            }
            try {
                 int val = Integer.parseInt(a);
                 if (val < 0 || val > 255) {
                     //If any portion of the address is not a valid 
                     //IP sub section, then it is not a valid IP
                     return false;
                 }
            } catch (NumberFormatException e) {
                //Not a number, not a valid IP address
                return false;
            }
        }
        return true;  
    }
}
