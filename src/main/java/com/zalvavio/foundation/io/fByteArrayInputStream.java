/*
 * ByteArrayInputStream that can be repointed at new arrays, so one stream object is reused.
 */
package com.zalvavio.foundation.io;

import java.io.ByteArrayInputStream;

public class fByteArrayInputStream extends ByteArrayInputStream 
{
    public fByteArrayInputStream(byte[] buf) 
    {
		super(buf);
	}
    
    public void reset(final byte[] theNewBuffer)
    {
        reset(theNewBuffer,theNewBuffer.length);
    }
    
    /**
     * Only the first count bytes are readable; the mark is left unchanged.
     */
    public void reset(final byte[] theNewBuffer,int count)
    {
        buf = theNewBuffer;
        pos =0;
        this.count = count;
    }
}
