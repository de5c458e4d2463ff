/*
 * Finds and defines classes from the system class path, from a single class file given by path, or
 * from every class entry of a jar. loadClass and loadClassFromJar try the system loader and
 * findSystemClass before reading bytes with loadClassData, so they define bytes only when the
 * earlier lookups return nothing. Only loadClass uses packageCache, which lets a repeated load of
 * the same file return the class defined earlier.
 */
package com.zalvavio.foundation.utils.classpath;

import com.zalvavio.foundation.base.fFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Custom ClassLoader that loads classes from class files and jar files.
 *****************************************************************************/
public class fClassFinder extends ClassLoader
{
    /**
     * Maps a short name taken from the file name, such as Foo, to the package of the class defined
     * from it, such as com.a.
     */
    private Hashtable packageCache;
    /**
     * @param parent
     *            the parent class loader
     */
    public fClassFinder(ClassLoader parent)
    {
        super(parent);
        packageCache = new Hashtable();
    }
    /**
     * Loads a class by name or from a class file path, remembering the
     * package of each class loaded.
     */
    @Override
    public Class loadClass(String fileName, boolean resovle) throws ClassNotFoundException
    {
        byte[] data;
        Object result = null;
        // A path such as /tmp/Foo.class gives Foo by dropping the last six characters. An argument
        // with no directory part, such as com.a.Foo, is used unchanged as the class name.
        File file = new File(fileName);
        String name = file.getName();
        if (!name.equals(fileName))
        {
            name = name.substring(0, name.length() - 6); // strip the ".class" extension
        }
        result = findLoadedClass(name);
        try
        {
            // The lookup order is the system class loader, then findSystemClass, then the classes
            // already defined here, then the file itself. Each miss is ignored so that the next
            // source is tried.
            result = getSystemClassLoader().loadClass(name);
        }
        catch (Exception e2)
        {
            // ignore
        }
        if (result == null)
        {
            try
            {
                result = findSystemClass(name);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        if (result == null)
        {
            try
            {
                result = findLoadedClass(name);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
        if (result == null)
        {
            data = loadClassData(fileName);
            if (data != null)
            {
                try
                {
                    // Passing a null name lets defineClass take the binary name from the class
                    // bytes, so the file's location need not match its package.
                    result = defineClass(null, data, 0, data.length);
                }
                catch (LinkageError e)
                {
                    // A LinkageError arises when these bytes were already defined by this loader.
                    // The package recorded by an earlier load rebuilds the full name, e.g. com.a
                    // plus Foo gives com.a.Foo, and that class is fetched.
                    String pack = (String) packageCache.get(name);
                    if (pack != null) result = findLoadedClass(pack + "." + name);
                }
                if (resovle && result != null) resolveClass((Class) result);
            }
        }
        if (result == null) { throw new ClassNotFoundException(name); }
        if (!packageCache.containsKey(name))
        {
            String pack = ((Class) result).getName().substring(0, ((Class) result).getName().lastIndexOf("."));
            packageCache.put(name, pack);
        }
        return (Class) result;
    }
    /**
     * Loads a single class by name, defining it from the file of that name if
     * it cannot be found otherwise.
     */
    public Class loadClassFromJar(String name, boolean resolve) throws ClassNotFoundException
    {
        // Follows the same lookup path as loadClass without the package cache. Here name is both
        // the class name for the system lookups and the file path read by loadClassData, and a
        // LinkageError from defineClass is not caught.
        Object result = null;
        byte[] data;
        result = findLoadedClass(name);
        try
        {
            result = getSystemClassLoader().loadClass(name);
        }
        catch (Exception e2)
        {
        }
        if (result == null)
        {
            try
            {
                result = findSystemClass(name);
            }
            catch (Exception e)
            {
            }
        }
        if (result == null)
        {
            data = loadClassData(name);
            if (data != null)
            {
                result = defineClass(null, data, 0, data.length);
                if (resolve && result != null) resolveClass((Class) result);
            }
        }
        if (result == null) { throw new ClassNotFoundException(name); }
        return (Class) result;
    }
    /**
     * Defines every class contained in the given jar file.
     * 
     * @return the names of the classes found in the jar
     */
    public Vector loadClassesFromJar(String name, boolean resolve) throws ClassNotFoundException
    {
        String fileName = name;
        JarEntry entry;
        InputStream inStream;
        byte classByte[];
        String className;
        Object result = null;
        JarFile jarFile = null;
        int bytesRead = 0;
        Vector classNames = new Vector();
        try
        {
            jarFile = new JarFile(fileName);
            Enumeration en = jarFile.entries();
            while (en.hasMoreElements())
            {
                entry = (JarEntry) en.nextElement();
                String entryName = entry.getName();
                if (entryName.endsWith(".class"))
                {
                    // Entry paths become binary names: com/a/Foo.class turns into com.a.Foo once
                    // the separators are replaced and the six-character extension is removed.
                    className = entry.getName().replace(File.separatorChar, '.').replace('/', '.');
                    className = className.substring(0, className.length() - 6);
                    inStream = jarFile.getInputStream(entry);
                    bytesRead = 0;
                    // The buffer is sized from the entry's recorded size and filled by repeated
                    // reads. Reaching the end of the stream first throws, and the outer catch then
                    // ends the scan with the names collected so far.
                    classByte = new byte[(int) entry.getSize()];
                    int offset = 0;
                    int len = classByte.length;
                    while (bytesRead < len)
                    {
                        len -= bytesRead;
                        offset += bytesRead;
                        bytesRead = inStream.read(classByte, offset, len);
                        // Check end of stream
                        if (bytesRead == -1) { throw new ClassNotFoundException(className); }
                    }
                    try
                    {
                        // A failure to define or resolve one class is ignored, so its name is
                        // still added to the result and the next entry is processed.
                        result = defineClass(className, classByte, 0, classByte.length);
                        if (resolve && result != null) resolveClass((Class) result);
                    }
                    catch (Throwable e)
                    {
                    }
                    classNames.add(className);
                }
            }
        }
        catch (Throwable e1)
        {
        }
        finally
        {
            try
            {
                if (jarFile != null) jarFile.close();
            }
            catch (IOException e)
            {
            }
        }
        return classNames;
    }
    /**
     * Reads the whole file.
     * 
     * @return the file contents, or null if the file is empty or missing
     */
    private byte[] loadClassData(String fileName) throws ClassNotFoundException
    {
        FileInputStream stream = null;
        byte fileBytes[];
        try
        {
            File file = new File(fileName);
            long length = file.length();
            // File.length reports zero for a missing file, so both a missing file and an empty one
            // yield null, which the callers turn into ClassNotFoundException.
            if (length <= 0) { return null; }
             fileBytes = new byte[(int)length];
            stream = fFile.openFileInputStream(file);
            stream.read(fileBytes);
        }
        catch (IOException e)
        {
            throw new ClassNotFoundException(fileName);
        }
        finally
        {
            try
            {
                if (stream != null) stream.close();
            }
            catch (IOException e)
            {
            }
        }
        return fileBytes;
    }
}
