/*
 * Abstract base for a fixed-size, swappable page that can be chained to a following page and read
 * or written as bytes and primitives, either at a cursor or at a given position. Each page keeps
 * an id and a size fixed at construction, a last-access time, an optional remap listener and a
 * link to the next page. Subclasses supply the storage, the loading, syncing and mapping, and
 * every accessor. lookupType is the shared step that turns a header word into a page type.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;

public abstract class fPage implements Swapable
{
    /**
     * The page states that lookupType decodes from a header word.
     */
    public enum type{free,head,chain};

    /* Header values marking a page as head, chained or free */
    public final static long sHead    = 0x7fffffffffffffffL;
    /**
     * Matched by exact value in lookupType, as sHead is.
     */
    public final static long sChained = 8608480567731124087L;
    /**
     * A zero header reads as free; with validation on, it is the only value other than the two
     * above that is accepted.
     */
    public final static long sFree    = 0x0000000000000000L;

    /**
     * Read once, at class load, from the environment's debug settings.
     */
    protected final static boolean sDebug       = fEnvironment.isDebugEnabled("MappedMemory.Paging");
    protected final static int sHeaderSize = 16;
    
    /**
     * Fixed for the page's lifetime and returned by getUniqueId.
     */
    protected final long myUniqueId;
    protected long A0;
    protected long A1;
    protected long A2;
    protected long A3;
    protected long A4;
    protected long A5;
    protected long A6;
    /**
     * Starts at construction time from fTimer; in this class only setAccessTime changes it.
     */
    protected long  myLastAccessTime = fTimer.currentTimeMillis();
    /**
     * Next page in a chain; getChain returns it, and it stays null unless reLink or a subclass
     * sets it.
     */
    protected fPage link;
    /**
     * Null until setRemapListener is called.
     */
    protected fMemoryRemap myRemapListener=null;
    /**
     * Fixed at construction and returned by size().
     */
    protected final int mySize;

    /**
     * Stores id and size as given, with no range check.
     */
    public fPage(long id, int size)
    {
        myUniqueId = id;
        mySize=size;
    }
    public abstract void close() throws Exception;
    public int size(){return mySize;}    
    public abstract void clear();
    public abstract void sync() throws IOException;
    public long getAccessTime(){return myLastAccessTime;}
    public void setAccessTime(long v){myLastAccessTime=v;}
    public long getUniqueId(){return myUniqueId;}
    public abstract type getType();
    /**
     * sHead gives head and sChained gives chain; anything else gives free. When
     * Constants.sValidate is set, a value other than sFree instead logs a debug message and throws
     * Error. For example, a header of 0x1 reads as free with validation off but fails with it on.
     */
    protected type lookupType(long val)
    {               
        if (val == sHead){ return fPage.type.head;}
        if (val == sChained){ return fPage.type.chain;}
        if (Constants.sValidate && val != sFree)
        {
            Constants.debugMsg("Header block has been overwritten... "+Long.toHexString(val)+" "+toString());
            throw new Error("MappedMemory Header is corrupt, expected 0x0 but read "+Long.toHexString(val));
        }
        return fPage.type.free;
    }
    public abstract boolean isMemoryMapped();
    public abstract void allocate() throws IOException;   
    public abstract void deallocate() throws IOException;
    public abstract void chain(fPage next) throws IOException;
    public fPage getChain()
    {
        return link;
    }
    /**
     * Only reassigns link; unlike the abstract chain, it does no I/O and declares no IOException.
     */
    public void reLink(fPage l)
    {
        link = l;
    }
    public abstract void copy(fPage from) throws IOException;
    public void setRemapListener(fMemoryRemap listener){myRemapListener = listener;}
    public fMemoryRemap getRemapListener()
    {
        return myRemapListener;
    }
    public abstract int  available();
    public abstract int getPosition();
    public abstract void seek(int pos);
    public abstract long getChainUniqueId();
    public abstract boolean isLoaded() throws IOException;
    public abstract void load() throws IOException;
    public abstract void force() throws IOException;
    public abstract void flip()throws IOException; 
    public abstract boolean isActive();
    public abstract void put(byte[] a) throws IOException;
    public abstract void put(byte[] a, int offset, int len) throws IOException;    
    public abstract void put(final int pos, byte[] src, final int offset, final int len) throws IOException;
    public abstract void putOrderedLong(final long src) throws IOException;   
    public abstract void putOrderedLong(final int pos, final long src) throws IOException;        
    public abstract void putLong(final long src) throws IOException;
    public abstract void putLong(final int pos, final long src) throws IOException;        
    public abstract void putDouble(final double src) throws IOException;   
    public abstract void putDouble(final int pos, final double src) throws IOException;
    public abstract void putFloat(final float src) throws IOException;  
    public abstract void putFloat(final int pos, final float src) throws IOException; 
    public abstract void putInt(final int src) throws IOException;   
    public abstract void putInt(final int pos, final int src) throws IOException; 
    public abstract void putShort(final short src) throws IOException;   
    public abstract void putShort(final int pos, final short src) throws IOException; 
    public abstract void putByte(final byte src) throws IOException;   
    public abstract void putByte(final int pos, final byte src) throws IOException; 
    public abstract void putLongVolatile(final long src) throws IOException;
    public abstract void putLongVolatile(final int pos, final long src) throws IOException;  
    public abstract void putVolatileDouble(final double src) throws IOException;   
    public abstract void putVolatileDouble(final int pos, final double src) throws IOException;
    public abstract void putVolatileFloat(final float src) throws IOException;    
    public abstract void putVolatileFloat(final int pos, final float src) throws IOException;   
    public abstract void putVolatileInt(final int src) throws IOException;   
    public abstract void putVolatileInt(final int pos, final int src) throws IOException; 
    public abstract void putVolatileShort(final short src) throws IOException;   
    public abstract void putVolatileShort(final int pos, final short src) throws IOException;    
    public abstract void putVolatileByte(final byte src) throws IOException;
    public abstract void putVolatileByte(final int pos, final byte src) throws IOException; 
    public abstract void get(byte[] dst, int offset, int length) throws IOException;   
    public abstract void get(int pos,byte[] dst, final int offset, final int len) throws IOException;
    public abstract long   getLongVolatile() throws IOException;
    public abstract long   getLongVolatile(final int pos) throws IOException;  
    public abstract double getDoubleVolatile() throws IOException;
    public abstract double getDoubleVolatile(final int pos) throws IOException;  
    public abstract int    getIntVolatile() throws IOException;
    public abstract int    getIntVolatile(final int pos) throws IOException;
    public abstract float  getFloatVolatile() throws IOException; 
    public abstract float  getFloatVolatile(final int pos) throws IOException; 
    public abstract short  getShortVolatile() throws IOException;
    public abstract short  getShortVolatile(final int pos) throws IOException;   
    public abstract byte   getByteVolatile() throws IOException;
    public abstract byte   getByteVolatile(final int pos) throws IOException;    
    public abstract long   getLong() throws IOException;
    public abstract long   getLong(final int pos) throws IOException;  
    public abstract double getDouble() throws IOException;
    public abstract double getDouble(final int pos) throws IOException;  
    public abstract int    getInt() throws IOException;
    public abstract int    getInt(final int pos) throws IOException;
    public abstract float  getFloat() throws IOException; 
    public abstract float  getFloat(final int pos) throws IOException; 
    public abstract short  getShort() throws IOException;
    public abstract short  getShort(final int pos) throws IOException;   
    public abstract byte   getByte() throws IOException;
    public abstract byte   getByte(final int pos) throws IOException;    

}
