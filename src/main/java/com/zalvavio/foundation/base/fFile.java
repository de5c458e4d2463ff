package com.zalvavio.foundation.base;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * fFile wraps the standard Java IO classes, adding extra logic to help detecting and 
 * preventing file descriptor leakage   
 */
public class fFile
{
    /**
     * Default retry limit for rename and delete when no application is registered; the
     * application's getFileRetryCount replaces it.
     */
    private final static int MAX_RENAME_ATTEMPTS = 10;
    /**
     * Default pause between those retries in milliseconds, replaced by the application's
     * getFileTimeout when one is registered.
     */
    private final static long RENAME_WAIT_TIME_MS = 500;
    
    /**
     * Streams opened while monitoring is on, keyed by absolute path plus a suffix for the kind of
     * open ("_Input", "_Output", "_Random", "_Mapping"). Insertion order is kept, so dumpFileTable
     * lists entries in the order they were first added. Every access synchronizes on this map.
     */
    private final static LinkedHashMap<String, FileDetails> myAllocationDetails = new LinkedHashMap<String, FileDetails>();
    private static final boolean sDebug=fEnvironment.isDebugEnabled("FileAccess");
    /**
     * Tracking follows the "FileAccess" debug flag. With it off nothing is recorded, and
     * removeFile, mappingFile and unmappingFile do nothing.
     */
    private static final boolean sMonitorFileAccess=sDebug;
    
    
    /**
     * Check to see whether a File with this path exists
     * @param path the path to check
     * @return true if the path exists
     */
    public static boolean exists(String path)
    {
        return exists(path, false);
    }
    
    
   public static boolean exists(String path, boolean deepCheck)
    {
        File f=new File(path);
        return exists(f, deepCheck);
    }
   
   
   /**
    * Check to see whether a File with this file instance exists
    * @param file check to see if this file exists
    * @return the result of the performed check
    */
   public static boolean exists(File file)
   {
       return exists(file, false);
   }
   
   
   /**
    * Checks whether the file exists on disk
    * @param file the file to check
    * @param deepCheck if set the file will be open to check whether a file exists
    * @return true if the file exists
    */
   public static boolean exists(File file, boolean deepCheck)
   {
       boolean result=false;
       // A deep check opens the file only when File.exists reports it missing, and counts the file
       // as present if that open succeeds. A failed open leaves the result false and is passed to
       // checkException.
       if(deepCheck)
       {
           FileInputStream fis=null;
           try
           {
               if (!file.exists())
               {
                   fis=new FileInputStream(file);
                   fis.close();
                   result=true;
               }
               else result=true;
           }catch(IOException e)
           {
               checkException(e);
           }
           finally
           {
               try
               {
                   if (fis!=null) fis.close();
               }
               catch(IOException e)
               {
               }
           }
       }
       else result=file.exists();
       
       return result;
   }
   
   
   /**
    * Opens a FileInputStream on the passed in path
    * @param path the path to read
    * @return a FileInputStream 
    * @throws IOException if the file does not exist, is a directory rather than a regular file, 
    * or for some other reason cannot be opened for reading.
    */
    public static FileInputStream openFileInputStream(String path) throws IOException
    {
        File f=new File(path);
        return openFileInputStream(f);
    }
    
    /**
     * Opens a FileInputStream on the passed in file
     * @param f the file to read
     * @return a FileInputStream 
     * @throws IOException if the file does not exist, is a directory rather than a regular file, 
     * or for some other reason cannot be opened for reading.
     */
    public static FileInputStream openFileInputStream(File f) throws IOException
    {
        try
        {
            if(sDebug)log("OpenFileInputStream for file "+f.toString());
            FileInputStream fis=null;
            if (sMonitorFileAccess)
            {
                // The suffix keeps input and output streams on the same path as separate entries.
                // fFileInputStream removes this entry on close.
                String name=f.getAbsolutePath()+"_Input";
                fis=new fFileInputStream(name,f);
                // Registered only after the stream has opened, so a failed open leaves no entry
                // behind.
                checkAccess(new FileDetails(name));
            }
            else
            {
                fis=new FileInputStream(f);
            }
            return fis;
        }
        catch(IOException fnfe)
        {
            if(sDebug)
            {
                log("OpenFileInputStream for file raised exception :"+f.toString());
                log(fnfe);
            }
            // The failure is reported to the application first, then the original exception is
            // rethrown unchanged.
            checkException(fnfe);
            throw fnfe;
        }
    }
    
    
    
