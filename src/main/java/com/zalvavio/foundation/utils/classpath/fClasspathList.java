package com.zalvavio.foundation.utils.classpath;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Builds lists of class path entries and inspects zip archives.
 *****************************************************************************/
public class fClasspathList
{
    /**
     * Splits each ';' separated path list and collects every path together
     * with the jar and zip files found below it.
     */
    public static Vector getFileNameList(String[] classList)
    {
        Vector jarPathVec = new Vector();
        StringTokenizer st;
        String path;
        for (int ii = 0; ii < classList.length; ii++)
        {
            st = new StringTokenizer(classList[ii], ";");
            while (st.hasMoreElements())
            {
                path = (String) st.nextElement();
                jarPathVec.add(path);
                getJarList(path, jarPathVec);
            }
        }
        return jarPathVec;
    }
    /**
     * Recursively adds the absolute paths of the jar and zip files below the
     * given directory.
     */
    public static Vector getJarList(String filePath, Vector jarPathVec)
    {
        File file = new File(filePath);
        File[] fileList;
        if (file.isDirectory())
        {
            fileList = file.listFiles();
            if (fileList == null) return jarPathVec;
            for (int ii = 0; ii < fileList.length; ii++)
            {
                file = fileList[ii];
                // The test matches ".jar" or ".zip" in lower or upper case anywhere in the name,
                // not only at the end; a mixed-case extension is not matched.
                if (file.getName().lastIndexOf(".jar") > -1 || file.getName().lastIndexOf(".zip") > -1 || file.getName().lastIndexOf(".JAR") > -1
                                || file.getName().lastIndexOf(".ZIP") > -1) jarPathVec.add(fileList[ii].getAbsolutePath());
                // Recurses into every entry; for plain files the isDirectory check makes the call
                // do nothing.
                getJarList(file.getAbsolutePath(), jarPathVec);
            }
        }
        return jarPathVec;
    }
    /**
     * Checks to see if a given filename exists in a given zip file.
     * 
     * @param zipFileName
     *            The full+path name of the zip file
     * @param fileName
     *            The filename to check against.
     * @return True if the fileName exists in the given zipFileName
     *****************************************************************************/
    public boolean isFileInZip(String zipFileName, String fileName)
    {
        ZipFile zipFile;
        ZipEntry zipEntry;
        Enumeration zipEnum;
        boolean fileExists;
        fileExists = false;
        zipFile = null;
        try
        {
            zipFile = new ZipFile(zipFileName);
            // Tries an exact entry lookup first, then a scan of every entry.
            if (zipFile.getEntry(fileName) != null)
                fileExists = true;
            else
            {
                // Use different method to check the zip archive.
                try
                {
                    zipEnum = zipFile.entries();
                    String entryName = "";
                    while (zipEnum.hasMoreElements())
                    {
                        zipEntry = (ZipEntry) zipEnum.nextElement();
                        entryName = zipEntry.getName();
                        // The fallback ignores case and matches when the entry name contains
                        // fileName anywhere, so "Foo.class" also matches "x/Foo.class".
                        if (entryName.toLowerCase().lastIndexOf(fileName.toLowerCase()) != -1)
                        {
                            fileExists = true;
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e)
        {
            // A missing or unreadable archive gives false rather than an error.
            fileExists = false;
        }
        finally
        {
            try
            {
                if (zipFile != null) zipFile.close();
            }
            catch (IOException ioe)
            {
            }
        }
        return fileExists;
    }
}
