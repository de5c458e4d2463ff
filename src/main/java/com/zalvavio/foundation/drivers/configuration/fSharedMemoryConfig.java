package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.drivers.fConnectionDetails;

/**
 * Configuration of a shared memory (shm) interface: the directory that holds the connect request
 * file and the memory mapped files of each connection, and the size of their buffers.
 */
public class fSharedMemoryConfig extends fDriverConfig
{
    private String myBaseDirectory;
    private int myBufferSize;

    public fSharedMemoryConfig(String aName, String aBaseDirectory, int aBufferSize)
    {
        // Host is fixed to localhost and port to 0; a connection is found through files in the
        // base directory, not a socket.
        super(aName, fConnectionDetails.PROTOCOL_IDENTIFIER.shm, "localhost", 0, true);
        myBaseDirectory = aBaseDirectory;
        myBufferSize = aBufferSize;
    }

    public String getBaseDirectory()
    {
        return myBaseDirectory;
    }

    public void setBaseDirectory(String aBaseDirectory)
    {
        myBaseDirectory = aBaseDirectory;
    }

    /**
     * Fixed at construction; there is no setter.
     */
    public int getBufferSize()
    {
        return myBufferSize;
    }
}
