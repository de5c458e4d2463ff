/*
 * Builds a class loader for plug-ins from a list of directories. init scans each directory and
 * appends URLs for a classes subdirectory, for its own files that match no exclusion suffix, and
 * for every file in deeper subdirectories, which getFullFileListForPath finds. If any URL was
 * found, the loader is a URLClassLoader subclass with this class's loader as parent; otherwise
 * this class's own loader is used.
 */
package com.zalvavio.foundation.system;

import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Class loader for plug-ins etc
 */
public class fClassLoader
{
	private ClassLoader myURLClassLoader = null;

	private URL[] myURLList;

	/**
	 * Constructor
	 * 
	 * @param listOfPaths paths to load configuration from
	 * @param exclusions exclusions to not load from
	 */
	public fClassLoader(String[] listOfPaths, String[] exclusions)
	{
		Vector urlList = new Vector();

		for (int loop = 0; loop < listOfPaths.length; loop++) init(listOfPaths[loop], urlList, exclusions);

		// With no URLs found, no new loader is built and callers get the loader that loaded this
		// class.
		if (urlList.size() > 0)
		{
			myURLList = new URL[urlList.size()];
			urlList.toArray(myURLList);

			for (int loop = 0; loop < myURLList.length; loop++)
			{
				System.err.println("Plugin Class Loader Loading " + myURLList[loop].toString());
			}
			myURLClassLoader = new fActualClassLoaded(myURLList, this.getClass().getClassLoader());
		}
		else
		{
			myURLClassLoader = this.getClass().getClassLoader();
		}
	}

	/**
	 * Return the actual class loader
	 * 
	 * @return the actual class loader
	 */
	public ClassLoader getActualClassLoader()
	{
		return myURLClassLoader;
	}

	private void init(String path, Vector urlList, String[] exclusions)
	{
		File file = new File(path);

        // Paths that are not directories, including missing ones, add nothing.
        if (!file.isDirectory()) return; 

		File[] sub = file.listFiles();

		Vector subdirs = new Vector();
		Vector files = new Vector();
		Vector dirs = null;

		boolean classesDirFound = false;

		// listFiles returns null on an I/O error; the guard treats that as an empty directory.
		for (int loop = 0; loop < (sub != null ? sub.length : 0); loop++)
		{
			File subDir = sub[loop];

			if (subDir.isDirectory())
			{
				// A subdirectory named classes, in any letter case, is not recursed into; its path
				// is added as one URL below, so classes load from it by package path.
				if (subDir.getName().equalsIgnoreCase("classes"))
					classesDirFound = true;
				else
					subdirs.addElement(subDir);
			}
			else
			{
				if (exclusions != null)
				{
					boolean found = false;

					for (int slooper = 0; slooper < exclusions.length; slooper++)
					{
						// Exclusions match by suffix of the absolute path: the exclusion foo.jar
						// drops /plugins/foo.jar and also /plugins/myfoo.jar.
						if (subDir.getAbsolutePath().endsWith(exclusions[slooper])) found = true;
					}

					if (!found)
					{
						files.addElement(subDir);
					}
				}
				else
				{
					files.addElement(subDir);
				}
			}
		}

		// URLs are added as the classes directory, then top-level files, then files from
		// subdirectories; URLClassLoader searches in that order, so a class in the classes
		// directory wins over the same class in a jar.
		if (classesDirFound)
		{
			String classesDirPath = path + File.separator + "classes" + File.separator;
			try
			{				
				urlList.addElement(new File(classesDirPath).toURI().toURL());
			}
			catch (Exception e)
			{
				System.err.println("fClassLoader, Could not add classes directory! " + classesDirPath);
			}
		}

		for (int loop = 0; loop < files.size(); loop++)
		{
			File file2 = (File) files.elementAt(loop);

			try
			{
				urlList.addElement(file2.toURI().toURL());
			}
			catch (Exception e)
			{
				System.err.println("fClassLoader, Could not add classes directory! " + file2.toString());
			}
		}

		for (int loop = 0; loop < subdirs.size(); loop++)
		{
			// Exclusions are applied only to files directly in the given directory; every file
			// found under other subdirectories is added.
			dirs = getFullFileListForPath(((File) subdirs.elementAt(loop)).getAbsolutePath());

			for (int sloop = 0; sloop < dirs.size(); sloop++)
			{
				File file2 = (File) dirs.elementAt(sloop);

				try
				{
					urlList.addElement(file2.toURI().toURL());
				}
				catch (MalformedURLException e)
				{
					System.err.println("fClassLoader, Could not add file: " + file2.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Recursively collects every non-directory file under the path, depth first; a path that is
	 * not a directory gives an empty list.
	 */
	private Vector getFullFileListForPath(String path)
	{
		Vector dirs = new Vector();
		File file = new File(path);

        if (!file.isDirectory()) return dirs;

		File[] sub = file.listFiles();

		Vector files = new Vector();

		for (int loop = 0; loop < (sub != null ? sub.length : 0); loop++)
		{
			File subDir = sub[loop];
			if (subDir.isDirectory())
			{
				files.addAll(getFullFileListForPath(subDir.getAbsolutePath()));
				continue;
			}
			files.addElement(subDir);
		}
		return files;
	}

	/**
	 * Local class loader
	 */
	protected class fActualClassLoaded extends URLClassLoader
	{

		/**
		 * Constructor
		 */
		public fActualClassLoaded(URL[] urls, ClassLoader parrent)
		{
			super(urls, parrent);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.net.URLClassLoader#findClass(java.lang.String)
		 */
		protected Class findClass(String name) throws ClassNotFoundException
		{
			log("Looking for " + name);
			Class rc = super.findClass(name);

			if (rc != null)
				log("Found " + rc.getName());
			else
				log("Not found " + name);

			return rc;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.ClassLoader#loadClass(java.lang.String)
		 */
		public Class loadClass(String name) throws ClassNotFoundException
		{
			log("Loading for " + name);
			return super.loadClass(name);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.ClassLoader#getResourceAsStream(java.lang.String)
		 */
		public InputStream getResourceAsStream(String name)
		{
			return super.getResourceAsStream(name);
		}
	}

	private void log(String string)
	{

	}
}
