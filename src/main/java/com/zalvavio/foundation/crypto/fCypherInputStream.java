package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.fConstants;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 
 * Provides a wrapper input stream that decrypts the underlying input stream
 */
public class fCypherInputStream extends InputStream
{
	/**
	 * Every read, available and close goes to this CipherInputStream; mark and reset keep the
	 * InputStream defaults, so mark is unsupported.
	 */
	private final InputStream myIs;

	public fCypherInputStream(InputStream i, String fName)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{

		// With plain "DES" the provider picks the cipher mode and padding, which must match the
		// encrypting side.
		this(i, fName, "DES", "DES", null);
	}

	public fCypherInputStream(InputStream i, String fName, String factoryName)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		this(i, fName, factoryName, "DES", null);
	}

	public fCypherInputStream(InputStream i, String fName, String factoryName, String cipherName)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		this(i, fName, factoryName, cipherName, null);
	}

	private fCypherInputStream(InputStream i, String fName, String factoryName,
			String cipherName, String providerName) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{

		DESKeySpec desKeySpec = null;

		// Create a DESKeySpec
		ObjectInputStream in = null;
		try
		{
			in = new ObjectInputStream(new FileInputStream(fName));
			// The key file holds a serialised byte array; DESKeySpec uses its first 8 bytes and
			// throws InvalidKeyException if there are fewer.
			byte[] rawkey = (byte[]) in.readObject();
			desKeySpec = new DESKeySpec(rawkey);

		} catch (ClassNotFoundException cnfe)
		{
			fConstants.logger.error("Exception reading from keyfile <" + fName + ">");
			fConstants.logger.error(cnfe);

		} finally
		{
			if (in != null) in.close();
		}

		SecretKeyFactory skf = null;

		try
		{
			// Every public constructor passes a null provider, so only the default provider lookup
			// runs.
			if (providerName == null)
				skf = SecretKeyFactory.getInstance(factoryName);
			else skf = SecretKeyFactory.getInstance(factoryName, providerName);
		} catch (NoSuchProviderException nspe)
		{
			fConstants.logger.error("No such provider : " + providerName);
			fConstants.logger.error(nspe);
		}

		SecretKey secretKey = skf.generateSecret(desKeySpec);

		// MUST HAVE SAME PADDING AS ENCRYPTING STREAM
		Cipher cipher = Cipher.getInstance(cipherName);
		// No parameters are passed, so a transformation that needs an IV cannot be initialised
		// here.
		cipher.init(Cipher.DECRYPT_MODE, secretKey);

		// Closing this stream closes i as well, through CipherInputStream.
		myIs = new CipherInputStream(i, cipher);
	}
	
	/**
	 * Reads a single byte from the input stream
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException
	{
		return myIs.read();
	}
	
	/**
	 * Reads a byte array from the input stream
	 * @see java.io.InputStream#read(byte[])
	 */	
	public int read(byte[] b) throws IOException
	{
		return myIs.read(b);
	}

	/**
	 * Reads a byte array from the input stream
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException
	{
		return myIs.read(b,off,len);
	}

	/**
	 * Returns the number of bytes available on the input stream
	 * @see java.io.InputStream#available()
	 */
	public int available() throws IOException
	{
		// Counts only bytes already decrypted and buffered, so 0 does not mean end of stream.
		return myIs.available();
	}
	
	/**
	 * Closes the input stream
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException
	{
		myIs.close();
	}
	

}
