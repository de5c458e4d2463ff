/*
 * Reply sent after a key exchange, carrying either a failure message or the server's encoded
 * public key with its signature. A leading boolean selects the form: true is followed by the
 * message, false by the key and then the signature. Each constructor sets only the fields of its
 * form, so getters for the other form return null.
 */
package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Key response event sends server public key material to client or alternatively an error
 *
 */
public class KeyResponseEvent implements fExternalable {
    
    private String failureMessage;
    private byte[] signature;
    private byte[] publicKey;
    
    public KeyResponseEvent() {
        this.failureMessage = null;
        this.signature = null;
        this.publicKey = null;
    }
    
    public KeyResponseEvent(byte[] publicKey, byte[] signature) {
        this.publicKey = publicKey;
        this.signature = signature;
    }
    
    public KeyResponseEvent(String failureMessage) {
        this.failureMessage = failureMessage;
    }
    
    public byte[] getSignature() {
        return signature;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }
    
    public String getFailureMessage() {
        return failureMessage;
    }

    @Override
    public void writeExternal(fEventOutputStream stream) throws IOException {
        // A non-null message takes priority, so an event that also holds a key is sent as a
        // failure.
        if (failureMessage != null) {
            stream.writeBoolean(true);
            stream.writeString(failureMessage);
        } else {
            stream.writeBoolean(false);
            // The key is written before the signature, and readExternal reads them back in that
            // same order.
            stream.writeByteArray(publicKey);
            stream.writeByteArray(signature);
        }
    }

    @Override
    public void readExternal(fEventInputStream stream) throws IOException {
        // On a true flag only failureMessage is assigned, and publicKey and signature keep their
        // earlier values.
        if (stream.readBoolean() == true) {
            failureMessage = stream.readString();
        } else {
            publicKey = stream.readByteArray();
            signature = stream.readByteArray();
        }
    }
}
