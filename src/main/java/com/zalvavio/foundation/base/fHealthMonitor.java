/*
 * A single shared fBaseMonitor whose thread is named "UM-Health-Monitor-Thread".
 */
package com.zalvavio.foundation.base;

public class fHealthMonitor extends fBaseMonitor 
{
    private static fHealthMonitor ourInstance;
    private static final String HEALTH_MONITOR_THREADNAME = "UM-Health-Monitor-Thread";
    
    private fHealthMonitor(String threadName)
    {
        super(threadName);
    }
    
    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static fHealthMonitor getInstance()
    {
        if (ourInstance==null)
            ourInstance=new fHealthMonitor(HEALTH_MONITOR_THREADNAME);
        return ourInstance;
    }        

}
