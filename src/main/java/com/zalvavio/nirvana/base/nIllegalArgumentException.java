/*
 * Checked exception whose getMessage returns the constructor's string from its own field, since
 * the superclass is built without a message.
 */
package com.zalvavio.nirvana.base;

public class nIllegalArgumentException extends Exception
{
    private String message = "";      
    
    public nIllegalArgumentException(String msg)
    {
        super();
        message = msg;
    }
    
    
    public String getMessage()
    {
        return message;
    }
    
    
}
