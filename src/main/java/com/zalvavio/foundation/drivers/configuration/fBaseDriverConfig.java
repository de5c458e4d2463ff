/*
 * Adds writable listener tuning to the base driver configuration: adapter alias, backlog, accept
 * thread count, read and write buffer sizes, NIO use and selector pool size. Each accessor reads
 * or writes a field declared in fDriverConfig, so these values also pass through its copy
 * constructor, deepEquals and stream format.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

public class fBaseDriverConfig extends fDriverConfig
{

    public fBaseDriverConfig()
    {
        super();
    }

    public fBaseDriverConfig(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, String anAdapter, int aPort, boolean anAutoStart)
    {
        super(aName, protocolIdentifier, anAdapter, aPort, anAutoStart);
    }

    public String getAdapterAlias()
    {
        return myAdapterAlias;
    }

    public void setAdapterAlias(String anAdapterAlias)
    {
        myAdapterAlias = anAdapterAlias;
    }

    /**
     * Returns the stored backlog, unlike the base getter, which always returns 100; the field also
     * starts at 100.
     */
    public int getBacklog()
    {
        return myBacklog;
    }

    public void setBacklog(int aBacklog)
    {
        myBacklog = aBacklog;
    }

    /**
     * Reports the accept pool size field, which defaults to 10, rather than the base class's fixed
     * 1.
     */
    public int getThreadCount()
    {
        return myPoolSize;
    }

    public void setThreadCount(int aPoolSize)
    {
        myPoolSize = aPoolSize;
    }

    public int getReadBufferSize()
    {
        return myReadBufferSize;
    }

    public void setReadBufferSize(int aReadBufferSize)
    {
        myReadBufferSize = aReadBufferSize;
    }

    public int getWriteBufferSize()
    {
        return myWriteBufferSize;
    }

    public void setWriteBufferSize(int aWriteBufferSize)
    {
        myWriteBufferSize = aWriteBufferSize;
    }

    public boolean isAllowNIO()
    {
        return allowNIO;
    }

    public void setAllowNIO(boolean allow)
    {
        allowNIO = allow;
    }

    public int getSelectorPoolSize()
    {
        return selectorPoolSize;
    }

    public void setSelectorPoolSize(int selectorPoolSize)
    {
        this.selectorPoolSize = selectorPoolSize;
    }
}
