/*
 * Stores a long-ordered bit queue in one random-access file: a 12-byte header (version float, bits
 * per block, metadata record size), then blocks, each an 8-byte start value, a memory-mapped
 * bitset area and a metadata area with one fixed-size record per bit. The constructor checks the
 * header and then either reloads the existing blocks or writes a fresh header. create reuses
 * blocks whose start value is -1, or appends new blocks at the end of the file. Emptied blocks
 * pass through a one-entry cache, so findBitSet can reattach a block that is soon refilled without
 * any disk writes. Metadata is read and written directly at the offsets that calculatePosition
 * derives.
 */
package com.zalvavio.foundation.persist.bitset;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMappedMemoryManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.util.Collections;

public class fPersistentLongOrderedQueue<T extends fMetaData> extends fLongOrderedQueue<T>{

    /**
     * Header bytes: a 4-byte float version plus two 4-byte ints.
     */
    private static final int S_HEADER_SIZE = 12;
    private static final float S_VERSION = 1.0f;
    /**
     * Each block starts with an 8-byte long holding its first value, or -1 when the block is free;
     * a bitset's file offset points just past this long.
     */
    private static final int S_BITSET_OVERHEAD = 8;
    private RandomAccessFile baseFile; 
    private final fMetaData<T> metaData;
    private final String filename;
    private final byte[] tempBuffer;

    /**
     * Holds at most one emptied block whose on-disk start value has not yet been cleared, so
     * findBitSet can hand it back cheaply.
     */
    private volatile fMappedBitSet cachedBitSet = null;
    
    public fPersistentLongOrderedQueue(final String filename, int bpb, fMetaData<T> md) throws IOException {
        super(bpb);
        this.filename = filename;
        this.metaData=md;
        File f = new File(filename);
        boolean fileExists=f.exists();
        baseFile = new RandomAccessFile(filename,"rw");
        if (fileExists)
        {
        	baseFile.seek(0l);
        	float ver = baseFile.readFloat();
        	if (ver != S_VERSION)
        	{
        		this.versionUpdate();
        	}
        	int reloadedBitsPerBlock=baseFile.readInt();
        	int currentBitsPerBlock=bpb;
        	// The stored block size wins over the requested one because the blocks already on disk
        	// were laid out with it; bufferSize below is computed after this override.
        	if (reloadedBitsPerBlock != bpb)
        	{
        		Constants.log("Configuration does not match, configured:"+reloadedBitsPerBlock+", while requested:"+bpb+": Falling back to the original configured settings");
        		bpb=reloadedBitsPerBlock;
        		bitsPerBlock=reloadedBitsPerBlock;
        	}
        	int reloadedMetaDataSize=baseFile.readInt();
        	// A record size mismatch means metadata offsets cannot be trusted, so the requested
        	// block size is restored because the file is rewritten or replaced either way.
        	if (reloadedMetaDataSize != md.size())
        	{
        		// Check to see if something has gone wrong within the header, reset file if this the case
        		boolean resetFile=false;
        		// A file of exactly header length holds no blocks, so only the header needs
        		// rewriting; otherwise the whole file is moved aside.
        		if (f.length() == S_HEADER_SIZE)
        		{
        		    resetFile=true;
        		}
        		bpb=currentBitsPerBlock;
        		bitsPerBlock=currentBitsPerBlock;
        		if (resetFile)
        		{
        			Constants.log("Header reload for "+filename+" seems to indicate a corrupted header, attempting to reset header");
        			Constants.log("Current Bit Size from header = "+currentBitsPerBlock+" reloaded from header = "+reloadedBitsPerBlock);
        			Constants.log("Current Metadata size = "+md.size()+" reloaded from header = "+reloadedMetaDataSize);
        			initialiseStore();
        		}
        		else
        		{
        		    Constants.log("Header reload for "+filename+" seems to indicate a corrupted header, renaming file to "+filename+"_corrupted");
        		    File renamedFile = new File(filename+"_corrupted");
        		    if (renamedFile.exists())
        		    {
        		        Constants.log("Rename file "+filename+"_corrupted, already exists, removing old version");
        		        fFile.delete(renamedFile);
        		    }
        		    baseFile.close();
        		    fFile.rename(f, renamedFile);

        		    // Clearing fileExists sends the new empty file to initialiseStore instead of
        		    // reload.
        		    fileExists=false;
        		    baseFile = new RandomAccessFile(filename,"rw");
        		}
        	}
        }
        // Bitset bytes per block are the whole bits divided by eight; for example, both 1000 and
        // 1001 bits give 125 bytes.
        bufferSize = ((bpb/8)*8)/8;
        tempBuffer = new byte[bufferSize];
        if (fileExists)
        {
            reload();
        }
        else
        {
            initialiseStore();
        }
    }

