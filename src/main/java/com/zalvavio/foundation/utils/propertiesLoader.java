/*
 * Serves a Properties view of one file, creating the file with a header comment if it is missing.
 * The file is reloaded only when its modification time or length differs from the values recorded
 * at the last successful load.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.base.fFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class propertiesLoader
{
	private long fileLastMod;
	private long fileLength;
	private final String myUsersFile;
	private final Properties props;
	
	public propertiesLoader(String file)
	{
		myUsersFile = file;
		props = new Properties();
	}
	
	public Properties get()
	{
		File f = new File(myUsersFile);
		if (!f.exists())
		{
			try
			{
				fileLastMod = 0;
				fileLength = 0;
				f.createNewFile();
				try (OutputStream out = fFile.openFileOutputStream(f))
				{
					out.write(fStringByteConverter.convert("# This is the properties file for debugging config\n\r" + 
									"# The format of the file is as below, n is a sequential number starting at zero.\n\r" +
									"# adapter_n ip address\n\r" +
									"# ie adapter_0 127.0.0.1"));
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (f.lastModified() != fileLastMod || f.length() != fileLength)
		{
			// Clearing first drops keys that were removed from the file. The same Properties
			// object is returned on every call, so earlier callers see the new contents.
			props.clear();
			InputStream fstream = null;
			try
			{
				fstream = fFile.openFileInputStream(myUsersFile);
				props.load(fstream);
				fstream.close();
				// These values are recorded only after a load succeeds, so a failed read is
				// retried on the next call.
				fileLastMod = f.lastModified();
				fileLength = f.length();
			}
			catch (IOException e)
			{
				try
				{
					if (fstream != null)
					{
						fstream.close();
					}
				}
				catch (IOException ex)
				{
				}
			}
		}
		return props;
	}
	
	public boolean propertiesChanged()
	{
		File f = new File(myUsersFile);
		if (props == null || f.lastModified() != fileLastMod || f.length() != fileLength)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
