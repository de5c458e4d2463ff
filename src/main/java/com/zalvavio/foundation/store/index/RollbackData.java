/*
 * Holds a per-event redelivery counter for an exclusive index and persists it as a single int.
 * Four methods move that int: load and save work at a byte offset in a RandomAccessFile, and read
 * and write work on the event streams. instance() supplies fresh zeroed copies for each event.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.persist.bitset.MetaData;
import com.zalvavio.foundation.persist.bitset.fMetaData;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Per-event metadata of an exclusive index: how many times the event was rolled back, so a
 * redelivered event reports its count. Stored as one int in the index file.
 */
public class RollbackData implements MetaData<RollbackData>, fMetaData<RollbackData>
{
    /**
     * Byte count of the one int that save and write produce, reported by size().
     */
    private static final int SIZE = 4;
    private int myRedeliveryCount;

    public RollbackData()
    {
    }

    public int getRedeliveryCount()
    {
        return myRedeliveryCount;
    }

    public void incrementRedeliveryCount()
    {
        myRedeliveryCount++;
    }

    @Override
    public RollbackData instance()
    {
        // Returns a new object whose count starts at zero; it does not copy this one.
        return new RollbackData();
    }

    @Override
    public int size()
    {
        return SIZE;
    }

    @Override
    public void load(RandomAccessFile aFile, long aIndex) throws IOException
    {
        // Seeks to the absolute byte offset aIndex. readInt reads four big-endian bytes, matching
        // the writeInt used in save.
        aFile.seek(aIndex);
        myRedeliveryCount = aFile.readInt();
    }

    @Override
    public void save(RandomAccessFile aFile, long aIndex) throws IOException
    {
        aFile.seek(aIndex);
        aFile.writeInt(myRedeliveryCount);
    }

    @Override
    public void write(fEventOutputStream anOut) throws IOException
    {
        anOut.writeInt(myRedeliveryCount);
    }

    @Override
    public void read(fEventInputStream anIn) throws IOException
    {
        myRedeliveryCount = anIn.readInt();
    }

    public String toString()
    {
        return "RedeliveryCount:" + myRedeliveryCount;
    }
}