    @Override
    public void close() throws IOException {
    	// Flushing the cache first puts its block in the unused queue, so it is unmapped along
    	// with the others.
    	resetCache();
        while(!unUsedMappedBitSets.isEmpty())
        {
        	// Since the buffers are unused, we shouldn't actually have to worry about cleaning up associated meta-data
            releaseBuffer(unUsedMappedBitSets.poll());
        }
        super.close();
        baseFile.close();
    }
    
    @Override
    public void delete() {
        File f = new File(filename);
        if (f.exists())
        {
           if (!f.delete())
           {
               Constants.log(fLogLevel.ERROR, "Unable to delete file "+filename);
           }
        }
    }
    
    public void sync()
    {
        try {
            baseFile.getFD().sync();
        } catch (IOException e) {
            Constants.log(e);
        }
    }

	@Override
	protected void emptyBitSet(fMappedBitSet mappedBitSet) {
		if (cachedBitSet == null)
		{
			cachedBitSet = mappedBitSet;
		}
		else
		{
			resetCache();
            resetBitSetFile(mappedBitSet);
			unUsedMappedBitSets.offer(mappedBitSet);
		}
	}

    private void resetBitSetFile(fMappedBitSet mappedBitSet) {
        try {
            baseFile.seek(mappedBitSet.getFileOffset()-S_BITSET_OVERHEAD);
            baseFile.writeLong(-1l);
        } catch (IOException e) {
            Constants.log(fLogLevel.ERROR, e);
            Error error = new Error("Persistent BitSet: Unable to create new bitset",e);
            throw error;
        }
    }
	
	@Override
	fMappedBitSet findBitSet(Long val, boolean create) {
		if (cachedBitSet != null)
		{
			long so = cachedBitSet.getStartOffset();
			long eo = so+cachedBitSet.size();
			// Range check: for example, a cached block with start 128 and size 64 covers the
			// values 128 through 191.
			if (so <= val && val < eo)
			{
				fMappedBitSet result = cachedBitSet;
				cachedBitSet=null;
				// mappedBitSets is kept sorted by start; appending is enough when the block starts
				// after the current last one, otherwise a full sort restores the order.
				boolean requiresSorting=false;
				if (mappedBitSets.size() > 0)
				{
					fMappedBitSet lastBitSet = mappedBitSets.get(mappedBitSets.size()-1);
					if (lastBitSet.getStartOffset() > result.getStartOffset())
					{
						requiresSorting=true;
					}
				}
				mappedBitSets.add(result);
				if (requiresSorting)
				{
					Collections.sort(mappedBitSets, sComparator);
				}
				return result;
			}
			// The cached block does not cover val, so it is released as free before the normal
			// lookup, which may then reuse it through create.
			resetCache();
		}
		return super.findBitSet(val, create);
	}

