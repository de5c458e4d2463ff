package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A RandomAccessFile opened by fFile while file access is monitored: closing it removes its entry
 * from fFile's table of open files.
 */
public final class fRandomAccessFile extends RandomAccessFile
{
    private final String myName;

    public fRandomAccessFile(String name, File f, String mode) throws FileNotFoundException
    {
        super(f, mode);
        myName=name;
    }

    public void close() throws IOException
    {
        // The entry is removed before the stream is closed, so it leaves the table even if
        // super.close() throws.
        fFile.removeFile(myName);
        super.close();
    }
}