    /**
     * Creates an output file stream to write to the file withe the specified path.
     * @param path The path to open for writing only
     * @return An output file
     * @throws IOException if an error occurs opening the file
     */
    public static FileOutputStream openFileOutputStream(String path) throws IOException
    {
        File f=new File(path);
        return openFileOutputStream(f, false);
    }
    
    
    /**
     * Creates an output file stream to write to the file withe the specified path.
     * If append is set to true, then bytes will be written to the end of the file rather 
     * than the beginning.
     * @param path the path to open for writing only
     * @param append set to true if writing bytes to the end of the file
     * @return an output file stream to write from
     * @throws IOException if an error occurs opening the file
     */
    public static FileOutputStream openFileOutputStream(String path, boolean append) throws IOException
    {
        File f=new File(path);
        return openFileOutputStream(f, append);
    }
    
    public static FileOutputStream openFileOutputStream(File f) throws IOException
    {
        return openFileOutputStream(f, false);
    }
    
    /**
     * Creates an output file stream to write to the file represented by the specified File object. 
     * If append is set to true, then bytes will be written to the end of the file rather than the beginning.
     * @param f the file to open for writing
     * @param append if set writes will be done from the end of the file
     * @return an output file stream to write from
     * @throws IOException if an error occurs opening the file
     */
    public static FileOutputStream openFileOutputStream(File f, boolean append) throws IOException
    {
        try
        {
            if(sDebug)log("OpenFileOutputStream for file "+f.toString()+" With Flag:"+append);
            File parent = f.getParentFile();
            // Missing parent directories are created only for a file that does not exist yet. The
            // mkdirs result is not checked; if the parents cannot be made, the stream constructor
            // throws instead.
            if (!f.exists() && parent != null)
            {
                parent.mkdirs();
            }
            
            FileOutputStream fos=null;
            if (sMonitorFileAccess)
            {
                String name=f.getAbsolutePath()+"_Output";
                fos=new fFileOutputStream(name,f,append);
                checkAccess(new FileDetails(name));
            }
            else
            {
                fos=new FileOutputStream(f,append);
            }
            return fos;
        }catch(IOException fnfe)
        {
            if(sDebug)
            {
                log("OpenFileInputStream for file raised exception :"+f.toString());
                log(fnfe);
            }
            checkException(fnfe);
            throw fnfe;
        }
    }
    
    
    public static RandomAccessFile openRandomAccessFile(File f, final String mode) throws IOException
    {
        final File file = f;
        try
        {
            if(sDebug)log("openRandomAccessFile for file "+f.toString()+" With Mode:"+mode);
            RandomAccessFile afp=null;
            if (sMonitorFileAccess)
            {
                final String name=f.getAbsolutePath()+"_Random";
                // Opening goes through executeFileOperation's fixed retries. The entry is
                // registered only after an attempt succeeds.
                afp = executeFileOperation(new CreateFileOperation(){
                    public RandomAccessFile operation() throws IOException
                    {
                        return new fRandomAccessFile(name,file,mode);
                    }
                    });
                checkAccess(new FileDetails(name));
            }
            else
            {
                afp = executeFileOperation(new CreateFileOperation(){
                    public RandomAccessFile operation() throws IOException
                    {
                        return new RandomAccessFile(file,mode);
                    }
                    });
            }
            return afp;
        }catch(IOException fnfe)
        {
            if(sDebug)
            {
                log("openRandomAccessFile for file raised exception :"+f.toString());
                log(fnfe);
            }
            checkException(fnfe);
            throw fnfe;
        }
    }
    /**
     * Creates a random access file stream to read from, and optionally to write to, 
     * a file with the specified path 
     * @param path the path to open
     * @param mode the access mode - see RandomAccessFile for details
     * 
     * @return a random access file stream to read from, and optionally to write to, the file 
     * @throws IOException if the mode is "r" but the given path does not denote an 
     * existing regular file, or if the mode begins with "rw" but the given path does not denote an 
     * existing, writable regular file and a new regular file of that path cannot be created, or if some
     * other error occurs opening or creating the file
     */
    public static RandomAccessFile openRandomAccessFile(String path, String mode) throws IOException
    {
        File f=new File(path);
        return openRandomAccessFile(f, mode);
    }
    
