package com.zalvavio.foundation.base;

/**
 * A state value for monitor registrations 
 */
public class fMonitorState
{    
    /** Healthy state */
    public static final fMonitorState OK = new fMonitorState("OK");
    /** Fail state */
    public static final fMonitorState FAIL = new fMonitorState("FAIL");
     
    private final String myName;
 
    /**
     * The constructor is private, so OK and FAIL are the only instances and states can be compared
     * with ==.
     */
    private fMonitorState(String name)
    {
        myName=name;
    }
    
    public String toString()
    {
        return myName;
    }
}
