package com.zalvavio.foundation.base;

/**
 * This class provides a base default applicatio to extend bhind to overrive
 * default error methods 
 *
 */
public class fDefaultApplication extends fBaseApplication
{

    /**  
     * Default constructor 
     */
    public fDefaultApplication( )
    {
        // Exits on disk and IO errors but not on memory errors, so no memory manager is created.
        super( "Acme Corp Application", true, false, true );
    }

    /**
     * This method overrides the default behavior of a central shutdown method
     * 
     * @param aReason the reason for exiting.
     */
    @Override
    public void shutdown( String aReason )
    {
        // The reason is ignored; the process always exits with status 1.
        System.exit( 1 );
    }
}
