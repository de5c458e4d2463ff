/*
 * Optional SASL challenge bytes. They are written as a presence boolean followed, when present, by
 * the byte array.
 */
package com.zalvavio.foundation.security.login.events.sasl;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class SaslChallenge implements fExternalable {

	private byte[] challenge;

	public SaslChallenge(byte[] challenge){
		this.challenge = challenge;
	}

	public SaslChallenge(){
	}

	public byte[] getChallenge() {
		return challenge;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		// A null challenge is sent as a false flag with no array, so the reader restores null
		// rather than an empty array.
		if(challenge == null)
			os.writeBoolean(false);
		else{
			os.writeBoolean(true);
			os.writeByteArray(challenge);
		}
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		if(is.readBoolean())
			this.challenge = is.readByteArray();
		else
			this.challenge = null;
	}
}