    private static void checkAccess(FileDetails details)
    {
        synchronized(myAllocationDetails)
        {
            // A second open of the same name while the first is still registered is logged with
            // both allocation traces. The newer details then replace the older ones.
            FileDetails d=myAllocationDetails.get(details.getName());
            if (d!=null)
            {
                log("Opening file that already has been opened, previously opened "+d.toString());
                log("Opening now by "+details.toString());
            }
            myAllocationDetails.put(details.getName(), details);
        }
    }
    
    private static void lookupFile(File f,String msg)
    {
        synchronized(myAllocationDetails)
        {
            // Every key that starts with the file's short name is logged with a stack trace of
            // this call. It only reports: nothing is removed and nothing is thrown.
            String name=f.getName();
            Set keySet = myAllocationDetails.keySet();
            Iterator itKeys = keySet.iterator();
            
            while(itKeys.hasNext())
            {
                Object object = itKeys.next();
                if((((String) object)).startsWith(name))
                {
                    FileDetails existingFile = myAllocationDetails.get(object);
                    if(existingFile!=null)
                    {
                        log(msg+existingFile.toString());
                        Exception ir = new Exception("Mismatched file access");
                        ir.fillInStackTrace();
                        log(ir);
                    }
                }
            }
        }
    }
    
    /**
     * Called from the monitored streams' close methods. When monitoring is off this does nothing.
     */
    protected static void removeFile(String name)
    {
        if (sMonitorFileAccess)
        synchronized(myAllocationDetails)
        {
            myAllocationDetails.remove(name);
        }
    }
    
    public static void mappingFile(String name)
    {
        if (sMonitorFileAccess)
        {
            // The "_Mapping" suffix keeps mapped regions separate from stream opens of the same
            // path. unmappingFile must be given the same name to clear the entry.
            String n=name+"_Mapping";
            checkAccess(new FileDetails(n));
        }
    }
    
    public static void unmappingFile(String name)
    {
        if (sMonitorFileAccess)
        {
            String n=name+"_Mapping";
            synchronized(myAllocationDetails)
            {
                myAllocationDetails.remove(n);
            }
        }
    }
    
