/*
 * Stores a fixed-size page at a byte offset within a RandomAccessFile, and reads and writes its
 * fields directly through the file rather than through memory. Each page begins with two
 * big-endian longs, a state marker (free, allocated or chained) and the unique id of the next page
 * in a chain, followed by the body. allocate, chain, deallocate and clear rewrite the state
 * marker, and chain also records the successor's id in this page's header and keeps the successor
 * in link. All typed get and put calls share the file pointer, with myPos holding the same
 * position relative to the page start, so access stays correct only while the two agree.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * <p>
 * Implements a file backed page.</p>
 * <p>
 * Layout of a page is </p>
 * <code>8 Byte - Page state<br>
 * 8 Byte - Chained page unique Id<br>
 * Overall page size - 16 Byte Header<br>
 * </code>
 */
public class fFilePage extends fPage
{
    /**
     *  File marker for allocated page
     */
    private static final byte[] sByteHead = new byte[8];
    /**
     *  File marker for un-allocated page
     */
    private static final byte[] sByteFree = new byte[8];
    /**
     *  File marker for chained page
     */
    private static final byte[] sByteChained = new byte[8];
    static {
        // The three markers are built once as big-endian byte images so that allocate, clear and
        // chain can write them with a single write call; Long.MAX_VALUE becomes 0x7F followed by
        // seven 0xFF bytes.
        writeLong(sByteHead, Long.MAX_VALUE);
        // A free page is marked by eight zero bytes, which is what the validation checks in
        // allocate, deallocate and chain test for when they read the state back as a long.
        writeLong(sByteFree, 0L);
        // The chained marker is a fixed non-zero constant, so a chained page never passes the
        // free-state check in allocate or chain.
        writeLong(sByteChained, 8608480567731124087L);
    }
    /**
     *  File to read/write with
     */
    private final RandomAccessFile myFile;
    /**
     *  Page offset witin the file
     */
    private final long  myFileOffset;
    /**
     *  Scratch buffer used to write the chained page id
     */
    private final byte[]myTmpBuf = new byte[16];
    /**
     *  Current file position
     */
    private int         myPos;    

    /**
     * C'tor setting up a new page mapped to a location within a file
     * @param aFile - File
     * @param aOffset - Mapping offset
     * @param aSize - Page size
     * @param uniqueID - Page unique identifier
     * @throws IOException
     */
    public fFilePage(RandomAccessFile aFile, long aOffset,int aSize, long uniqueID) throws IOException
    {
        // The file is not touched here; the header keeps whatever the file holds until allocate,
        // chain or clear writes it.
        super(uniqueID, aSize);
        myFile = aFile;
        myFileOffset = aOffset;
        // The cursor starts at 0, which lies inside the header, and the file pointer is not moved;
        // seek, flip, clear or a positional call sets both before use.
        myPos = 0;      
    }

    /**
     * Does nothing, so myFile stays open after the page is closed.
     */
    @Override
    public void close() throws Exception {}

    /**
     * Clears this page and wipes it from the file
     */
    public void clear()
    {
        // Both header longs are zeroed, the state marker and the chain id, so the page reads back
        // as free with no successor.
        try {
            myFile.seek(myFileOffset);
            myFile.write(sByteFree);
            myFile.write(sByteFree);            
            // The body is zeroed only when validation is on; otherwise the old body bytes stay in
            // the file and only the header marks the page free.
            if(Constants.sValidate)
            {
                myPos = sHeaderSize;
                // Writes whole longs while at least eight bytes remain, then single bytes for the
                // tail; a 100-byte page with a 16-byte header gets ten longs (80 bytes) and four
                // single bytes. The writes continue from the file pointer left after the two
                // header longs.
                while((myPos<mySize)&&((mySize-myPos)>=8))
                {
                    myFile.writeLong(0L);
                    myPos+=8;
                }
                if(myPos!=mySize)
                    while(myPos<mySize)
                    {
                        myFile.write(0);
                        myPos++;
                    }
            }
        } catch (Exception e) {
            // Failures are only logged, and the cursor is still reset below, so callers never see
            // an exception from clear.
            fConstants.logger.fatal(e);
        }
        // Leaves the cursor at the first body byte.
        myPos = sHeaderSize;
    }

