/*
 * Holds process-wide NIO settings and the shared buffer managers. A static block probes whether
 * the NIO classes load and sets the defaults: direct buffers on, a buffer size of 102400, a buffer
 * count of 100 and one buffer manager. getBufferManager creates the managers on first use while
 * NIO is available. Later changes to buffer size or count are pushed into any managers that
 * already exist.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;

public class fNIOManager
{
    private static boolean isAvailable;
    private static boolean allowBufferReuse = true;
    private static boolean isAsyncNIOAvailable;
    private static boolean sUseDirectByteBuffers;
    private static int myBufferSize;
    private static int myBufferCount;
    private static int myBufferManagerCount;
    private static fBufferManagement[] myBufferManager;
    
    public static boolean available()
    {
        return isAvailable;
    }
    
    /**
     * Probes on every call by loading the class, rather than returning a stored result.
     */
    public static boolean asyncAvailable()
    {
        return testAsync();
    }

    /**
     * Availability can be switched on only when the NIO probe succeeds; any other call switches it
     * off.
     */
    public static void setAvailable(boolean isAvailable)
    {
        if (isAvailable && test())
        {
            fNIOManager.isAvailable = isAvailable;        
        }
        else
        {
            fNIOManager.isAvailable = false;
        }
    }
    
    public static int getBufferManagerSize()
    {
        return myBufferManagerCount;
    }

    /**
     * Takes effect only if called before the first getBufferManager, because the array is sized
     * once and never resized.
     */
    public static void setBufferManagerSize(int theSize)
    {
        myBufferManagerCount = theSize;
    }
    
    public static boolean useDirectByteBuffers()
    {
        return sUseDirectByteBuffers;       
    }
    
    public static void setDirectByteBuffers(boolean useDirect)
    {
        if (useDirect != sUseDirectByteBuffers)
        {
            sUseDirectByteBuffers = useDirect;
        }
    }
    
    
    public static int getBufferSize()
    {
        return myBufferSize;        
    }
    
    public static boolean allowBufferReuse()
    {
        return allowBufferReuse;
    }
    
    public static void allowBufferReuse(boolean allowReuse)
    {
        allowBufferReuse = allowReuse;
    }
    
    /**
     * Stores the size for later use and updates existing managers only while NIO is available and
     * the array has been built.
     */
    public static synchronized void setBufferSize(int size)
    {
        myBufferSize = size;
        if (isAvailable && myBufferManager != null)
        {
            for (int i=0; i<myBufferManager.length; i++)
            {
                myBufferManager[i].setBufferSize(myBufferSize);
            }
        }
    }
    
    public static int getBufferCount()
    {
        return myBufferCount;        
    }
    
    public static synchronized void setBufferCount(int count)
    {
        myBufferCount = count;
        if (isAvailable && myBufferManager != null)
        {
            for (int i=0; i<myBufferManager.length; i++)
            {
                myBufferManager[i].setBufferCount(myBufferCount);
            }
        }
    }
    
    /**
     * Returns null while NIO is unavailable, so callers must check for it. Otherwise it builds
     * myBufferManagerCount managers on the first call and returns the same array afterwards; a
     * count of 0 gives an empty array.
     */
    public static synchronized fBufferManagement[] getBufferManager()
    {
        if (!isAvailable)
         return null;
        
        if (myBufferManager == null)
        {
            myBufferManager = new fBufferManagement[myBufferManagerCount];
            for (int i=0; i<myBufferManager.length; i++)
            {
                myBufferManager[i] = fJDKHelper.getNewBufferManagement();
            }
        }
        return myBufferManager;
    }
    
    protected static boolean test()
    {
        try 
        {
            // Any Throwable, including linkage errors, counts as NIO being unavailable.
            Class.forName("java.nio.ShortBuffer");
        } 
        catch (Throwable e) 
        {
            return false;
        }
        return true;
    }
    
    protected static boolean testAsync()
    {
        try 
        {
            // CompletionHandler belongs to the asynchronous channel API, so its presence marks
            // async support.
            Class.forName("java.nio.channels.CompletionHandler");
        } 
        catch (Throwable e) 
        {
            return false;
        }
        return true;        
    }
    
    static
    {
        isAvailable = test();
        isAsyncNIOAvailable = testAsync();
        sUseDirectByteBuffers = true;
        // 100*1024 gives 102400.
        myBufferSize = 100*1024;
        myBufferCount = 100;
        myBufferManagerCount = 1;
    }
}
