package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Fixed-size state stored alongside each value of a PrimitiveLongQueue.
 */
public interface MetaData<T>
{
    /**
     * A new, empty instance of the same kind.
     */
    T instance();

    /**
     * Bytes taken by one instance in the file; the same for every instance.
     */
    int size();

    /**
     * aIndex is an absolute byte position in the file, computed by the caller; save writes at that
     * same position.
     */
    void load(RandomAccessFile aFile, long aIndex) throws IOException;

    void save(RandomAccessFile aFile, long aIndex) throws IOException;

    void write(fEventOutputStream anOut) throws IOException;

    void read(fEventInputStream anIn) throws IOException;
}