	/**
	 * Marks the cached block free both in memory and in its 8-byte file header, and queues it for
	 * reuse by create.
	 */
	private void resetCache()
	{
		if (cachedBitSet != null)
		{
			cachedBitSet.setStartOffset(-1l);
			unUsedMappedBitSets.offer(cachedBitSet);
		    resetBitSetFile(cachedBitSet);
			cachedBitSet=null;
		}
	}

	
	@Override
	public void clear() {
		if (cachedBitSet != null)
		{
			resetCache();
		}
		fMappedBitSet mbs;
		super.clear();
		// After super.clear, every block, unused or active, is closed and unmapped before the file
		// is truncated, because each mapping refers to the file's old content.
		while(!unUsedMappedBitSets.isEmpty())
		{
			mbs = unUsedMappedBitSets.poll();
			// No need to empty the bitset as the file is being reset
			mbs.close();
			fMappedMemoryManager.getInstance().unmap(this.filename, baseFile, (MappedByteBuffer) mbs.getBuffer());
		}
		if (!this.mappedBitSets.isEmpty())
		{
			while(this.mappedBitSets.size() != 0)
			{
				mbs = this.mappedBitSets.remove(0);
				// Since we are about to remove the content of the file, and 
				// in-fact reset the entire file, we shouldn't have to remove any meta
				// data.
				mbs.close(); 
		           fMappedMemoryManager.getInstance().unmap(this.filename, baseFile, (MappedByteBuffer) mbs.getBuffer());
			}
		}
		try
		{
		    if (fMappedMemoryManager.getInstance().isMapped(filename))
            {
		        fMappedMemoryManager.getInstance().report(filename);
		    }
		    // Truncating to zero and then rewriting the header leaves a store with no blocks, as
		    // on first creation.
		    this.baseFile.setLength(0l);
		    this.baseFile.seek(0l);
		}
		catch(IOException ioe)
		{
			Constants.log(fLogLevel.ERROR, ioe);
			Error error = new Error("Persistent BitSet: Unable to initialise store");
			error.initCause(ioe);
			throw error;
			
		}
		initialiseStore();
	}

	@Override
	public T getMetaData(long key) {
		try {
			// create is false, so a lookup never adds a block, and an unmapped key yields null.
			fMappedBitSet mbs = findBitSet(key,false);
			if (mbs == null)
				return null;
			fMetaData result = metaData.instance();
			result.load(baseFile, calculatePosition(key, mbs.getFileOffset(), mbs.getStartOffset()));
			return (T) result;
		} catch (IOException e) {
			fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
			return null;
		}
	}

	@Override
	public void putMetaData(long key, fMetaData md) {
		fMappedBitSet mbs = findBitSet(key,false);
		try {
			// Throwing here sends the unmapped case through the same failure report as file
			// errors.
			if (mbs == null)
				throw new IOException("Value is not mapped, can not store meta data");
			md.save(baseFile, calculatePosition(key, mbs.getFileOffset(), mbs.getStartOffset()));
		} catch (IOException e) {
			fBaseApplication.getApplication().fileOperationFailure(e.getMessage());
		}
	}

	/**
	 * Record offset = bitset offset + bitset bytes + (key - block start) * record size; for
	 * example, offset 20, 8 bitset bytes, start 128, key 130 and size 16 give 20 + 8 + 32 = 60.
	 */
	private long calculatePosition(long key, long fof, long bso)
	{
		return fof+tempBuffer.length+((key-bso)*metaData.size());
	}

	private void reload() throws IOException
	{
		long len = baseFile.length();
		long pos=S_HEADER_SIZE;
		baseFile.seek(pos);
		long bso;
		MappedByteBuffer buff;
		long fo;
		// Another block is read only while at least its 8-byte start value remains in the file.
		while(pos < (len-S_BITSET_OVERHEAD))
		{
			bso = baseFile.readLong();
			fo=pos+S_BITSET_OVERHEAD;
			buff = fMappedMemoryManager.getInstance().map(filename,baseFile,fo,tempBuffer.length);
			fMappedBitSet ttmp = new fMappedBitSet(bso,fo,buff);
			
			// Free blocks and blocks with no set bits go to the unused queue, and the empty ones
			// are reset first; only blocks with set bits become active.
			if (ttmp.getStartOffset() == -1)
			{
				unUsedMappedBitSets.add(ttmp);
			}
			else if (ttmp.isEmpty())
			{
				ttmp.reset();
		           unUsedMappedBitSets.add(ttmp);
			}
			else
			{
				mappedBitSets.add(ttmp);
			}
			// The next block starts after this block's bitset and metadata; for example, with 64
			// bits and 16-byte records, pos moves from fo by 8 + 1024 bytes.
			pos = fo+(tempBuffer.length+(bitsPerBlock*metaData.size()));
			baseFile.seek(pos);
		}
		// A trailing partial block leaves pos different from the file length, and the file length
		// is then set to pos.
		if (pos != len)
		{
			Constants.log("Mismatch in size : pos:"+pos+" len:"+len+" Resetting to "+pos);
			baseFile.setLength(pos);
		}
		// Blocks are read in file order, not value order, so they are sorted before the bit count
		// is recomputed.
		Collections.sort(mappedBitSets,sComparator);
		bitCount=calcSize();
	}
	
