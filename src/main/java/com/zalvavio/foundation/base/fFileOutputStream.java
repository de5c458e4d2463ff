/*
 * A FileOutputStream that keeps its fFile registration key (absolute path plus "_Output"), and
 * removes that key from fFile's open-file table when closed.
 */
package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class fFileOutputStream extends FileOutputStream
{
    private final String myName;
    public fFileOutputStream(String name,File f,boolean append) throws FileNotFoundException
    {
        super(f,append);
        myName=name;
    }
    public void close() throws IOException
    {
        fFile.removeFile(myName);
        super.close();
    }
}
