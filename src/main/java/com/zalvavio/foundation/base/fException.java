package com.zalvavio.foundation.base;

/**
 * Base checked exception of the foundation layer
 */
public class fException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Exception wrapper
	 */
	public fException()
    {
        super( );
    }
	
    /**
     * Exception wrapper
     *
     * @param aString
     */
    public fException( String aString )
    {
        super( aString );
    }
    
    /**
     * Exception wrapper
     *
     * @param aMsg
     * @param aCause
     */
    public fException( String aMsg, Throwable aCause )
    {
        // For example, "x" with IOException("y") gives "x :: java.io.IOException: y". A null
        // message uses the cause's text. If both are null, the message is null.
        super( aMsg == null ? ((aCause == null) ? null : aCause.toString()) : aMsg + (aCause == null ? "" : " :: " + aCause),  aCause );
    }
    
    /**
     * Exception wrapper
     *
     * @param aCause
     */
    public fException( Throwable aCause )
    {
        super( aCause );
    }
}