    @Override
    public void sync()throws IOException
    {
        // Forces everything written through myFile's descriptor to the storage device, which
        // covers the whole file and not this page alone.
        myFile.getFD().sync();
    }
    /**
     * Looks up the page type
     * @return type - Buffer type
     */
    public type getType()
    {
        // Reads the state long at the page start and hands it to lookupType.
        try {
             myFile.seek(myFileOffset);
            return lookupType(myFile.readLong());
        } catch (IOException e) {
            fConstants.logger.fatal(e);
        }
        // Reached only after the read threw and was logged; a successful read always returns
        // above.
        throw new Error("MappedMemory Header is corrupt, expected 0x0");
    }

    @Override
    public fPage getChain()
    {
        // Rewinds the successor to its first body byte so that a caller following the chain reads
        // from the start; the cast throws ClassCastException if link holds another kind of fPage.
        if(link!=null) ((fFilePage)link).seek(0);
        return super.getChain();
    }
    
    @Override
    public boolean isMemoryMapped()
    {
        // Every access goes through file reads and writes; isLoaded and isSwappedIn report true,
        // and load, force, swapIn and swapOut do no work.
        return false;
    }
    

    public void allocate() throws IOException
    {
        // isActive always returns true in this class, so this check never throws here.
        if (!isActive())
            throw new IOException("Buffer closed");
        if (Constants.sValidate) {
            myFile.seek(myFileOffset);

            // A non-zero state means the page is allocated or chained; for each message the state
            // is read again after seeking back to the page start.
            if (myFile.readLong() != 0L) {
                myFile.seek(myFileOffset);
                Constants.debugMsg("Buffer being allocated but is already allocated "
                        + Long.toHexString(myFile.readLong()));
                throw new IOException("Buffer being allocated but is already allocated "
                        + Long.toHexString(myFile.readLong()));
            }
        }
        if (Constants.sDebug)
            Constants.debugMsg("Allocating page " + myFileOffset);
        myFile.seek(myFileOffset);
        // Only the state long is written; the chain id in bytes 8..15 keeps whatever value it had.
        myFile.write(sByteHead);
        myPos = sHeaderSize;
    }

    @Override
    public void deallocate() throws IOException
    {
        if (!isActive())
            throw new IOException("Buffer closed");
        if (Constants.sValidate) {
            myFile.seek(myFileOffset);
            // A zero state means the page is free, so freeing it again is refused when validation
            // is on.
            if (myFile.readLong() == 0L) {
                myFile.seek(myFileOffset);
                Constants.debugMsg("Buffer being deallocated but is not allocated "
                        + Long.toHexString(myFile.readLong()));
                throw new IOException("Buffer being freed but is not allocated");
            }
        }
        if (Constants.sDebug)
            Constants.debugMsg("Deallocating page " + myFileOffset);
        // clear zeroes both header longs, so afterwards the page also reports a chain id of zero
        // on disk.
        clear();
        // Dropping the successor and the remap listener means a reused page starts without
        // references left over from its previous use.
        link=null;
        myRemapListener=null;
    }

    @Override
    public void chain(fPage aPage) throws IOException
    {
        if (!isActive())
            throw new IOException("Buffer closed");
        long eAt;
        // Validation reads the target's state through the target's own file and refuses the chain
        // unless that state is zero (free).
        if (Constants.sValidate) {
            ((fFilePage)aPage).myFile.seek(((fFilePage)aPage).myFileOffset);
            if ((eAt=((fFilePage)aPage).myFile.readLong()) != 0L) {
                throw new IOException(
                        "Buffer being chained but is already allocated " + Long.toHexString(eAt));
            }                
        }
        // The target must be an fFilePage; any other fPage makes this cast throw
        // ClassCastException.
        fFilePage cF = (fFilePage)aPage;
        cF.myFile.seek(cF.myFileOffset);
        // The target is marked chained first, and then this page records the target's unique id in
        // its own bytes 8..15, where getChainUniqueId reads it back.
        cF.myFile.write(sByteChained);
        myFile.seek(myFileOffset + 8);
        // The id is turned into big-endian bytes in the scratch buffer so that
        // RandomAccessFile.readLong returns it unchanged; only the first 8 of the buffer's 16
        // bytes are used.
        writeLong(myTmpBuf,aPage.getUniqueId());
        myFile.write(myTmpBuf, 0, 8);
        // The target's file pointer was left in its header, so the target is rewound to its first
        // body byte.
        aPage.seek(0);
        // deallocate clears link again, and getChain rewinds the page held here.
        link=aPage;
        if (Constants.sDebug)
            Constants.debugMsg("Chaining " + getUniqueId() + " with " + aPage.getUniqueId());
    }
    
