package com.zalvavio.foundation.crypto;

import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 
 * Provides a wrapper outputstream that encrypts the underlying ouput stream
 *
 */
public class fCypherOutputStream extends OutputStream
{

	/**
	 * Cipher stream wrapping the base stream; all data writes go through it so they are encrypted.
	 */
	private OutputStream myOs;
	
	/**
	 * The unwrapped stream is kept so that flush and close also reach it directly.
	 */
	private OutputStream myBaseOs;
	

	/**
	 * Creates a DES cypher using the default keyfile
	 * @param os The base outputstream
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */
	public fCypherOutputStream(OutputStream os) throws IOException,
			NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		this(os, "keyfile", "DES", "DES");
	}


	/**
	 * Creates a DES cypher using the given keyfile
	 * @param os The base outputstream
	 * @param keyFile The keyfile to use
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */	
	public fCypherOutputStream(OutputStream os, String keyFile)
			throws IOException, NoSuchAlgorithmException, InvalidKeyException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		this(os, keyFile, "DES", "DES");
	}

	
	/**
	 * Creates a  cypher
	 * @param os The base outputstream
	 * @param keyFile The keyfile to use
	 * @param factoryName the name of the factory to use
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */	
	public fCypherOutputStream(OutputStream os, String keyFile,
			String factoryName) throws IOException, NoSuchAlgorithmException,
			InvalidKeyException, InvalidKeySpecException, NoSuchPaddingException
	{
		this(os, keyFile, factoryName, "DES");
	}

	/**
	 * Creates a  cypher
	 * @param os The base outputstream
	 * @param keyFile The keyfile to use
	 * @param factoryName the name of the factory to use
	 * @param cipherName the name of the cipher to use
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */
	public fCypherOutputStream(OutputStream os, String keyFile,
			String factoryName, String cipherName) throws IOException,
			InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException
	{
		// Passes no provider and false for useExistingKeyFile, so this constructor and those
		// chained to it always generate a new key and overwrite the keyfile.
		this(os, keyFile, factoryName, cipherName, null, false);
	}

	
	/**
	 * Creates a  cypher
	 * @param os The base outputstream
	 * @param keyFile The keyfile to use
	 * @param factoryName the name of the factory to use
	 * @param cipherName the name of the cipher to use
	 * @param provider The security provider to use
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 * @throws InvalidKeySpecException
	 * @throws NoSuchPaddingException
	 */	
	public fCypherOutputStream(OutputStream os, String keyFile,
			String factoryName, String cipherName, String provider)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException
	{

		this(os, keyFile, factoryName, cipherName, provider, false);

	}

	/**
	 * Creates a  cypher
	 * @param os The base outputstream
	 * @param keyFile The keyfile to use
	 * @param factoryName the name of the factory to use
	 * @param cipherName the name of the cipher to use
	 * @param provider The security provider to use
	 * @param useExistingKeyFile if true the key is read from an existing keyfile,
	 *            otherwise a new key is generated and written to the keyfile
	 */
	public fCypherOutputStream(OutputStream os, String keyFile,
			String factoryName, String cipherName, String provider, boolean useExistingKeyFile)
			throws IOException, InvalidKeyException, NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException
	{

		DESKeySpec desKeySpec = null;
		SecretKey secretKey = null;
		boolean needNewFile = false;

		// Only in this mode is an existing keyfile read; otherwise a fresh key always replaces it.
		if (useExistingKeyFile)
		{
			File f = new File(keyFile);
			if (f.exists())
			{
				ObjectInputStream in = null;
				try
				{
					in = new ObjectInputStream(new FileInputStream(keyFile));

					System.currentTimeMillis();
					// The keyfile holds one serialized byte array of raw key bytes, the same form
					// written below. DESKeySpec uses the first 8 bytes and rejects arrays shorter
					// than 8.
					byte[] rawkey = (byte[]) in.readObject();
					desKeySpec = new DESKeySpec(rawkey);
					SecretKeyFactory skf = SecretKeyFactory
							.getInstance(factoryName);
					secretKey = skf.generateSecret(desKeySpec);

				} catch (ClassNotFoundException cnfe)
				{
					// Only a ClassNotFoundException falls back to a new key. I/O and key errors
					// propagate to the caller.
					fConstants.logger.error("Error reading SecretKey from keyfile <" + keyFile + ">. Recreating keyfile");
					fConstants.logger.error(cnfe);
					needNewFile = true;
				} finally
				{
					// Runs on success and failure, so the keyfile is never left open.
					if (in != null) in.close();
				}
			} else
			{
				// File does not exist. Create new one
				needNewFile = true;
			}
		}

		// Create a DESKeySpec
		if (needNewFile || !useExistingKeyFile)
		{
			KeyGenerator kg = null;
			try
			{

				// With a null provider the first installed provider that supports the algorithm is
				// used.
				if (provider == null)
					kg = KeyGenerator.getInstance(factoryName);
				else kg = KeyGenerator.getInstance(factoryName, provider);

			} catch (NoSuchProviderException nspe)
			{
				fConstants.logger.error("No such provider : " + provider);
				fConstants.logger.error(nspe);
			}

			// Fresh randomness on every call, so each new keyfile holds a different key.
			kg.init(new SecureRandom());
			secretKey = kg.generateKey();

			SecretKeyFactory skf = SecretKeyFactory.getInstance(factoryName);

			try
			{
				// Turns the generated key back into raw bytes, so the file has the same format the
				// read path expects.
				desKeySpec = (DESKeySpec) skf.getKeySpec(secretKey,
						Class.forName("javax.crypto.spec.DESKeySpec"));
			} catch (Exception e)
			{
				fConstants.logger.error("Exception creating DESKeySpec");
				fConstants.logger.error(e);
			}

			ObjectOutputStream out = null;
			try
			{
				// FileOutputStream creates or truncates the file. Data encrypted under the
				// previous key cannot be decrypted with the new one.
				out = new ObjectOutputStream(new FileOutputStream(keyFile));
				out.writeObject(desKeySpec.getKey());
				out.flush();
			} finally
			{
				if (out != null) out.close();
			}

		}

		// Under the default mode and padding, output is produced only in whole blocks. The last
		// padded block is written only when the stream is closed.
		Cipher cipher = Cipher.getInstance(cipherName);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);

		myOs = new CipherOutputStream(os, cipher);
		myBaseOs = os;

	}

	/**
	 * Writes a single byte to the output stream
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException
	{
		myOs.write(b);
	}

	/**
	 * Writes a byte array to the output stream
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException
	{
		myOs.write(b);
	}

	/**
	 * Writes a byte array to the output stream
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		myOs.write(b, off, len);
	}

	/**
	 * Flushes the output stream
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException
	{
		// Bytes that do not yet fill a cipher block stay buffered after this flush.
		myOs.flush();
		myBaseOs.flush();
	}
	
	/**
	 * Closes the output stream
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException
	{
		// The cipher stream must close first so its final padded block reaches the base stream
		// before that stream is closed.
		myOs.close();
		myBaseOs.close();
	}

}
