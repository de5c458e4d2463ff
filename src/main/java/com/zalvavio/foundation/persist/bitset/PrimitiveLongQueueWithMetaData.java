package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;

/**
 * A interface for storing meta data with PrimitiveLongQueue.
 *
 * @param <T>
 */
public interface PrimitiveLongQueueWithMetaData<T extends MetaData<T>> {
    /**
     * Get the meta data associated with the offset.
     *
     * @param offset
     * @return The MetaData.
     */
    T getMetaData(long offset);

    /**
     * Put MetaData into a set.
     *
     * @param value
     * @param instance
     */
    void putMetaData(long value, T instance);

    /**
     *
     * Pack method. Packs the meta data into a byte array. This is only used for Internal AbstractExternalizable of the PrimitiveLongQueue.
     *
     * @param bitSet
     * @return
     * @throws IOException
     */
    byte[] packMetaData(MappedBitSet bitSet) throws IOException;

    /**
     * UnPack method. unPacks the meta data from a byte array. This is only used for Internal AbstractExternalizable of the PrimitiveLongQueue.
     *
     * @param bitSet
     * @param metaData
     * @throws IOException
     */
    void unpackMetaData(MappedBitSet bitSet, byte[] metaData) throws IOException;

    /**
     * Writes the internal state of the PrimitiveLongQueue to a serializer.
     *
     * @param serializer
     * @throws Exception
     */
    void writeExternal(PrimitiveLongQueueSerializer serializer) throws Exception;

    /**
     * Reads the internal state of the PrimitiveLongQueue from a deserializer object.
     *
     * @param deserializer
     * @throws IOException
     */
    void readExternal(PrimitiveLongQueueDeserialize deserializer) throws IOException;
}