    /**
     * Renames the file denoted by this abstract pathname.
     * <p>
     * Many aspects of the behavior of this method are inherently platform-dependent: The rename operation might not be able to move a file from one filesystem to another, it might not be atomic, and it might not succeed if a file with the destination abstract pathname already exists.
     *  The return value should always be checked to make sure that the rename operation was successful.
     * <p>
     * Note that the false return value from this method does not provide information on why the rename operation failed. Use the filesystem utilities built into the operating system instead. 
     *
     * @param   source  the file to be renamed
     * @param   dest  the new name for the file after the operation
     * 
     * @return  <code>true</code> if and only if the renaming succeeded; <code>false</code> otherwise
     */
    public static boolean rename(File source, File dest)
    {
        if (sDebug) log("Renaming "+source+" to "+dest);
         
        // A missing source fails at once, with no retries and no failure report.
        if (!source.exists())
        {
            if (sDebug) log("Old file "+source+" does not exist, unable to rename");
            return false;
        }
        
        // Open handles on either path are only logged; the rename still goes ahead.
        if(sMonitorFileAccess)
        {
            synchronized(myAllocationDetails)
            {
                lookupFile(dest,"Attempting to rename to a file that is currently open ");
                lookupFile(source,"Attempting to rename from a file that is currently open ");
            }
        }
        
        // An existing destination is deleted first, with delete's own retries. If it cannot be
        // removed, the rename is abandoned and false is returned.
        if (dest.exists())
        {
            if (sDebug) log("New file "+dest+" exist, attempting to delete");
            if (!fFile.delete(dest))
            {
                if (sDebug) log("New file "+dest+" unable to delete");
                return false;
            }
        }
        
        
        int rename_attempts = 0;
        int max_rename_attempts = MAX_RENAME_ATTEMPTS;
        long rename_wait = RENAME_WAIT_TIME_MS;
        // A registered application's retry count and wait override the defaults.
        if (fBaseApplication.getApplication()!=null)
        {
            max_rename_attempts = fBaseApplication.getApplication().getFileRetryCount();
            rename_wait = fBaseApplication.getApplication().getFileTimeout();
        }
        
        // retry the rename until it succeeds or the attempts run out
        while (rename_attempts < max_rename_attempts && !source.renameTo(dest))
        {
            if (sDebug) log("Attempted to rename "+source+" to "+dest+" failed, attempt # "+rename_attempts);
            // Each failed renameTo costs one attempt and one wait. With the defaults, a rename
            // that keeps failing returns false after about 10 × 500 ms = 5 s.
            rename_attempts++;
            try{ Thread.sleep(rename_wait); }catch(Exception e){}
        }
        // Reached when the retries run out. A retry count of zero or less also lands here without
        // renameTo ever being called. The failure goes to the application after open handles are
        // logged again.
        if(rename_attempts >= max_rename_attempts)
        {
            if (fBaseApplication.getApplication()!=null)
            {
                if(sMonitorFileAccess)
                {
                    synchronized(myAllocationDetails)
                    {
                        lookupFile(dest,"Attempting to rename to a file that is currently open ");
                        lookupFile(source,"Attempting to rename from a file that is currently open ");
                    }
                }
                fBaseApplication.getApplication().fileOperationFailure("Unable to rename "+source.toString()+" to "+dest.toString());
            }
        }
        return rename_attempts < max_rename_attempts;
    }
    
    
    /**
     * Renames a file, retrying on failure
     * @param source the old filename 
     * @param dest the new file name
     * @param deleteExisting delete any existing file of the same name  
     * @param maxRenameAttempts the max number of times to try renaming 
     * @param timeToWait the time to wait on each failed attempt
     * @throws IOException if the last rename attempt failed
     */
    public static void  rename(File source, File dest, boolean deleteExisting, int maxRenameAttempts, long timeToWait) throws IOException
    {
        // Unlike the boolean rename, this does not check the source or delete the destination
        // itself. Both are left to the file support's renameFile, controlled by deleteExisting.
        if (sDebug) log("Renaming "+source+" to "+dest);
        
        if(sMonitorFileAccess)
        {
            synchronized(myAllocationDetails)
            {
                lookupFile(dest,"Attempting to rename to a file that is currently open ");
                lookupFile(source,"Attempting to rename from a file that is currently open ");
            }
        }
        
        
        fBaseApplication application = fBaseApplication.getApplication();
       
        // Zero or negative attempts, and a negative wait, fall back to the application's settings
        // or the defaults. A wait of exactly 0 is kept, so retries run without pausing.
        if (maxRenameAttempts<=0)
        {
            if (application!=null) maxRenameAttempts = application.getFileRetryCount();
            else maxRenameAttempts = MAX_RENAME_ATTEMPTS;
        }
        
        if (timeToWait<0)
        {
            if (application!=null) timeToWait = application.getFileTimeout();
            else timeToWait = RENAME_WAIT_TIME_MS;
        }
        
        
        IOException retained = null;
        // Attempts are counted from 1. Only the exception from attempt number maxRenameAttempts is
        // kept and rethrown; earlier ones are logged and dropped.
        for(int attempts=1;attempts<=maxRenameAttempts;attempts++)
        {
            try
            {
                fJDKHelper.getFileSupport().renameFile(source, dest, deleteExisting);
                break;
            }catch(IOException ioex)
            {
                if (sDebug) log("Attempted to rename "+source+" to "+dest+" failed, attempt # "+attempts);
                if (attempts == maxRenameAttempts)
                {
                    // No fileOperationFailure is raised here. The caller gets the IOException
                    // instead.
                    if (fBaseApplication.getApplication()!=null)
                    {
                        if(sMonitorFileAccess)
                        {
                            synchronized(myAllocationDetails)
                            {
                                lookupFile(dest,"Attempting to rename to a file that is currently open ");
                                lookupFile(source,"Attempting to rename from a file that is currently open ");
                            }
                        }
                        
                    }
                    retained = ioex;
                    break;
                }
                // Reached only between attempts, so the final failure is rethrown without a wait.
                try{Thread.sleep(timeToWait);}catch(Exception ee){}
            }
        }
        
        if (retained!=null) throw retained;
    }
    
