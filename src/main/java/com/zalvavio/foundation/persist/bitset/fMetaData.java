package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Metadata associated with the bitset
 *
 */
public interface fMetaData<T>
{
    /**
     * Carries the per-position state that is stored alongside the bitset.
     */
    public T instance();
    
    /**
     * Resultant buffer size after packing
     * @return No of bytes
     */
    public int size();
    
    /**
     * Load the state from the file
     * @param aFile The file
     * @param aIndex The index position
     * @throws IOException failed to read
     */
    public void load(RandomAccessFile aFile, long aIndex) throws IOException;
    
    /**
     * Persist the state to the file
     * @param aFile The file
     * @param aIndex  The index position to write.
     * @throws IOException failed to write
     */
    public void save(RandomAccessFile aFile, long aIndex) throws IOException;
    
    /**
     * Persist the metadata to the supplied fEventOutputStream
     * @param anOut The output
     * @throws IOException failed on write
     */
    public void write(fEventOutputStream anOut) throws IOException;
    
    /**
     * Create from the supplied fEventInputStream 
     * @param anIn The input
     * @throws IOException failed to read
     */
    public void read(fEventInputStream anIn) throws IOException;
}
