package com.zalvavio.foundation.security.login.events.jaas;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Credentials travel as Java-serialized bytes carried in one byte array.
 */
public class JaasClientMessage implements fExternalable {

	private SagCredentials creds;

	/**
	 * Set only by readExternal; there is no setter.
	 */
	public SagCredentials getCredentials() {
		return creds;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		// The object is serialized into memory first, so the event stream only sees a plain byte
		// array.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(this.creds);
		os.writeByteArray(baos.toByteArray());
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		byte[] buffer = is.readByteArray();
		ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
		try {
			this.creds = (SagCredentials) new ObjectInputStream(bais).readObject();
		} catch (ClassNotFoundException e) {
		}
	}
}
