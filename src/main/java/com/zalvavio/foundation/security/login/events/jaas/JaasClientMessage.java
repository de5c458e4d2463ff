/*
 * Sends a credentials object through the event stream by Java-serializing it into one byte array
 * on write and deserializing that array through a class filter on read. The two methods mirror
 * each other, so readExternal expects exactly the single array that writeExternal writes.
 */
package com.zalvavio.foundation.security.login.events.jaas;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class JaasClientMessage implements fExternalable {

	/**
	 * Only the credentials and what they hold (names, passwords, properties, certificates) are
	 * read back; any other class in the stream is refused.
	 */
	private static final ObjectInputFilter CREDENTIALS_FILTER = ObjectInputFilter.Config.createFilter(
			"com.zallador.security.jaas.**;java.lang.*;java.util.*;java.security.cert.*;sun.security.x509.X509CertImpl;!*");

	/**
	 * Assigned only by readExternal, so writeExternal on a fresh instance serializes a null
	 * reference.
	 */
	private SagCredentials creds;

	public SagCredentials getCredentials() {
		return creds;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The object graph is serialized in memory first so it can travel as a single byte array.
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this.creds);
		os.writeByteArray(baos.toByteArray());
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		byte[] buffer = is.readByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		ObjectInputStream ois = new ObjectInputStream(bais);
		// The filter must be installed before readObject; a class it rejects aborts the read with
		// an InvalidClassException.
		ois.setObjectInputFilter(CREDENTIALS_FILTER);
		try {
			this.creds = (SagCredentials) ois.readObject();
		} catch (ClassNotFoundException e) {
		}
	}
}
