/*
 * A FileInputStream that keeps the key fFile registered it under, such as an absolute path plus
 * "_Input", so closing it drops that key from fFile's open-file table.
 */
package com.zalvavio.foundation.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class fFileInputStream extends FileInputStream
{
    private final String myName;
    public fFileInputStream(String name,String file) throws FileNotFoundException
    {
        super(file);
        myName=name;
    }
    public fFileInputStream(String name,File f) throws FileNotFoundException
    {
        super(f);
        myName=name;
    }
    
    /**
     * The key is removed before closing; removeFile does nothing unless file-access monitoring is
     * on.
     */
    public void close() throws IOException
    {
        fFile.removeFile(myName);
        super.close();
    }
}