    public void copy(fPage aFPage) throws IOException
    {
        // Both pages must be fFilePage, because the copy needs the source's file and offset.
        fFilePage passed = (fFilePage)aFPage;
        if (!isActive())
            throw new IOException("Buffer closed");
        // A source larger than this page is refused; an equal or smaller one fits, and any bytes
        // of this page beyond the copied length keep their old values.
        if (passed.mySize > mySize)
            throw new IOException("Source page size is greater then the destination");
        // Only the body is copied and not the header, so this page keeps its own state and chain
        // id; a 64-byte source with a 16-byte header copies 48 bytes.
        byte buf[] = new byte[passed.mySize - sHeaderSize];
        passed.myFile.seek(passed.myFileOffset + sHeaderSize);
        passed.myFile.read(buf, 0, buf.length);
        myFile.seek(myFileOffset + sHeaderSize);
        myFile.write(buf);
        // The cursor is taken over from the source and the file pointer is moved to match it, so
        // sequential calls continue where they stopped on the source.
        myPos = ((fFilePage)aFPage).myPos;
        myFile.seek(myFileOffset + myPos);
        // This page now refers to the same remap listener object as the source.
        myRemapListener = aFPage.myRemapListener;       
    }

    public int available()
    {
        // myPos counts from the page start with the header included, so after seek(0) on a
        // 4096-byte page with a 16-byte header this returns 4080.
        return mySize - myPos;
    }

    public int getPosition()
    {
        // The position is measured from the page start with the header included, not from the
        // start of the body.
        return myPos;
    }

    public void seek(int aOffSet)
    {
        try {
            // The offset is relative to the body, unlike the aStart arguments of the positional
            // get and put calls, which count from the page start; seek(0) with a 16-byte header
            // gives myPos 16.
            myPos = aOffSet+sHeaderSize;
            myFile.seek(myPos + myFileOffset);
        } catch (IOException e) {
            // Any IOException surfaces as an unchecked Error that carries the exception's cause.
            throw new Error(e.getCause());
        }
    }
    
    public long getChainUniqueId()
    {
        try {
            // Reads bytes 8..15 of the header, which hold the successor id written by chain or
            // zero after clear; the file pointer stays just past them.
            myFile.seek(myFileOffset + 8);
            return myFile.readLong();
        } catch (IOException e) {
            throw new Error(e.getCause());
        }
    }

    public boolean isLoaded() throws IOException
    {
        // The data is always reachable through the file, so there is nothing to load, force or
        // swap.
        return true;
    }

    public void load() throws IOException
    {
    }

    public void force() throws IOException
    {
    }

    public void flip() throws IOException
    {
        // Rewinds to the first body byte so that data just written can be read back from the
        // start.
        seek(0);
    }

    public boolean isActive()
    {
        return true;
    }

