package com.zalvavio.foundation.persist.streamHelpers;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * InputStream over a RandomAccessFile that keeps one buffer-sized window of the file in memory,
 * starting at file offset myFilePos; myBufPos counts bytes consumed from that window and myBufEnd
 * is how many bytes the last file read filled.
 */
public class BufferedRandomAccessFileReader extends InputStream
{
    private final RandomAccessFile myFile;
    private long myFilePos;
    private final byte[] myBuffer;
    private int myBufPos;
    private int myBufEnd;
    private final ByteArrayInputStream myBufferedRead;
    
    public BufferedRandomAccessFileReader(RandomAccessFile file, int bufferSize) throws IOException
    {
        // Both start at -1 so the first read() of a byte array or seek() loads the buffer before
        // anything is served.
        myFilePos=-1;
        myBufPos=-1;
        myFile = file;
        
        //init the buffer
        myBuffer = new byte[bufferSize];
        myBufferedRead = new ByteArrayInputStream(myBuffer);
    }//end public BufferedRandomAccessFileReader(RandomAccessFile file, int bufferSize)
    
    public void seek(long bookmark) throws IOException
    {
        // A window loaded at file offset 0 is never reused here, so seeking within the first
        // buffer always rereads the file.
        if (myFilePos>0) 
        {
            // Example: window at 4096 with 1024 bytes loaded, seek to 4500 gives offset 404, which
            // lies inside the window.
            int offset = (int) (bookmark - myFilePos);

            //check if we fall in range of currently shadowed buffer
            if (offset >= 0 && offset < myBufEnd) {
                // Only forward moves inside the window are served by skipping the byte stream; a
                // backward move falls through and reloads from the file.
                int toSkip = offset - myBufPos;
                if (toSkip >= 0) 
                {
                  //read less than available, seek read stream and return
                  long skipped = myBufferedRead.skip(toSkip);
                  if (toSkip != skipped) throw new IOException("Unable to skip "+toSkip+" bytes in buffer");
                  myBufPos+=toSkip;
                  return;
                }//end if (toSkip >= 0)
            }//end if (offset >= 0 && offset < myBufEnd)
        }//end if (myFilePos>0)
        
        //reset and reload internal buffer
        myFilePos = bookmark;
        // Any seek outside the window rebuilds it at the target offset, which throws EOFException
        // if nothing is left there.
        reloadBuffer();
    }//end public void seek(long bookmark)
    
    public int read(byte[] buf) throws IOException
    {
        return read(buf, 0, buf.length);
    }//end public int read(byte[] buf) throws IOException
    
    public int read(byte[] buf, int off, int len) throws IOException
    {
        int read = 0;
        // First use without a prior seek loads from the start of the file.
        if (myBufPos < 0) seek(Math.max(myFilePos, 0));
        if (len <= (myBufEnd-myBufPos)) 
        {
            read = myBufferedRead.read(buf, off, len);
            // Advances by the requested length, so myBufPos stays equal to the byte stream's
            // position only while the request fits the window.
            myBufPos+=len;
        }//end if (len <= myBufEnd-myBufPos)
        else
        {
            // A request larger than the rest of the window returns just the remaining bytes, or 0
            // if none remain; the caller must call again for more.
            if ((myBufEnd-myBufPos)>0) read = myBufferedRead.read(buf, off, myBufEnd-myBufPos);
            myBufPos+=read;
            // Moves the window to the byte after the current one unless that lies past the end of
            // the file while bytes are being returned; the reload below repeats the same load.
            if (read == 0 || myFilePos+myBufEnd < myFile.length())
            {
                seek(myFilePos+myBufEnd);
                reloadBuffer();
            }
        }//end if else        
        return read;
    }//end public int read(byte[] buf, int off, int len) throws IOException
    
    public int read() throws IOException
    {
        // Single-byte reads need the buffer already loaded by seek() or an earlier array read,
        // otherwise they read from an empty window.
        //buffer has been read, get next one
        if (myBufPos==myBufEnd) seek(myFilePos+myBufEnd);
        
        int val = myBufferedRead.read();
        myBufPos++;
        
        return val;
    }//end public int read() throws IOException
    
    public synchronized void reset() throws IOException
    {
        myBufPos=0;
        // When already at offset 0 the buffer is not reloaded; only the position counter and the
        // byte stream are rewound.
        if (myFilePos != 0) 
        {
            myFilePos=0;
            reloadBuffer();
        }//end if (myFilePos != 0)
        else myBufferedRead.reset();
    }//end public synchronized void reset() throws IOException
    
    private void reloadBuffer() throws IOException
    {
        // The byte stream is rewound to the array start so its position matches myBufPos = 0.
        myBufferedRead.reset();   
        myBufPos = 0;
        myFile.seek(myFilePos);
        myBufEnd = myFile.read(myBuffer,0,myBuffer.length);
        // End of file is reported as an exception rather than -1, so callers reading past the end
        // must catch EOFException.
        if (myBufEnd==-1) throw new EOFException("Attempted to load requested buffer however we have hit EOF");
    }//end private void reloadBuffer() throws IOException
}//end public class BufferedRandomAccessFileReader extends InputStream
