package com.zalvavio.foundation.security.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A user directory read from a file into memory. The file is read on the first lookup and read
 * again when it changes; subclasses parse its records in loadUsers.
 */
public abstract class fFileDirectory extends fAdapterDirectory
{
  private final File myFile;
  /**
   * -1 is never a lastModified result, so the first lookup always loads the file.
   */
  private long myLoadedModified = -1;
  private fMemoryDirectory myDirectory = new fMemoryDirectory();

  public fFileDirectory(String path)
  {
    myFile = new File(path);
  }

  protected abstract void loadUsers(fMemoryDirectory directory, InputStream stream) throws IOException;

  /**
   * The attribute of the user, or null if the user or attribute is unknown.
   */
  public synchronized fAttribute lookup(String userName, String attributeName) throws IOException
  {
    long modified = myFile.lastModified();
    if (modified != myLoadedModified)
    {
      // Records are parsed into a fresh directory and swapped in only after loadUsers returns. If
      // reading fails, the exception leaves the previous users and timestamp in place, so the next
      // lookup tries again.
      fMemoryDirectory directory = new fMemoryDirectory();
      try (InputStream in = new FileInputStream(myFile))
      {
        loadUsers(directory, in);
      }
      myDirectory = directory;
      myLoadedModified = modified;
    }
    return myDirectory.getAttribute(userName, attributeName);
  }
}