    /**
     * Sequential puts write at the current file pointer and advance myPos by the number of bytes
     * written; no check stops a write past mySize, so such a write continues into the file bytes
     * after this page.
     */
    public void put(byte aBuf[]) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",bytebyte[]() Off:<" + myFileOffset + ">");
        myFile.write(aBuf);
        myPos += aBuf.length;
    }

    public void put(byte aBuf[], int aOffset, int aLength) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",bytebyte[]() File Off:<" + myFileOffset + "> (Off:"
                    + aOffset + ",len:" + aLength + ")");
        myFile.write(aBuf, aOffset, aLength);
        myPos += aLength;
    }

    public void put(int aStart, byte aBuf[], int aOffset, int aLength) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",bytebyte[]() Off:<" + myFileOffset + ">");
        // Positional puts seek only when aStart differs from myPos, and the shortcut is correct
        // only while the file pointer sits at myFileOffset plus myPos.
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.write(aBuf, aOffset, aLength);
        myPos += aLength;
    }

    /**
     * RandomAccessFile writes the long big-endian in 8 bytes; the Ordered and Volatile variants in
     * this class perform the same write as the plain ones.
     */
    public void putOrderedLong(long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        myFile.writeLong(aLong);
        myPos += 8;
    }

    public void putOrderedLong(int aStart, long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeLong(aLong);
        myPos += 8;
    }

    public void putLong(long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        myFile.writeLong(aLong);
        myPos += 8;
    }

    public void putLong(int aStart, long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeLong(aLong);
        myPos += 8;
    }

    /**
     * Doubles are written as their 8-byte big-endian bit pattern, and myPos advances by 8.
     */
    public void putDouble(double aDouble) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putDouble() Off:<" + myFileOffset + ">");
        myFile.writeDouble(aDouble);
        myPos += 8;
    }

    public void putDouble(int aStart, double aDouble) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putDouble() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeDouble(aDouble);
        myPos += 8;
    }

    /**
     * Floats and ints take 4 bytes, shorts take 2 and single bytes take 1, and myPos advances by
     * the same count.
     */
    public void putFloat(float aFloat) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putFloat() Off:<" + myFileOffset + ">");
        myFile.writeFloat(aFloat);
        myPos += 4;
    }

    public void putFloat(int aStart, float aFloat) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putFloat() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeFloat(aFloat);
        myPos += 4;
    }

    public void putInt(int aInt) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putInt() Off:<" + myFileOffset + ">");
        myFile.writeInt(aInt);
        myPos += 4;
    }

    public void putInt(int aStart, int aInt) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putInt() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeInt(aInt);
        myPos += 4;
    }

    public void putShort(short aShort) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putShort() Off:<" + myFileOffset + ">");
        myFile.writeShort(aShort);
        myPos += 2;
    }

    public void putShort(int aStart, short aShort) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putShort() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeShort(aShort);
        myPos += 2;
    }

    public void putByte(byte aByte) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        // write(int) stores only the low 8 bits, so the byte value is written unchanged.
        myFile.write(aByte);
        myPos += 1;
    }

    public void putByte(int aStart, byte aByte) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putByte() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.write(aByte);
        myPos += 1;
    }

    /**
     * Performs the same file write as putLong, with no extra ordering or flush.
     */
    public void putLongVolatile(long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        myFile.writeLong(aLong);
        myPos += 8;
    }

    public void putLongVolatile(int aStart, long aLong) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putLong() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeLong(aLong);
        myPos += 8;
    }

    public void putVolatileDouble(double aDouble) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putDouble() Off:<" + myFileOffset + ">");
        myFile.writeDouble(aDouble);
        myPos += 8;
    }

    public void putVolatileDouble(int aStart, double aDouble) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putDouble() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeDouble(aDouble);
        myPos += 8;
    }

    public void putVolatileFloat(float aFloat) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putFloat() Off:<" + myFileOffset + ">");
        myFile.writeFloat(aFloat);
        myPos += 4;
    }

    public void putVolatileFloat(int aStart, float aFloat) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putFloat() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeFloat(aFloat);
        myPos += 4;
    }

    public void putVolatileInt(int aInt) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putInt() Off:<" + myFileOffset + ">");
        myFile.writeInt(aInt);
        myPos += 4;
    }

    public void putVolatileInt(int aStart, int aInt) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putInt() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeInt(aInt);
        myPos += 4;
    }

    public void putVolatileShort(short aShort) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putShort() Off:<" + myFileOffset + ">");
        myFile.writeShort(aShort);
        myPos += 2;
    }

    public void putVolatileShort(int aStart, short aShort) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putShort() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.writeShort(aShort);
        myPos += 2;
    }

    public void putVolatileByte(byte aByte) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putByte() Off:<" + myFileOffset + ">");
        myFile.write(aByte);
        myPos += 1;
    }

    public void putVolatileByte(int aStart, byte aByte) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",putByte() Off:<" + myFileOffset + ">");
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myFile.write(aByte);
        myPos += 1;
    }

    /**
     * Reads straight into aBuf at aOffset; myPos advances by aLength whatever count read returns.
     */
    public void get(byte aBuf[], int aOffset, int aLength) throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getByte[]() Off:<" + myFileOffset + ">");
        myFile.read(aBuf, aOffset, aLength);
        myPos += aLength;
    }

    public void get(int aStart, byte aBuf[], int aOffset, int aLength) throws IOException
    {
        // As with the positional puts, aStart counts from the page start including the header, and
        // the seek is skipped when aStart already equals myPos.
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getByte[]() Off:<" + myFileOffset + ">");
        myFile.read(aBuf, aOffset, aLength);
        myPos += aLength;
    }

    public long getLongVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getLong() Off:<" + myFileOffset + ">");
        // myPos is advanced before the read, so if readLong throws, for example at end of file,
        // the cursor has still moved by 8.
        myPos += 8;
        return myFile.readLong();
    }

    public long getLongVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getLong() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readLong();
    }

    public double getDoubleVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getDouble() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readDouble();
    }

    public double getDoubleVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getDouble() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readDouble();
    }

    public int getIntVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getInt() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readInt();
    }

    public int getIntVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getInt() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readInt();
    }

    public float getFloatVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getFloat() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readFloat();
    }

    public float getFloatVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getFloat() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readFloat();
    }

    public short getShortVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getShort() Off:<" + myFileOffset + ">");
        myPos += 2;
        return myFile.readShort();
    }

    public short getShortVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getShort() Off:<" + myFileOffset + ">");
        myPos += 2;
        return myFile.readShort();
    }

    public byte getByteVolatile() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getByte() Off:<" + myFileOffset + ">");
        myPos += 1;
        // read() returns -1 at end of file, and the cast turns that into the byte value -1.
        return (byte) myFile.read();
    }

    public byte getByteVolatile(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getByte() Off:<" + myFileOffset + ">");
        myPos += 1;
        return (byte) myFile.read();
    }

    /**
     * The plain getters read through the file in the same way as the Volatile ones above.
     */
    public long getLong() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getDouble() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readLong();
    }

    public long getLong(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getLong() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readLong();
    }

    public double getDouble() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getDouble() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readDouble();
    }

    public double getDouble(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getDouble() Off:<" + myFileOffset + ">");
        myPos += 8;
        return myFile.readDouble();
    }

    public int getInt() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getInt() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readInt();
    }

    /**
     * For example, getInt(16) with a 16-byte header reads the first four body bytes and leaves
     * myPos at 20.
     */
    public int getInt(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getInt() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readInt();
    }

    public float getFloat() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getFloat() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readFloat();
    }

    public float getFloat(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getFloat() Off:<" + myFileOffset + ">");
        myPos += 4;
        return myFile.readFloat();
    }

    public short getShort() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getShort() Off:<" + myFileOffset + ">");
        myPos += 2;
        return myFile.readShort();
    }

    public short getShort(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        if (sDebug)
            Constants.debugMsg("put(" + myPos + ",getShort() Off:<" + myFileOffset + ">");
        myPos += 2;
        return myFile.readShort();
    }

    public byte getByte() throws IOException
    {
        if (sDebug)
            Constants.debugMsg("get(" + myPos + ",getByte() Off:<" + myFileOffset + ">");
        myPos += 1;
        return (byte) myFile.read();
    }

    public byte getByte(int aStart) throws IOException
    {
        if (aStart != myPos) {
            myFile.seek(myFileOffset + aStart);
            myPos = aStart;
        }
        myPos += 1;
        return (byte) myFile.read();
    }

    public boolean isSwappedIn()
    {
        // swapIn and swapOut return false without touching the file.
        return true;
    }

    public boolean swapIn() throws IOException
    {
        return false;
    }

    public boolean swapOut() throws IOException
    {
        return false;
    }

    public int size()
    {
        // Returns the total page size with the header included, the same bound that available
        // measures against.
        return mySize;
    }

    /**
     * Writes the value big-endian into the first 8 bytes of the buffer
     */
    private static void writeLong(byte[] b, long v) {
        // The most significant byte goes to b[0], so writing 1L gives seven zero bytes followed by
        // 0x01; only b[0..7] are touched, so a larger buffer such as myTmpBuf keeps its other
        // bytes.
        b[0] = (byte) (v >>> 56 & 0xFF);
        b[1] = (byte) (v >>> 48 & 0xFF);
        b[2] = (byte) (v >>> 40 & 0xFF);
        b[3] = (byte) (v >>> 32 & 0xFF);
        b[4] = (byte) (v >>> 24 & 0xFF);
        b[5] = (byte) (v >>> 16 & 0xFF);
        b[6] = (byte) (v >>> 8 & 0xFF);
        b[7] = (byte) (v >>> 0 & 0xFF);
    }
}