    /**
     * Reads all the bytes from a file. The method ensures that the file is closed when all bytes have been read or an I/O error, or other runtime exception, is thrown.
     * @param file The file to read
     * @return A byte array containing the content read from the file
     * @throws FileNotFoundException if no file was found with the specified name
     * @throws IOException if an I/O error occurs reading from the stream
     */
    public static byte[] readAllBytes(File file)throws IOException
    {
        // Checked first so that a missing file raises FileNotFoundException with the path in its
        // message.
        if (!file.exists()) throw new FileNotFoundException("File "+file.toString()+": not found");
        int size = (int)file.length();
        byte[] content = new byte[size];
        FileInputStream fis = null;
        try
        {
            fis = new FileInputStream(file);
            int off = 0;
            while (off < content.length)
            {
                int n = fis.read(content, off, content.length - off);
                if (n < 0) throw new IOException("File "+file.toString()+": unexpected end of file");
                off += n;
            }
        }finally
        {
            // The stream is closed even when the read throws.
            if (fis!=null)
            {
                fis.close();
            }
        }
        return content;        
    }
    
    /**
     * Writes the bytes to the file with the specified path, replacing any content it had. The file
     * is closed when the write ends, also on error.
     * @param path The file to write
     * @param data The bytes to write
     * @throws IOException if the file cannot be opened or written
     */
    public static void writeAllBytes(String path, byte[] data) throws IOException
    {
        try (FileOutputStream fos = openFileOutputStream(path))
        {
            fos.write(data);
        }
    }
    
    /**
     * Deletes the file or directory denoted by this abstract pathname. 
     * If this pathname denotes a directory, then the directory must be empty in order to be deleted.
     * <p>
     * Note that the Files class defines the delete(Path) method to throw an IOException 
     * when a file cannot be deleted. This is useful for error reporting and to diagnose 
     * why the file cannot be deleted.
     *
      * @return  <code>true</code> if and only if the file or directory is successfully deleted; <code>false</code> otherwise 
    */
    public static boolean delete(File file)
    {
        int attempts = 0;
        int max_delete_attempts = MAX_RENAME_ATTEMPTS;
        long delete_delay = RENAME_WAIT_TIME_MS;
        
        // Open handles are only logged; the delete is still attempted. lookupFile takes the map
        // lock itself.
        if(sMonitorFileAccess)
        {
            lookupFile(file,"Attempting to delete to a file that is currently open ");
        }
        
        if (fBaseApplication.getApplication()!=null)
        {
            max_delete_attempts = fBaseApplication.getApplication().getFileRetryCount();
            delete_delay = fBaseApplication.getApplication().getFileTimeout();
        }
        
        while (attempts < max_delete_attempts && !file.delete() )
        {
            // A file that disappears between attempts ends the loop as a success, so a concurrent
            // delete does not cause retries.
            if (!file.exists()) break;
            attempts++;
            try{ Thread.sleep(delete_delay); }catch(Exception e){}
        }
        
        // With a retry count of zero, file.delete is never called and false is returned. A failure
        // is reported only if the file is still there.
        if(attempts >= max_delete_attempts)
        {
            if (fBaseApplication.getApplication()!=null && file.exists())
            {
                fBaseApplication.getApplication().fileOperationFailure("Unable to delete "+file.toString());
            }
        }
        
        return (attempts < max_delete_attempts);
    }
    
