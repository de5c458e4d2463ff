package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.naming.NamingException;
import javax.xml.bind.DatatypeConverter;

/**
 * The internal SAG Password store.
 * 
 * Reads a text file of user entries. Only entries of the user record type are
 * loaded; all other entries are skipped.
 * <p>
 * User entries contain at least three fields: <code>type:name:password</code>
 * </p>
 * <p>
 * Comments start with '*' by default.
 * </p>
 * <p>
 * The password field starts with the salt prefix, which is stripped when the
 * entry is loaded.
 * </p>
 * <p>
 * This text based file is used as the default location for the password store.
 * </p>
 * 
 * The data repository/path is set via <code>Nirvana.auth.filedirectory.path</code>
 * or via <code>Nirvana.auth.sagrepo.path</code> to provide
 * compatible logins with the legacy Nirvana configuration.
 * 
 */
public class fSAGInternalUserRepositoryAdapter extends fFileDirectory
{
	private static final String DEFAULT_HASH = "SHA-512";
	private static final String REPOPATH_LEGACYCOMPAT = fSystemConfiguration.getProperty("Nirvana.auth.sagrepo.path", "./users.txt");
	private static final String DEFAULT_PATH = fSystemConfiguration.getProperty("Nirvana.auth.filedirectory.path", REPOPATH_LEGACYCOMPAT);
	// default hash type
	private static final String HASHTYPE = fSystemConfiguration.getProperty("Nirvana.auth.sagrepo.hash", DEFAULT_HASH); // SHA-512
	private static final String MARK_COMMENT = fSystemConfiguration.getProperty("Nirvana.auth.sagrepo.comment", "*");
	private static final String RECTYPE_USER = fSystemConfiguration.getProperty("Nirvana.auth.sagrepo.rectype.user", "user");
	private static final String DLM_FIELDS = ":";
	/**
	 * loadUsers strips exactly SALT.length() characters from every stored password, so this value
	 * must match the prefix written in the file.
	 */
	static final String SALT = fSystemConfiguration.getProperty("Nirvana.auth.sagrepo.salt", "$6a$");

	/**
	 * Constructor
	 * 
	 * Uses the default password file path, looked up via
	 * <code>Nirvana.auth.filedirectory.path</code> and/or
	 * <code>Nirvana.auth.sagrepo.path</code>.
	 */
	public fSAGInternalUserRepositoryAdapter()
	{
		this(DEFAULT_PATH);
	}

	/**
	 * Constructor
	 * 
	 * @param path
	 *            the path to the user password file
	 */
	public fSAGInternalUserRepositoryAdapter(String path)
	{
		super(path);
	}

	@Override
	public boolean verifyPassword(String userName, String password) throws NamingException, IOException
	{
		// An unknown user and a non-string value both return false rather than throwing.
		fAttribute attribute = lookup(userName, "PASSWORD");
		if (attribute == null)
		{
			return false;
		}
		Object pwd = attribute.getValue();
		if (!(pwd instanceof String))
		{
			return false;
		}
		byte[] computed = hashedPassword(userName, password).getBytes(StandardCharsets.UTF_8);
		byte[] stored = ((String) pwd).getBytes(StandardCharsets.UTF_8);
		// isEqual checks every byte instead of stopping at the first mismatch. Both sides are
		// compared as the UTF-8 bytes of the Base64 text.
		return MessageDigest.isEqual(computed, stored);
	}

	@Override
	protected void loadUsers(fMemoryDirectory directory, InputStream stream) throws IOException
	{
		// This reader uses the platform default charset, as do the getBytes calls in
		// hashedPassword.
		InputStreamReader isr = new InputStreamReader(stream);
		BufferedReader br = new BufferedReader(isr, 4096);
		try
		{
			for (String line; (line = br.readLine()) != null;)
			{
				if (line.length() == 0 || line.startsWith(MARK_COMMENT))
				{
					continue;
				}
				// split drops trailing empty strings, so "user:bob:" gives two fields and is
				// skipped. Only the first three fields are used, and a password containing ':'
				// keeps only the part before it.
				String[] fields = line.split(DLM_FIELDS);
				if (fields.length < 3 || fields[0].equals(RECTYPE_USER) == false)
				{
					continue;
				}
				String userName = fields[1];
				// With the default "$6a$", the field "$6a$abc" is stored as "abc"; the prefix is
				// removed by length without comparing its text. A field shorter than the prefix
				// throws and ends the whole load.
				String password = fields[2].substring(SALT.length());
				// A user listed twice keeps the password from the later line.
				directory.setAttribute(userName, new fAttribute("PASSWORD", password));
			}
		}
		finally
		{
			br.close();
		}
	}

	/**
	 * Calculates the hashed password from the password salt value.
	 * 
	 * @param password the plain text string
	 * @param salt the salt used to perturb the string
	 * @return the String in base64 text representing the hash.
	 */
	public static String hashedPassword(String password, String salt)
	{
		return hashedPassword(password, salt, null);
	}

	/**
	 * Calculates the hashed password from the password salt value.
	 * <p>
	 * If the digest algorithm is null, the default one is used.
	 * </p>
	 * 
	 * @param password the plain text string
	 * @param salt the salt used to perturb the string
	 * @param digestAlgoritm the hashing digest
	 * @return the String in base 64 text representing the hash.
	 */
	public static String hashedPassword(String password, String salt, String digestAlgoritm)
	{
		// A null algorithm falls back to HASHTYPE, which is SHA-512 unless
		// Nirvana.auth.sagrepo.hash overrides it.
		String algorithm = digestAlgoritm != null ? digestAlgoritm : HASHTYPE;
		MessageDigest digest;
		try
		{
			digest = MessageDigest.getInstance(algorithm);
		}
		catch (Exception fallThroughWillFail)
		{
			// Any lookup failure, including an unknown algorithm name, becomes an unchecked
			// exception, so callers need not declare it.
			throw new IllegalStateException("Unable to obtain Digest algorithm=" + algorithm, fallThroughWillFail);
		}
		byte[] passwordBytes = password.getBytes();
		byte[] saltBytes = salt.getBytes();
		// The digest input is the password bytes followed by the salt bytes. For example, password
		// "pw" and salt "ab" hash the four bytes "pwab".
		byte[] combined = new byte[passwordBytes.length + saltBytes.length];
		System.arraycopy(passwordBytes, 0, combined, 0, passwordBytes.length);
		System.arraycopy(saltBytes, 0, combined, passwordBytes.length, saltBytes.length);
		byte[] data = digest.digest(combined);
		// SHA-512 yields 64 bytes, which print as 88 Base64 characters including padding.
		return DatatypeConverter.printBase64Binary(data);
	}
}
