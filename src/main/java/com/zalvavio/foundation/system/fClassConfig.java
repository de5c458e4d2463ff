/*
 * Cache entry pairing a created instance with its class name and the class file's modification
 * time when it was loaded; fServletClassLoader compares that time with the file's current one to
 * decide whether to reload.
 */
package com.zalvavio.foundation.system;

/**
 * Class Configuration class
 */
public class fClassConfig
{
    private Object myObject;

    private String myName;

    private long myLastModTime;

    /**
     * Constructor
     */
    public fClassConfig(Object object, String name, long modTime)
    {
        myObject = object;
        myName = name;
        myLastModTime = modTime;
    }

    /**
     * Return class name
     */
    public String getObjectName()
    {
        return myName;
    }

    /**
     * Return last modified time
     */
    public long getLastModTime()
    {
        return myLastModTime;
    }

    /**
     * Return object
     */
    public Object getObject()
    {
        return myObject;
    }
}
