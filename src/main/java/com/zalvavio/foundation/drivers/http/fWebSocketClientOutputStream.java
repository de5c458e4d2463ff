package com.zalvavio.foundation.drivers.http;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

public class fWebSocketClientOutputStream extends fWebSocketOutputStream
{
    // Secure random instance used to generate the per-frame masking keys.
    private final static SecureRandom sKeyGenerator = new SecureRandom();
    
    // The masking keys are encoded in fixed groups of four bytes
    // A new masking key is needed for every frame.
    private byte[] curMaskingKey = new byte[4];
    
    public fWebSocketClientOutputStream(OutputStream aBaseOutputStream)
    {
        super(aBaseOutputStream);
    }

    @Override
    public void close() throws IOException
    {
        this.curMaskingKey = null;
        super.close();
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException
    {
        if (isClosed())
        {
            // This stream is closed
            throw new IOException("WebSocketOutputStream is Closed");
        }
        
        int headerLen = constructHeader(this.headerBuffer, len);
        
        // Set the mask bit     
        this.headerBuffer[1] = (byte) (this.headerBuffer[1] | 0x80);
        
        // Send header
        this.myOutputStream.write(this.headerBuffer, 0, headerLen);
        
        // Get new masking key
        sKeyGenerator.nextBytes(curMaskingKey);
        
        // Send the key
        this.myOutputStream.write(curMaskingKey, 0, curMaskingKey.length);
        
        // mask the data
        int keyIdx = 0;
        byte[] masked = new byte[len];
        
        for(int i = off; i < off + len; i++)
        {
            // The key index restarts at 0 for each frame, so payload byte n uses key byte n % 4;
            // e.g. byte 5 takes key byte 1.
            masked[keyIdx] = (byte) (b[i] ^ curMaskingKey[keyIdx % 4]);
            keyIdx++;
        }
        
        // Write out payload data 
        this.myOutputStream.write(masked, 0, len);
    }
}