	/**
	 * A missing-file message, in the wordings different platforms use, is reported only when it
	 * also mentions a permission denial, and then as fileOperationFailure. Any other message is
	 * reported as fileDescriptorError.
	 */
	public static void checkException(IOException ioe) {
		String msg=ioe.getMessage();
		if ( msg.contains("No such file or directory")
				|| msg.contains("The system cannot find the file specified")
				|| msg.contains("A file or directory in the path name does not exist"))
		{
			if (msg.contains("Permission denied"))
			{
				if (fBaseApplication.getApplication() != null)
					fBaseApplication.getApplication().fileOperationFailure(ioe.getMessage());
			}
		}
		else if (fBaseApplication.getApplication() != null)
			fBaseApplication.getApplication().fileDescriptorError(ioe.getMessage());
	}
    
    /**
     * Written both to the product logger and to stderr, so the output is visible even without
     * logger configuration.
     */
    private static void log(String message)
    {
        fConstants.logger.log("FileAccess>"+message);
        System.err.println(message);
    }
    private static void log(Throwable t)
    {
        fConstants.logger.log(t);
        t.printStackTrace(System.err);
    }
    
    /**
     * Records who opened a file: the name, the time, the thread and the stack at construction. The
     * stack is turned into strings immediately so a later leak report can show the opening call
     * site.
     */
    private static final class FileDetails 
    {
        private String myFileName;
        private String myDateAllocated;
        private String myAllocatingThread;
        private String[] myAllocatingPath;
        
        public FileDetails(String name)
        {
            myFileName = name;
            Date date = new Date();
            myDateAllocated = date.toString();
            Thread thread=Thread.currentThread();
            myAllocatingThread = thread.getName();
            Exception e = new Exception();
            e.fillInStackTrace();
            StackTraceElement[] stack = e.getStackTrace();
            myAllocatingPath = new String[stack.length];
            for(int i=0;i<stack.length;i++)
            {
                myAllocatingPath[i]=stack[i].toString();
            }
        }
        
        public String getName()
        {
            return myFileName;
        }
        public String toString()
        {
            StringBuffer sbuf = new StringBuffer("FileName : "+myFileName+"\n");
            sbuf.append("Allocated : ").append(myDateAllocated).append("\n");
            sbuf.append("  by Thread : ").append(myAllocatingThread).append("\n");
            sbuf.append("Stack Path").append("\n");
            for(int i=0;i<myAllocatingPath.length;i++)
            {
                sbuf.append("\t")
                    .append(myAllocatingPath[i])
                    .append("\n");
            }
            return sbuf.toString();
        }
    }
    
    /**
     * Prints nothing when monitoring is off or no entries are registered. The map lock is held for
     * the whole listing so it stays consistent.
     */
    public static void dumpFileTable(PrintWriter pw)
    {
        if(sMonitorFileAccess)
        {
            synchronized(myAllocationDetails)
            {
                int size = myAllocationDetails.size();
                if(size>0)
                {
                    StringBuilder sbuff = new StringBuilder("\nCurrently open files:\n");
                    sbuff.append("=====================\n");
                    Collection<FileDetails> values = myAllocationDetails.values();
                    Iterator<FileDetails> iter = values.iterator();
                    while (iter.hasNext())
                    {
                        FileDetails object = iter.next();
                        sbuff.append(object.toString());
                    }
                    pw.println(sbuff.toString());
                }
            }
        }
    }  
    
    /**
     * Creation is tried up to ten times, with nine 50 ms pauses between tries (450 ms in all), and
     * the tenth exception is rethrown. These limits are fixed and ignore the application's retry
     * settings.
     */
    private static RandomAccessFile executeFileOperation(CreateFileOperation op) throws IOException
    {
        RandomAccessFile afp=null;
        int trys = 0;
        while (trys<10)
        {
            try
            {
                afp = op.operation();
                break;
            }catch(IOException ioe)
            {
                if (trys>=9) throw ioe;
                log("Unable to perform file operation! Retrying...");
                try
                {
                    Thread.sleep(50);
                }catch(InterruptedException inner){}
                trys++;
            }
        }
        return afp;
    }
    
}
