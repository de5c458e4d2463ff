/*
 * Creates and caches one instance per class name from a single class directory. locateObject loads
 * the class through a URLClassLoader over that directory and stores the instance with the class
 * file's modification time. On later calls, if reload is on and the time differs, it replaces the
 * loader, drops every cached instance and loads again. release removes one cache entry so the next
 * request makes a new instance.
 */
package com.zalvavio.foundation.system;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

/**
 * Class Loader
 */
public class fServletClassLoader
{
	private String myClassDirectory;

	private ClassLoader myLoader;

	private Hashtable myLoadedClasses;

	private boolean myReload = true;

	/**
	 * Constructor
	 * @param path directory holding the classes
	 * @param reload reload classes whose class file has changed
	 */
	public fServletClassLoader(String path, boolean reload)
	{
		myReload = reload;
		myClassDirectory = path;
		myLoadedClasses = new Hashtable();
		myLoader = createNewLoader();
	}

	/**
	 * Return an instance of an object based on a class name
	 */
	public Object getInstance(String path)
	{
		return locateObject(path);
	}

	protected synchronized Object locateObject(String path)
	{
		fClassConfig config = (fClassConfig) myLoadedClasses.get(path);

		if (config == null)
		{
			try
			{
				Object obj = myLoader.loadClass(path).newInstance();

				config = new fClassConfig(obj, path, getClassLastModTime(path));
				myLoadedClasses.put(path, config);
			}
			catch (Throwable t)
			{

				// A failure is only traced and nothing is cached, so this call returns null and
				// the next call tries again.
				fConstants.logger.trace("Failed to load class: " + path, t);
			}
		}
		else
		{
			if(config.getLastModTime() != getClassLastModTime(path) && myReload)
			{
				// A new loader is needed because a loader returns the class it already defined;
				// the recursive call then finds no cache entry and creates the instance anew.
				myLoader = createNewLoader();
				myLoadedClasses.clear();
				return locateObject(path);
			}
		}

		if (config != null)
			return config.getObject();
		else
			return null;
	}

	private long getClassLastModTime(String path)
	{
		// Stays 0 when no class file exists under the directory, so such a class compares equal
		// every time and is never reloaded.
		long rc = 0;

		String name = path.replace('.', File.separatorChar);

		StringBuffer sb = new StringBuffer();
		sb.append(myClassDirectory);
		sb.append(File.separator);
		sb.append(name);
		sb.append(".class");

		String fileName = sb.toString();

        // Removes one doubled separator caused by a directory that already ends with one:
        // /srv/cls/ with a.b.C gives /srv/cls//a/b/C.class, which becomes /srv/cls/a/b/C.class.
        int idx = fileName.indexOf(File.separator+File.separator);
        
        if(idx != -1)
        {
            fileName = fileName.substring(0,idx) + fileName.substring(idx+1);
            idx = fileName.indexOf(File.separator+File.separator);
        }
        
		File clsFile = new File(fileName);

        if(fFile.exists(clsFile))
        {
    		rc = clsFile.lastModified();
        }
		return rc;
	}

	private ClassLoader createNewLoader()
	{
		try
		{
            String[] dirNames = new String[1];
            dirNames[0] = myClassDirectory;
            
            URL[] urls = new URL[dirNames.length];
            for (int loop = 0; loop < dirNames.length; loop++)
            {
                //URLClassLoader treats a URL without a trailing separator as a JAR file
                if(!dirNames[loop].endsWith(File.separator))
                {
                    dirNames[loop]+=File.separator;
                }

                urls[loop] = new File(dirNames[loop]).toURI().toURL();		
            }


			return new URLClassLoader(urls, this.getClass().getClassLoader());
		}
		catch (Throwable t)
		{
			fConstants.logger.trace("Failed to create new class loader", t);
			return this.getClass().getClassLoader();
		}
	}

	/**
	 * Release the given class
	 */
	public synchronized void release(String path)
	{
		myLoadedClasses.remove(path);
	}
}
