package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Maps a file read-write from offset 0 and keeps the file open until close().
 */
public class MemoryMap implements Closeable
{
    private final RandomAccessFile myRandomFile;
    private final MappedByteBuffer myMap;

    /**
     * @param file
     * @param size size to map, or -1 to use the length of an existing file
     * @throws IOException
     */
    MemoryMap(String file, int size) throws IOException
    {
        File myFile = new File(file);
        if (!myFile.exists())
        {
            // mkdirs also returns false when the directories already exist, so the message is
            // logged only if the parent is still missing. Opening the file below then fails.
            if (!myFile.getParentFile().mkdirs())
            {
                if (!myFile.getParentFile().exists())
                {
                    fConstants.logger.info("SHM> Unable to make the directories required : " + file);
                }
            }
        }
        else
        {
            if (size == -1)
            {
                // -1 is replaced only for an existing file. A new file mapped with -1 fails in
                // FileChannel.map with a negative size.
                size = (int) myFile.length();
            }
        }

        myRandomFile = new RandomAccessFile(myFile, "rw");
        // A read-write mapping longer than the file grows the file to size bytes.
        myMap = map(myRandomFile.getChannel(), size);
        // Pulls the pages into memory up front instead of on first touch.
        myMap.load();
    }

    /**
     * Unmaps the buffer and closes the underlying file
     * 
     * @throws IOException
     */
    public void close() throws IOException
    {
        // Unmapped before the file is closed. If unmap fails, the error is only logged and close
        // continues.
        unmap(myRandomFile.getChannel(), myMap);
        myMap.clear();
        myRandomFile.close();
    }

    /**
     * Forces the write through to disk
     * 
     * @throws IOException
     */
    public void flush() throws IOException
    {
        myRandomFile.getChannel().force(true);
    }

    /**
     * @return myMap
     */
    public MappedByteBuffer getMap()
    {
        return myMap;
    }

    /**
     * Creates a memory mapped file i.e. its creates a proxy to the file using
     * MappedByteBuffer making it accessible in the processes address space
     * 
     * @param channel
     * @param size
     * @return the mapped buffer
     */
    public static MappedByteBuffer map(FileChannel channel, long size) throws IOException
    {
        return channel.map(FileChannel.MapMode.READ_WRITE, 0, size);
    }

    /**
     * Free the allocated MappedByteBuffer (MBB) by reflectively calling the
     * channel implementation's unmap method, as there is no public way to
     * release an MBB
     * 
     * @param channel
     * @param buff
     */
    public static void unmap(FileChannel channel, MappedByteBuffer buff)
    {
        try
        {
            Class<?> fcClass = channel.getClass();
            if (fcClass != null)
            {
                // Depends on the channel's runtime class declaring unmap(MappedByteBuffer). It is
                // invoked with a null target, so it must be static.
                Method m = fcClass.getDeclaredMethod("unmap", MappedByteBuffer.class);
                if (m != null)
                {
                    m.setAccessible(true);
                    m.invoke(null, buff);
                }
            }
        }
        catch (Exception e)
        {
            if (fConstants.logger.canLog(fLogLevel.ERROR))
            {
                fConstants.logger.error(e);
            }
        }
    }

    /**
     * Zeroes the whole map
     */
    public void clearAll()
    {
        // Writes 8 bytes at a time. limit must be a multiple of 8, or the last putLong runs past
        // the limit and throws.
        for (int i = 0; i < myMap.limit(); i += 8)
        {
            myMap.putLong(i, 0);
        }
    }
}
