package com.zalvavio.foundation.base;

import com.zalvavio.foundation.memory.fMemoryManager;

/** 
 * This class should be used as the base class for all applications.  Provides
 * a basic level of state management.  
 *
 */
public abstract class fBaseApplication
{

    /** Hold a reference to an application */
    private static fBaseApplication     myApplication       = new fDefaultApplication();
    /** True if the application should exit if the disk fills up */
    private boolean                     exitOnDiskSpace     = true;
    /** True if the application should exit if the memory fills up */
    private boolean                     exitOnMemorySpace   = true;
    /** True if the application should exit if an IO error occurs */
    private boolean                     exitOnIOErrors      = true;
    /** True if the application should exit if an application interface fails */
    private boolean                     exitOnInterfaceFailure = false;
    
    /** Name of this application */
    private String                      myName              = "Application";
    /**
     * Default number of file access attempts. This class only stores it and never retries with it.
     */
    private int                         myFileRetryCount    = 10;

    /** Re-try frequency when a file event occurs */
    private long                        myFileTimeout       = 500;

    /**
     * Creates a new base appplication will default behavior which will exit on
     * a disk, memory and IO event failure
     * 
     * @param aName the name of the application
     */
    public fBaseApplication( String aName )
    {
        // All three exit flags are true. Interface failures still default to not exiting.
        this( aName, true, true, true );
    }

    /**
     * Creates a new base appplication with the given exit behaviour on
     * disk, memory and IO event failures
     * 
     * @param aName the name of the application
     * @param aDiskExitFlag whether this application exits on an out of disk
     *            space event
     * @param aMemoryExitFlag whether this application exits on an out of memory
     *            event
     * @param aIOExitFlag whether this application will exits on an IO failure
     */
    public fBaseApplication( String aName, boolean aDiskExitFlag, boolean aMemoryExitFlag,
            boolean aIOExitFlag )
    {
        myName = aName;
        exitOnDiskSpace = aDiskExitFlag;
        exitOnMemorySpace = aMemoryExitFlag;
        exitOnIOErrors = aIOExitFlag;
        // The newest instance built replaces the static current application. This includes the
        // static default, which sets itself here while the class is initialised.
        myApplication = this;
        if( exitOnMemorySpace )
        {
            // Called only to create the shared memory manager, and only when memory errors should
            // close the application. The returned value is not used.
            fMemoryManager.getInstance();
        }
    }

    /**
     * Get the current application
     * 
     * @return the current application
     */
    public static fBaseApplication getApplication()
    {
        // This may be whatever was last passed to setApplication, including null.
        return myApplication;
    }

    /**
     * Allows a base application to be set manually
     * 
     * @param anApplication a new application
     */
    public static void setApplication( fBaseApplication anApplication )
    {
        myApplication = anApplication;
    }
    
    /**
     * This method shuts down the entire application
     * @param aReason the reason for the shutdown
     */
    public abstract void shutdown( String aReason );

    /**
     * This method is called when a disk space error occurs
     * 
     * @param aReason the reason for the disk error
     */
    public void diskSpaceError( String aReason )
    {
        // When the flag is false, the reason is only printed and the caller carries on.
        if( exitOnDiskSpace )
        {
            applicationClosure( aReason );
        } else
        {
            System.out.println( aReason );
        }
    }
    public void setExitOnInterfaceFailure(boolean flag)
    {
        this.exitOnInterfaceFailure = flag ;
    }
    public boolean getExitOnInterfaceFailure()
    {
        return this.exitOnInterfaceFailure ;
    }
    public void interfaceError(String aReason)
    {
        // No constructor sets this flag. It is false unless setExitOnInterfaceFailure was called.
        if(exitOnInterfaceFailure)
        {
            applicationClosure(aReason);
        }
        else
        {
            System.out.println( aReason );
        }
    }

    /**
     * This method is called when a memory error occurs
     * 
     * @param aReason the reason for the memory error
     */
    public void memoryError( String aReason )
    {
        if( exitOnMemorySpace )
        {
            applicationClosure( aReason );
        } else
        {
            System.out.println( aReason );
        }
    }

    /**
     * This method is called when a File Descriptor error occurs
     * 
     * @param aReason the reason for the file descriptor error
     */
    public void fileDescriptorError( String aReason )
    {
        if( exitOnIOErrors )
        {
            // The prefix is added only on the closure path. The else branch prints the bare
            // reason.
            applicationClosure( " fatal environment error : " + aReason );
        } else
        {
            System.out.println( aReason );
        }
    }

    /**
     * This method is called when a file IO operation fails
     * 
     * @param aReason the reason for the IO error
     */
    public void fileOperationFailure( String aReason )
    {
        if( exitOnIOErrors )
        {
            // Same as above: the prefix is only on the closure path.
            applicationClosure( " fatal file I/O error occurred : " + aReason );
        } else
        {
            System.out.println( aReason );
        }
    }
        
    //This method must shut down the entire application
    public void dataMigrationError(String aReason)
    	{
        	// Ignores every exit flag and always attempts closure.
        	applicationClosure( aReason );
    	}
    
    private void applicationClosure( String aReason )
    {
        // If shutdown returns normally, this method returns and the caller continues.
        try
        {
            System.out.println( myName + " shutting down due to " + aReason );
            shutdown( aReason );
        } catch( Throwable t )
        {
            // Any Throwable from shutdown, Errors included, ends the process with status 1.
            System.exit( 1 );
        }
    }

    /** 
     * Returns the currently configured IO error retry time out period
     *  
     * @return the error retry timeout
     */
    public long getFileTimeout()
    {
        return myFileTimeout;
    }

    /**
     * Sets the file error retry timeout
     * 
     * @param aFileErrorRetryTimeout the file error retry timeout
     */
    public void setFileTimeout( long aFileErrorRetryTimeout )
    {
        myFileTimeout = aFileErrorRetryTimeout;
    }

    /**
     * Get the current file access retry count
     * 
     * @return the number of times a file will be attempted 
     */
    public int getFileRetryCount()
    {
        return myFileRetryCount;
    }

    /**
     * Sets the number of times a file access will be retried
     * 
     * @param aFileRetryCount a retry count
     */
    public void setFileRetryCount( int aFileRetryCount )
    {
        myFileRetryCount = aFileRetryCount;
    }
    
    /**
     * Getter and setter for exitOnDiskSpace share this overloaded name.
     */
    public boolean exitOnDiskError()
    {
    	return exitOnDiskSpace;
    }
    
    public void exitOnDiskError(boolean aSetting)
    {
    	exitOnDiskSpace=aSetting;
    }

	/**
	 * @return the exitOnIOErrors
	 */
	public boolean isExitOnIOErrors()
	{
		return exitOnIOErrors;
	}

	/**
	 * @param exitOnIOErrors the exitOnIOErrors to set
	 */
	public void setExitOnIOErrors( boolean exitOnIOErrors )
	{
		this.exitOnIOErrors = exitOnIOErrors;
	}
	
	
	/**
	 * Empty hook. Subclasses override it to act on a stall report.
	 */
	public void reportThreadPoolStall(String reason)
	{
		
	}
	
	/**
	 * Empty hook. Subclasses override it to act on a thread dump request.
	 */
	public void reportThreadDump(String reason)
	{
		
	}
}
