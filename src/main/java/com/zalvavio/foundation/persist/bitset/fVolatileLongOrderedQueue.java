/*
 * Keeps the long-ordered bit queue entirely in memory: bitsets are heap ByteBuffers with no file
 * offset, and metadata lives in a LinkedHashMap keyed by value. Removing a value through poll or
 * clear(oid) also drops its metadata, and packing yields no bytes, so metadata is held only in the
 * map.
 */
package com.zalvavio.foundation.persist.bitset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;

public class fVolatileLongOrderedQueue<T extends fMetaData> extends fLongOrderedQueue<T>{

	private final LinkedHashMap<Long, T> myMetaData = new LinkedHashMap<Long, T>();
	
	public fVolatileLongOrderedQueue(int bpb) {
		super(bpb);
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		myMetaData.clear();
	}

	@Override
	protected fMappedBitSet create(long key) {
		fMappedBitSet mbs;
		// Rounds the key down to its block start; for example, key 130 with 64 bits per block
		// gives 128.
		long bso = (key/bitsPerBlock)*bitsPerBlock;
		if (!unUsedMappedBitSets.isEmpty())
		{
			mbs=unUsedMappedBitSets.poll();
			mbs.setStartOffset(bso);
		}
		else
		{
			// -1 is used as the file offset because the buffer is not backed by a file.
			mbs = new fMappedBitSet(bso, -1l, ByteBuffer.allocate(bufferSize));
		}
		return mbs;
	}

	@Override
	public void clear()
	{
		super.clear();
		myMetaData.clear();
	}
	
	@Override
	public Long poll() {
		Long oid = super.poll();
		// The sEOB sentinel is not a stored value, so no metadata entry is removed for it.
		if (oid.longValue() != sEOB.longValue())
			myMetaData.remove(oid);
		return oid;
	}

	@Override
	public boolean clear(Long oid)
	{
		myMetaData.remove(oid);
		return super.clear(oid);
	}

	@Override
	protected void releaseBuffer(fMappedBitSet mbs) {
		// Nothing to do, java manages the memory
	}

	@Override
	protected void emptyBitSet(fMappedBitSet mappedBitSet) {
		// At most ten spare bitsets are pooled; any further emptied ones are dropped and left to
		// garbage collection.
		if (unUsedMappedBitSets.size() < 10)
			unUsedMappedBitSets.offer(mappedBitSet);
	}

	@Override
	public T getMetaData(long key) {
		return myMetaData.get(key);
	}

	@Override
	public void putMetaData(long key, T md) {
		myMetaData.put(key, md);
	}

	@Override
	public byte[] packMetaData(fMappedBitSet mbs) throws IOException
	{
		return new byte[0];
	}
	
	@Override
	public void unpackMetaData(fMappedBitSet mbs, byte[] buff)	throws IOException
	{
		
	}
}
