/*
 * Carries one side's Diffie-Hellman offer: a key name, the group values g and p as byte arrays,
 * the length l, an encoded public key and a signature. writeExternal and readExternal move the six
 * fields in one fixed order (string, three byte arrays, int, two byte arrays), and both sides must
 * match that order. Accessors return the stored arrays themselves rather than copies. The server
 * reads the name to choose the certificate it verifies against.
 */
package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class KeyExchangeEvent implements fExternalable {

    private String localKeyName;
    private byte[] localGBytes;
    private byte[] localPBytes;
    private int localL;
    private byte[] publicKey;
    private byte[] signature;
    
    public KeyExchangeEvent() {
        
    }
    
    public KeyExchangeEvent(String localKeyName, byte[] localGBytes, byte[] localPBytes, 
                            int localL, byte[] publicKey, byte[] signature) {
        this.localKeyName = localKeyName;
        this.localGBytes = localGBytes;
        this.localPBytes = localPBytes;
        this.localL = localL;
        this.publicKey = publicKey;
        this.signature = signature;
    }

    /**
     * Returns the field localKeyName. The server uses it both as part of the signed data and as
     * the certificate name to look up.
     */
    public String getPublicKeyName() {
        return localKeyName;
    }

    public byte[] getGBytes() {
        return localGBytes;
    }

    public byte[] getPBytes() {
        return localPBytes;
    }

    /**
     * The server passes this value as the third DHParameterSpec argument, after p and g.
     */
    public int getL() {
        return localL;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignature() {
        return signature;
    }


    @Override
    public void writeExternal(fEventOutputStream stream) throws IOException {
        stream.writeString(localKeyName);
        stream.writeByteArray(localGBytes);
        stream.writeByteArray(localPBytes);
        stream.writeInt(localL);
        stream.writeByteArray(publicKey);
        // The signature goes last, after the data it covers.
        stream.writeByteArray(signature);
    }

    @Override
    public void readExternal(fEventInputStream stream) throws IOException {
        localKeyName = stream.readString();
        localGBytes = stream.readByteArray();
        localPBytes = stream.readByteArray();
        localL = stream.readInt();
        publicKey = stream.readByteArray();
        signature = stream.readByteArray();
    }
    
}
