package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nChannelPublishKey;

/**
 * Class that holds the description for a nChannel access control list. A nChannelPublishKeys object is a name and depth pairing.
 */
public class nChannelPublishKeys
{
    // Inner channel publish key instance
    private final nChannelPublishKey myInstance;

    /**
     * Wraps an existing base channel publish key.
     * @param name the base publish key to wrap
     */
    protected nChannelPublishKeys(nChannelPublishKey name)
    {
        this.myInstance = name;
    }
    /**
     * Creates a nChannelPublishKeys object with the defined name and depth.
     * 
     * @param name
     *            of the entry, must not be null, empty, unicode zero or contain spaces
     * @param depth
     *            how many levels this name will go, at least 1
     * @throws nIllegalArgumentException
     *             if either the name or depth are invalid
     */
    public nChannelPublishKeys(String name, int depth) throws nIllegalArgumentException
    {
        if (name == null)
        {
            throw new nIllegalArgumentException("Cannot pass null string");
        }
        if (name.equals("\u0000"))
        {
            throw new nIllegalArgumentException("Cannot pass unicode zero");
        }
        if (name.equals(""))
        {
            throw new nIllegalArgumentException("Empty name passed");
        }
        if (name.contains(" "))
        {
            throw new nIllegalArgumentException("Illegal space character found in name");
        }
        if (depth < 1)
        {
            throw new nIllegalArgumentException("depth less than 1");
        }

        this.myInstance = new nChannelPublishKey(name, depth);
    }

    /**
     * Provides the name of the channel publish key
     * @return name of the channel publish key as a string
     */
    public String getName()
    {
        return this.myInstance.getName();
    }

    /**
     * Provides the depth of the channel publish key
     * @return the key depth
     */
    public int getDepth()
    {
        return this.myInstance.getDepth();
    }

    nChannelPublishKey getInnerInstance()
    {
        return this.myInstance;
    }
}
