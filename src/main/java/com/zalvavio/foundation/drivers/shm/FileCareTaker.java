/*
 * Singleton scheduled task that releases shared-memory resources in the background. Callers queue
 * either a base file name or a MappedBufferCloseable, and each run drains the queue under its
 * lock, then does the work outside it. Mapped resources have closeMappedResource called once, with
 * failures dropped. For each name the "_srv_in" and "_srv_out" files are deleted, and any name
 * whose delete fails is queued again for the next run, which comes every 10 seconds.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

public final class FileCareTaker extends fScheduledTask
{
    private static final FileCareTaker sInstance = new FileCareTaker();
    /**
     * @return sInstance
     */
    public static FileCareTaker getsInstance()
    {
        return sInstance;
    }
    /**
     * Holds Strings and MappedBufferCloseables together; push and pop both work at the head, so
     * items are handled newest first. All access is synchronized on this list.
     */
    private final LinkedList<Object> myDeleteList = new LinkedList<Object>();
    private FileCareTaker()
    {
    	// Runs once, when sInstance is created during class initialisation; the value 10000 equals
    	// reSchedule's interval.
    	fThreadScheduler.getInstance().addTask(this, 10000);
    }
    
    /**
     * @see com.zalvavio.foundation.threads.fScheduledTask#getName()
     */
    public String getName()
    {
        return "Shared Memory File CareTaker";
    }

    /**
     * @param file
     */
    public void pushForDelete(String file)
    {
        addToList(file);
    }
    
    /**
     * @param file
     */
    public void pushForDelete(MappedBufferCloseable file)
    {
        addToList(file);
    }

    /**
     * @param o
     */
    protected void addToList(Object o)
    {
        synchronized (myDeleteList)
        {
            myDeleteList.push(o);
        }
    }

    /**
     * @param file
     * @param errorReport
     */
    private void deleteFile(String file, LinkedList<String> errorReport)
    {
        if (file != null)
        {
            File f = new File(file + "_srv_in");
            File g = new File(file + "_srv_out");

            if (f.exists())
            {
                if (!f.delete())
                {
                    // The base name is recorded, not the suffixed file, so a retry attempts both
                    // files again.
                    errorReport.push(file);
                }
            }

            if (g.exists())
            {
                // The peek check keeps a name from being queued twice when both of its files fail
                // to delete.
                if (!g.delete() && !file.equals(errorReport.peek()))
                {
                    errorReport.push(file);
                }
            }
        }
    }
    
    /**
     * @see com.zalvavio.foundation.threads.fScheduledTask#reSchedule()
     */
    @Override
    public long reSchedule()
    {
        // Re-Schedule every 10 seconds to clean up the temporary files
        return 10 * 1000;
    }

    /**
     * 
     * @see com.zalvavio.foundation.threads.fScheduledTask#execute()
     */
    @Override
    public void execute()
    {
        LinkedList<String> deleteFileName = new LinkedList<String>();
        LinkedList<MappedBufferCloseable> deleteMappedFile = new LinkedList<MappedBufferCloseable>();
        // Only the move out of the shared list is locked, so pushForDelete callers are not blocked
        // while files are closed or deleted; items of any other type are popped and discarded.
        synchronized (myDeleteList)
        {
            while (myDeleteList.size() != 0)
            {
                Object o = myDeleteList.pop();
                if (o instanceof String)
                {
                    deleteFileName.push((String) o);
                }
                else if (o instanceof MappedBufferCloseable)
                {
                    deleteMappedFile.push((MappedBufferCloseable) o);
                }
            }
        }
        
        while (deleteMappedFile.size() != 0)
        {
            MappedBufferCloseable myMap = deleteMappedFile.pop();
            try
            {
                myMap.closeMappedResource();
            }
            catch (IOException e)
            {
                // Ignored; the resource is not queued again
            }
        }
        
        LinkedList<String> errorReport = new LinkedList<String>();
        while (deleteFileName.size() != 0)
        {
            deleteFile(deleteFileName.pop(), errorReport);
        }
        
        // Failed names go back into the shared list and wait for the next run, so a file that
        // cannot be deleted is retried every period.
        while (errorReport.size() != 0)
        {
            addToList(errorReport.pop());
        }
    }
}
