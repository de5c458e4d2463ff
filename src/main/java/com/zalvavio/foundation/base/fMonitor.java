/*
 * A single shared fBaseMonitor on a thread named "UM-Monitor-Thread"; getInstance creates it on
 * the first call, then reuses it.
 */
package com.zalvavio.foundation.base;

public class fMonitor extends fBaseMonitor 
{
    private static fMonitor ourInstance;
    
    private fMonitor(String threadName)
    {
        super(threadName);
    }
    
    public static fMonitor getInstance()
    {
        if (ourInstance==null)
            ourInstance=new fMonitor("UM-Monitor-Thread");
        return ourInstance;
    }        

}
