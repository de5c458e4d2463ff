/*
 * Renames a file through java.io.File after checking its arguments, deleting an existing target
 * first when allowed, and reports each failure as an exception rather than a boolean. Debug output
 * is switched by the "FileAccess" environment flag and every logged line is prefixed with
 * "FileAccess>".
 */
package com.zalvavio.foundation.drivers.jdk;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Default file management imlpementation
 *
 */
public class fDefaultFileSupport implements fFileSupport
{
    /**
     * Read once when the class loads, so changing the flag later does not affect this class.
     */
    protected static final boolean sDebug = fEnvironment.isDebugEnabled("FileAccess");
    public void renameFile(File pFile, File pNewFile, boolean pReplaceExisting) throws IOException
    {
        // Bad arguments raise IllegalArgumentException, checked in the order null source,
        // directory source, null target, while a missing source raises FileNotFoundException, so
        // callers can tell wrong input from file system state.
        if (pFile == null)
        {
            throw new IllegalArgumentException("File to rename must not be null");    
        }
        if (pFile.isDirectory())
        {
            throw new IllegalArgumentException("File to rename must not be a directory");
        }
        if (pNewFile == null)
        {
            throw new IllegalArgumentException("File to rename to must not be null");    
        }
        
        if (!pFile.exists())
        {
            throw new FileNotFoundException("Source file to rename does not exist: "+pFile.getAbsolutePath());
        }
        
        // The target must be deleted before renaming because whether File.renameTo succeeds onto
        // an existing file depends on the platform; without pReplaceExisting an existing target
        // always ends the call with IOException.
        if (pNewFile.exists())
        {
            //A file already exists in that
            //location, so this operation will
            //be conditional on it being successfully removed
            if (!pReplaceExisting)
            {
                //We can't overwrite an existing file
                throw new IOException("Failed to rename file "+pFile.getAbsolutePath()+" to "+pNewFile.getAbsolutePath()+
                        ". New file "+pNewFile.getAbsolutePath()+" exists and replaceExisting is false");
            }
            if (sDebug)
            {
                log("New file "+pNewFile+" exist, attempting to delete");
            }
            if (!pNewFile.delete())
            {
                //We couldn't remove the existing file
                throw new IOException("Failed to rename file "+pFile.getAbsolutePath()+" to "+pNewFile.getAbsolutePath()+
                        ". New file "+pNewFile.getAbsolutePath()+" exists and could not be deleted");
            }
        }
        // renameTo reports failure by returning false, so it is turned into an IOException naming
        // both absolute paths.
        if (!pFile.renameTo(pNewFile))
        {
            throw new IOException("Failed to rename file "+pFile.getAbsolutePath()+" to "+pNewFile.getAbsolutePath());
        }
    }
    
    protected static void log(String pString)
    {
        fConstants.logger.log("FileAccess>"+pString);
    }
    protected static void log(String pString,Throwable e)
    {
        fConstants.logger.log("FileAccess>"+pString,e);
    }
}