	private void initialiseStore()
	{
		try
		{
			baseFile.seek(0l);
			baseFile.writeFloat(S_VERSION);
			baseFile.writeInt(bitsPerBlock);
			baseFile.writeInt(metaData.size());
			baseFile.getFD().sync();
		}
		catch(IOException ioe)
		{
			Constants.log(fLogLevel.ERROR, ioe);
			Error error = new Error("Persistent BitSet: Unable to initialise store",ioe);
			throw error;
		}
	}
	
	private void versionUpdate(){
		
	}

	@Override
	protected fMappedBitSet create(long key) {
		fMappedBitSet mbs;
		// The block start rounds the key down to a multiple of bitsPerBlock; for example, key 130
		// with 64 bits per block gives 128.
		long bso = (key/bitsPerBlock)*bitsPerBlock;
		if (!unUsedMappedBitSets.isEmpty())
		{
			mbs=unUsedMappedBitSets.poll();
			try {
				// A reused block gets its new start value on disk and its metadata area zeroed, so
				// records from its previous range do not show through.
				baseFile.seek(mbs.getFileOffset()-S_BITSET_OVERHEAD);
				baseFile.writeLong(bso);
			} catch (IOException e) {
				Constants.log(fLogLevel.ERROR, e);
				Error error = new Error("Persistent BitSet: Unable to create new bitset",e);
				throw error;
			}
			mbs.setStartOffset(bso);
			try
			{
				baseFile.seek(mbs.getFileOffset()+tempBuffer.length);
			    int numberBytes=metaData.size()*bitsPerBlock;
			    byte[] buffer = new byte[numberBytes];
				baseFile.write(buffer, 0, buffer.length);
			}
			catch(IOException ioe)
			{
				Constants.log(fLogLevel.ERROR, ioe);
				Error error = new Error("Persistent BitSet: Unable to create new bitset",ioe);
				throw error;
			}
		}
		else
		{
			try
			{
			    // A new block is appended at the end as the start value then the bitset bytes, and
			    // the file is extended by the metadata area; only the bitset part is mapped.
			    long fo = baseFile.length();
                baseFile.seek(fo);
				baseFile.writeLong(bso);
				baseFile.write(tempBuffer);
				// Casting to long keeps the product from overflowing int for large blocks.
				long metaDataSize = (metaData.size()*((long)bitsPerBlock));
				baseFile.setLength(baseFile.length() + metaDataSize);
				
				MappedByteBuffer buff = fMappedMemoryManager.getInstance().map(filename,baseFile,fo+S_BITSET_OVERHEAD,tempBuffer.length);
				mbs = new fMappedBitSet(bso, fo+S_BITSET_OVERHEAD,buff);
			}
			catch(IOException ioe)
			{
				Constants.log(fLogLevel.ERROR, ioe);
				Error error = new Error("Persistent BitSet: Unable to create new bitset",ioe);
				throw error;
			}
		}
		return mbs;
	}


	@Override
	public void releaseBuffer(fMappedBitSet mbs)
	{
       fMappedMemoryManager.getInstance().unmap(this.filename, baseFile, (MappedByteBuffer) mbs.getBuffer());
	}

	@Override
	public byte[] packMetaData(fMappedBitSet mbs) throws IOException {
		
		// Passing the block start as the key selects the first record, so the block's whole
		// metadata area is read in one go.
		baseFile.seek(calculatePosition(mbs.getStartOffset(), mbs.getFileOffset(), mbs.getStartOffset()));
	    byte[] buff = new byte[metaData.size()*bitsPerBlock];
		if(baseFile.read(buff, 0, buff.length) == -1)
		       fBaseApplication.getApplication().fileOperationFailure("Unable to write the MetaData, file has been closed");
	    return buff;
	}

	@Override
	public void unpackMetaData(fMappedBitSet mbs, byte[] buff)	throws IOException {
		// Writes buff.length bytes starting at the block's first record, overwriting the metadata
		// area that packMetaData reads.
		baseFile.seek(calculatePosition(mbs.getStartOffset(), mbs.getFileOffset(), mbs.getStartOffset()));
		baseFile.write(buff, 0, buff.length);
	}

}
