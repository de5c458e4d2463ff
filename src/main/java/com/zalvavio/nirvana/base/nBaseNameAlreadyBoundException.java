/*
 * Checked exception whose message is kept in its own field and returned by getMessage.
 */
package com.zalvavio.nirvana.base;

public class nBaseNameAlreadyBoundException extends Exception
{
    private String message = "";

    public nBaseNameAlreadyBoundException(String s)
    {
        message = s;
    }
    
    public String getMessage()
    {
        return message;
    }

}
