/*
 * Gives paged, cursor-based read and write access to a slice of a direct ByteBuffer by going
 * straight to its native address through the unsafe helper, not through the buffer's own API. The
 * constructor resolves the slice's base address once, and every later access is that base plus a
 * byte offset from the page start. The first 16 bytes form a header: the first long is a state
 * marker written by allocate and chain and zeroed by clear, and the second long holds the unique
 * id of a chained page. A cursor starts just past the header and is advanced by the relative put
 * and get overloads, while the overloads taking an int position use raw offsets from the page
 * start, header included. A page is expected to be allocated before use, may be chained to a fresh
 * page, is cleared by deallocate, and is handed back to its allocator by close.
 */
package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class fMemoryPage extends fPage {

	/**
	 * Raw memory accessor shared by all pages; every read and write below goes through it with a
	 * null base object, so addresses are absolute.
	 */
	private static final fUnSafe unsafe;
	/**
	 * Reflective handle on the direct buffer's native address getter; it stays null when the
	 * lookup fails, which makes every constructor call fail.
	 */
	protected static final Method addressMethod;
	/**
	 * Base offset of element 0 inside a byte[], needed to address array contents when copying
	 * between the heap and raw memory.
	 */
	private static final long BYTE_ARRAY_OFFSET;
	/**
	 * Only reported by toString; no access path in this class uses it.
	 */
	protected final long myFileOffset;
	protected final fMemoryAllocator myAllocator;
	/**
	 * Cleared once by close; most accessors check it and throw "Buffer closed" afterwards.
	 */
	protected transient boolean isActive;
	/**
	 * Absolute address of byte 0 of this page, that is, the buffer's base address plus
	 * myMapOffset.
	 */
	protected long myAddress;
	/**
	 * Cursor as a raw offset from the page start, so it never drops below the header size after
	 * construction, allocate, clear or flip.
	 */
	private int myPos;
	protected ByteBuffer myMap;
	/**
	 * Byte offset of this page's slice inside myMap, letting several pages share one large buffer.
	 */
	protected int myMapOffset;
	protected boolean isMapped;
	protected long B0, B1, B2, B3, B4, B5, B6;

	static {
		unsafe = fJDKHelperBase.getUnsafe();
		// Resolved once per class load so that byte[] copies need no per-call lookup.
		BYTE_ARRAY_OFFSET = unsafe.arrayBaseOffset(byte[].class);

		// Direct buffers expose their native address through a private method
		ByteBuffer bb = ByteBuffer.allocateDirect(1);
		// Stays null if the buffer class has no such method; the failure is only logged here and
		// surfaces later in the constructor.
		Method addressGetter = null;
		try {
			addressGetter = bb.getClass().getDeclaredMethod("address");
			addressGetter.setAccessible(true);
		} catch (NoSuchMethodException e) {
			Constants.debugMsg(e);
		}
		addressMethod = addressGetter;
	}

	/**
	 * Reports the operating system page size as seen by the unsafe helper, which may differ from
	 * any page's mySize.
	 */
	public static int SystemPageSize() {
		return unsafe.pageSize();
	}

	/**
	 * Wraps an entire buffer as one page: slice offset 0, size equal to capacity, file offset 0.
	 */
	public fMemoryPage(ByteBuffer map, long uid,
			fMemoryAllocator allocator) {
		this(map, uid, allocator, 0, map.capacity(), 0);
	}

	/**
	 * The slice [mapPos, mapPos + size) of the buffer is assumed to lie inside its capacity;
	 * nothing here checks that.
	 */
	public fMemoryPage(ByteBuffer map, long uid,
			fMemoryAllocator allocator, int mapPos, int size, long fileOffset) {

		super(uid, size);
		myMap = map;
		isMapped = true;
		myAllocator = allocator;
		myMapOffset = mapPos;
		myFileOffset = fileOffset;
		try {
			// If the address getter was not found, invoke is called on null and the resulting
			// exception is rethrown as "Method not supported". Example: base 0x1000 with mapPos
			// 4096 gives myAddress 0x2000.
			myAddress = (Long) addressMethod.invoke(map) + myMapOffset;
		} catch (Exception e) {
			throw new RuntimeException("Method not supported");
		}
		isActive = true;

		myPos = sHeaderSize; // Always skip the 16 byte header

		// Validation mode reads the whole body into a throwaway array and decodes the header type,
		// so an unreadable slice or unknown marker shows up at construction.
		if(Constants.sValidate) {
			byte data[] = new byte[size - sHeaderSize];
			unsafe.copyMemory(null, myAddress + sHeaderSize, data,
					BYTE_ARRAY_OFFSET, data.length);
			getType();
		}
	}

	/**
	 * Idempotent: a second call returns early, so the allocator receives this page at most once.
	 */
	public void close() throws Exception {

		if (!isActive) {
			return;
		}
		// Cleared before calling the allocator, so any close reached again from inside release
		// returns at the guard.
		isActive = false;
		myAllocator.release(this);
		isMapped = false;
	}

	/**
	 * Unlike deallocate, performs no state checks and keeps link and the remap listener, so it can
	 * wipe the header of a closed or chained page.
	 */
	public void clear() {

		unsafe.putOrderedLong(null, myAddress, 0); // First 8
		// bytes (type)
		unsafe.putOrderedLong(null, myAddress + 8, 0); // Second 8
		if(Constants.sValidate) {
			// Only in validation mode is the body zeroed too; otherwise old data stays behind the
			// zeroed header.
			unsafe.setMemory(myAddress, mySize, (byte)0);
		}
		// Puts the cursor back at the first body byte, the same place allocate and flip use.
		myPos = sHeaderSize;
	}

	/**
	 * Memory pages have no backing store, so there is nothing to flush.
	 */
	public void sync() throws IOException {

	}

	public boolean isMemoryMapped() {
		return true;
	}

	public boolean isSwappedIn() {
		return isMapped;
	}

	/**
	 * Swapping is not supported: both swap calls report failure, and isSwappedIn reflects only the
	 * mapped flag that close clears.
	 */
	public boolean swapOut() throws IOException {
		return false;
	}

	public boolean swapIn() throws IOException {
		return false;
	}

	public int size() {
		return mySize;
	}

	public String getName() {
		return "fMemoryPage";
	}

	/**
	 * Example output for a mapped page: "fMemoryPage > UniqueId:7 Size:4096 Last Access:0
	 * FileOffset:0 Mapped:True Address:[7f00a000]".
	 */
	public String toString() {

		StringBuilder sb = new StringBuilder(getName());
		sb.append(" >");
		sb.append(" UniqueId:").append(myUniqueId);
		sb.append(" Size:").append(mySize);
		sb.append(" Last Access:").append(myLastAccessTime);
		sb.append(" FileOffset:").append(myFileOffset);

		if (isMapped)
			sb.append(" Mapped:True Address:[")
					.append(Long.toHexString(myAddress)).append("]");
		else
			sb.append(" Mapped:False ");

		// Appends the chained page's own string, so a chain of pages prints recursively to its
		// end.
		if (link != null) {
			sb.append("Chained to : ").append(link.toString());
		}

		return sb.toString();
	}

	/**
	 * Decodes the first header long; the validation paths call it after each write to re-read the
	 * marker through lookupType.
	 */
	public type getType() {
		return lookupType(unsafe.getLong(myAddress));
	}

	/**
	 * Requires an active page, and in validation mode a zero marker, which is the state clear and
	 * deallocate leave behind.
	 */
	public void allocate() throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate && unsafe.getLong(null, myAddress) != 0) {
			Constants.debugMsg("Buffer being allocated but is already allocated "
					+ Long.toHexString(unsafe.getLong(null, myAddress)));
			throw new IOException(
					"Buffer being allocated but is already allocated "
							+ Long.toHexString(unsafe.getLong(null, myAddress)));
		}

		// First 8 bytes mark the page as allocated
		unsafe.putLong(null, myAddress, 0x7fffffffffffffffL);
		// Resets the chain id, so getChainUniqueId returns 0 until chain is called.
		unsafe.putLong(null, myAddress + 8, 0); // Second 8 bytes hold the chained page id
		// Rewinds the cursor even if the page had data, so allocated pages always start writing
		// just after the header.
		myPos = sHeaderSize;
	}

	/**
	 * In validation mode a zero marker means the page is already free, so a double deallocate
	 * throws rather than passing silently.
	 */
	public void deallocate() throws IOException {
		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate
				&& unsafe.getLong(null, myAddress) == 0) {
			Constants.debugMsg("Buffer being deallocated but is not allocated "
					+ Long.toHexString(unsafe.getLong(null, myAddress)));
			throw new IOException(
					"Buffer being freed but is not allocated");
		}

		// Zeroes the header through clear, the state allocate later checks for.
		clear();

		// Drops the in-memory link and listener as well, so flip and toString no longer follow the
		// former chain.
		link = null;
		myRemapListener = null;
	}

	// Chains the supplied page with this one
	public void chain(fPage next) throws IOException {

		// The argument is cast to fMemoryPage throughout; any other fPage subclass fails with a
		// ClassCastException.
		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		// In validation mode the next page must still be free, that is, it must not have been
		// allocated or chained already.
		if (Constants.sValidate
				&& unsafe.getLong(null, ((fMemoryPage) next).myAddress) != 0) {
			throw new IOException(
					"Buffer being chained but is already allocated "
							+ Long.toHexString(unsafe.getLong(null,
									((fMemoryPage) next).myAddress)));
		}

		// Marks the next page as a chained continuation instead of calling allocate on it, so
		// allocate on that page would then fail validation.
		unsafe.putLong(null, ((fMemoryPage) next).myAddress,
				0x7777777777777777L);
		// Records the next page's id in this page's header, where getChainUniqueId reads it back;
		// this page's own marker is untouched.
		unsafe.putLong(null, myAddress + 8,
				((fMemoryPage) next).myUniqueId);

		// Replaces any earlier link without clearing the previous page's marker.
		link = next;

		if (Constants.sDebug) {
			Constants.debugMsg("Chaining " + myUniqueId + " with "
					+ ((fMemoryPage) next).myUniqueId);
		}
	}

	/**
	 * Copies the body only; this page's header, and therefore its marker and chain id, keep their
	 * values.
	 */
	public void copy(fPage from) throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		// Lets a smaller source fill a larger page but not the reverse. Example: a 1024-byte
		// source into a 4096-byte page copies 1008 body bytes, and in validation mode bytes 1024
		// to 4095 are zero.
		if (((fMemoryPage) from).mySize > this.mySize)
			throw new IOException(
					"Source page size is greater then the destination");

		// Zeroing before the copy makes the tail beyond the source's size deterministic in
		// validation mode.
		if(Constants.sValidate) {
			unsafe.setMemory(myAddress + sHeaderSize, mySize - sHeaderSize, (byte) 0);
		}

		// The copy length comes from the source page's mySize, which the size check above keeps
		// within the destination page.
		unsafe.copyMemory(((fMemoryPage)from).myAddress + sHeaderSize,
				this.myAddress + sHeaderSize, ((fMemoryPage) from).mySize - sHeaderSize);

		// The cursor is taken verbatim, so relative writes continue where the source stopped even
		// if that is past its used data.
		myPos = ((fMemoryPage) from).myPos;
		myRemapListener = ((fMemoryPage) from).myRemapListener;
	}

	/**
	 * Counts from the raw cursor, so a freshly allocated 4096-byte page reports 4080.
	 */
	public int available() {
		return mySize - myPos;
	}

	/**
	 * Returns the raw offset including the header, so it is not the inverse of seek: seek(10) then
	 * getPosition gives 26.
	 */
	public int getPosition() {

		return myPos;
	}

	/**
	 * Offset is relative to the body, while the int-position overloads expect raw page offsets; no
	 * bounds check is made.
	 */
	public void seek(int offset) {

		myPos = offset + sHeaderSize;
	}

	// Returns the unique id of the chained page
	public long getChainUniqueId() {

		// Reads the second header long directly, with no active check; 0 after allocate, clear or
		// deallocate.
		return unsafe.getLong(null, myAddress + 8);
	}

	/**
	 * Memory pages are resident while active, so the only outcomes are true or an exception.
	 */
	public boolean isLoaded() throws IOException {
		if (!isActive) {
			throw new IOException("Buffer closed");
		}
		return true;
	}

	// Memory pages are always loaded, only the state is checked
	public void load() throws IOException {

		if (!isActive) {
			throw new IOException("Buffer closed");
		}

	}

	// Memory pages have no storage device, only the state is checked
	public void force() throws IOException {

		if (!isActive) {
			throw new IOException("Buffer closed");
		}

	}

	/**
	 * Rewinds this page and, recursively, every page reachable through link, preparing a whole
	 * chain for reading from the start.
	 */
	public void flip() throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}
		myPos = sHeaderSize; // Remember to skip the first 16 bytes
		if (link != null)// If we have a chained page its easy, just order a
							// flip into it
		{
			// Recurses through the link, so a chain of n pages makes n nested calls.
			link.flip();
		}
	}

	public boolean isActive() {

		return isActive;
	}

	/*
	 * Write methods
	 */

	public void put(byte[] src) throws IOException {

		put(src, 0, src.length);
	}

	/**
	 * Overrun is checked against the cursor before any copy, so a failed call leaves the page and
	 * cursor unchanged; src bounds are not checked here.
	 */
	public void put(byte[] src, int offset, int len) throws IOException {

		// check buffer limits
		if (len + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}

		// Delegates with the raw cursor as destination, then advances it only after the copy
		// succeeds.
		put(myPos, src, offset, len);
		myPos += len;
	}

	/**
	 * dstOffset is a raw page offset, so values below the header size overwrite the marker or
	 * chain id.
	 */
	public void put(int dstOffset, byte[] src, int offset, int len) throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate && dstOffset + len > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + dstOffset + ",byte[" + src.length + "]," + offset + "," + len + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		// Copies heap to raw memory: the array's element offset plus offset is the source, and
		// myAddress plus dstOffset is the destination.
		unsafe.copyMemory(src, BYTE_ARRAY_OFFSET + offset, null, myAddress + dstOffset, len);
	}

	/**
	 * Relative writes always check for overrun; example: mySize 4096 and cursor 4090 gives 4098 >
	 * 4096 and throws "Buffer Overrun".
	 */
	public void putOrderedLong(long l) throws IOException {

		if (8 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putOrderedLong(myPos, l);
		myPos += 8;
	}

	/**
	 * Uses an ordered store, which keeps earlier stores from moving past it but does not wait for
	 * the value to become visible at once.
	 */
	public void putOrderedLong(int pos, long l) throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate && (pos + 8 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",long:" + l + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		// Ordered variant of putLong(int, long); bounds are checked only when validation is on.
		unsafe.putOrderedLong(null, myAddress + pos, l);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putLong(long l) throws IOException {

		if (8 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putLong(myPos, l);
		myPos += 8;
	}

	/**
	 * Plain store with no memory ordering; other threads need a separate happens-before edge to
	 * see it.
	 */
	public void putLong(int pos, long l) throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate && (pos + 8 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",long:" + l + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		// Uses the address-only form, which writes absolute memory and does not depend on a base
		// object.
		unsafe.putLong(myAddress + pos, l);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putDouble(double d) throws IOException {

		if (8 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putDouble(myPos, d);
		myPos += 8;
	}

	public void putDouble(int pos, double d) throws IOException {

		if (!isActive()) {
			throw new IOException("Buffer closed");
		}

		if (Constants.sValidate && (pos + 8 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",double:" + d + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}
		unsafe.putDouble(myAddress + pos, d);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putFloat(float f) throws IOException {

		if (4 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putFloat(myPos, f);
		myPos += 4;
	}

	/**
	 * Same layout as putInt, writing 4 bytes at the raw offset pos.
	 */
	public void putFloat(int pos, float f) throws IOException {

		if (Constants.sValidate && (pos + 4 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",float:" + f + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		unsafe.putFloat(myAddress + pos, f);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putInt(int i) throws IOException {

		if (4 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putInt(myPos, i);
		myPos += 4;
	}

	public void putInt(int pos, int i) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }

		if (Constants.sValidate && (pos + 4 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",int:" + i + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		unsafe.putInt(myAddress + pos, i);
		if(Constants.sValidate) {
			getType();
        }
	}

	public void putShort(short s) throws IOException {

		if (2 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putShort(myPos, s);
		myPos += 2;
	}

	public void putShort(int pos, short s) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 2 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",short:" + s + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}

		unsafe.putShort(myAddress + pos, s);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putByte(byte b) throws IOException {

		if (1 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putByte(myPos, b);
		myPos++;
	}

	public void putByte(int pos, byte b) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }

		if (Constants.sValidate && (pos + 1 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",byte:" + b + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		unsafe.putByte(myAddress + pos, b);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putLongVolatile(long l) throws IOException {

		if (8 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putLongVolatile(myPos, l);
		myPos += 8;
	}

	/**
	 * Volatile store, so the value is visible to a later volatile read of the same address in
	 * another thread.
	 */
	public void putLongVolatile(int pos, long l) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }

		if (Constants.sValidate && (pos + 8 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",long_v:" + l + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}

		unsafe.putLongVolatile(null, myAddress + pos, l);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putVolatileDouble(double d) throws IOException {

		if (8 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putVolatileDouble(myPos, d);
		myPos += 8;
	}

	public void putVolatileDouble(int pos, double d) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 8 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",double_v:" + d + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}
		unsafe.putDoubleVolatile(null, myAddress + pos, d);

		if(Constants.sValidate) {
			getType();
		}
	}

	public void putVolatileFloat(float f) throws IOException {

		if (4 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putVolatileFloat(myPos, f);
		myPos += 4;
	}

	public void putVolatileFloat(int pos, float f) throws IOException {
		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 4 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",float_v:" + f + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}
		unsafe.putFloatVolatile(null, myAddress + pos, f);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putVolatileInt(int i) throws IOException {

		if (4 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putVolatileInt(myPos, i);
		myPos += 4;
	}

	public void putVolatileInt(int pos, int i) throws IOException {
		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 4 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",int_v:" + i + ") " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		unsafe.putIntVolatile(null, myAddress + pos, i);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putVolatileShort(short s) throws IOException {

		if (2 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putVolatileShort(myPos, s);
		myPos += 2;
	}

	public void putVolatileShort(int pos, short s) throws IOException {
		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 2 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",short_v:" + s + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}

		unsafe.putShortVolatile(null, myAddress + pos, s);
		if(Constants.sValidate) {
			getType();
		}
	}

	public void putVolatileByte(byte b) throws IOException {

		if (1 + myPos > mySize) {
			throw new IOException("Buffer Overrun");
		}
		putVolatileByte(myPos, b);
		myPos++;
	}

	public void putVolatileByte(int pos, byte b) throws IOException {
		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && (pos + 1 > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("put(" + pos + ",byte_v:" + b + ") " + "<ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}
		unsafe.putByteVolatile(null, myAddress + pos, b);
		if(Constants.sValidate) {
			getType();
		}
	}

	/**
	 * Unlike put, this relative read performs no overrun check against the cursor, and the cursor
	 * moves only if the read returns normally.
	 */
	public void get(byte[] dst, int offset, int length) throws IOException {
		get(myPos, dst, offset, length);
		myPos += length;
	}

	/**
	 * srcOffset is a raw page offset; the bounds check runs only in validation mode, and the
	 * destination array range is not checked here.
	 */
	public void get(int srcOffset, byte[] dst, int offset, int length)
			throws IOException {

		if (Constants.sValidate && (srcOffset + length > mySize)) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + srcOffset + ",byte:[" + dst.length + "]) <ID:"
					+ myUniqueId + "> Addr:<" + myAddress + ">");
		}
		// Raw memory to heap copy, the reverse of the put path, with the array addressed through
		// its element base offset.
		unsafe.copyMemory(null, myAddress + srcOffset, dst,
				BYTE_ARRAY_OFFSET + offset, length);
		if(Constants.sValidate) {
			getType();
		}
	}

	/**
	 * Reads at the cursor first and advances by 8 only after a successful read, so a closed page
	 * leaves the cursor unchanged.
	 */
	public long getLongVolatile() throws IOException {

		final long pos = getLongVolatile(myPos);
		myPos += 8;
		return pos;
	}

	/**
	 * Volatile load, pairing with putLongVolatile to see the latest value written by another
	 * thread.
	 */
	public long getLongVolatile(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 8 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",long) " + "<ID:" + myUniqueId + "> Addr:<"
					+ myAddress + ">");
		}

		// Absolute address read with a null base, the same addressing used by every accessor.
		return unsafe.getLongVolatile(null, myAddress + pos);
	}

	public double getDoubleVolatile() throws IOException {

		final double pos = getDoubleVolatile(myPos);
		myPos += 8;
		return pos;
	}

	public double getDoubleVolatile(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 8 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",double) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		return unsafe.getDoubleVolatile(null, myAddress + pos);
	}

	public int getIntVolatile() throws IOException {

		final int pos = getIntVolatile(myPos);
		myPos += 4;
		return pos;
	}

	public int getIntVolatile(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 4 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",int_v) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		return unsafe.getIntVolatile(null, myAddress + pos);
	}

	public float getFloatVolatile() throws IOException {

		final float pos = getFloatVolatile(myPos);
		myPos += 4;
		return pos;
	}

	public float getFloatVolatile(int pos) throws IOException {

		if (Constants.sValidate && pos + 4 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",float) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		return unsafe.getFloatVolatile(null, myAddress + pos);
	}

	public short getShortVolatile() throws IOException {

		final short pos = getShortVolatile(myPos);
		myPos += 2;
		return pos;
	}

	public short getShortVolatile(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 2 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",short) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		return unsafe.getShortVolatile(null, myAddress + pos);
	}

	public byte getByteVolatile() throws IOException {

		final byte pos = getByteVolatile(myPos);
		myPos++;
		return pos;
	}

	public byte getByteVolatile(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 1 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",byte) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}
		return unsafe.getByteVolatile(null, myAddress + pos);
	}

	/**
	 * Relative reads advance by the width of the type read: 8 here, 4 for int and float, 2 for
	 * short and 1 for byte.
	 */
	public long getLong() throws IOException {

		final long pos = getLong(myPos);
		myPos += 8;
		return pos;
	}

	/**
	 * Plain load; pos must be a raw offset, so reading 0 returns the header marker rather than
	 * body data.
	 */
	public long getLong(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 8 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",long) " + "<ID:" + myUniqueId + "> Addr:<"
					+ myAddress + ">");
		}
		return unsafe.getLong(myAddress + pos);
	}

	public double getDouble() throws IOException {

		final double pos = getDouble(myPos);
		myPos += 8;
		return pos;
	}

	public double getDouble(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 8 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",double) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		return unsafe.getDouble(myAddress + pos);
	}

	public int getInt() throws IOException {

		final int pos = getInt(myPos);
		myPos += 4;
		return pos;
	}

	public int getInt(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 4 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",int) " + "<ID:" + myUniqueId + "> Addr:<"
					+ myAddress + ">");
		}

		return unsafe.getInt(myAddress + pos);
	}

	public float getFloat() throws IOException {

		final float pos = getFloat(myPos);
		myPos += 4;
		return pos;
	}

	public float getFloat(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 4 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",float) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		return unsafe.getFloat(myAddress + pos);
	}

	public short getShort() throws IOException {

		final short pos = getShort(myPos);
		myPos += 2;
		return pos;
	}

	public short getShort(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 2 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",short) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		return unsafe.getShort(myAddress + pos);
	}

	public byte getByte() throws IOException {

		final byte pos = getByte(myPos);
		myPos++;
		return pos;
	}

	/**
	 * Last of the positional readers, each with the same order: active check, optional bounds
	 * check, optional debug message, then the raw read.
	 */
	public byte getByte(int pos) throws IOException {

		if (!isActive()) {
            throw new IOException("Buffer closed");
        }
		if (Constants.sValidate && pos + 1 > mySize) {
			throw new IOException("Put exceeded buffer size");
		}

		if (sDebug) {
			Constants.debugMsg("get(" + pos + ",byte) " + "<ID:" + myUniqueId
					+ "> Addr:<" + myAddress + ">");
		}

		// Reads one byte at myAddress plus pos, with no ordering beyond that of a plain load.
		return unsafe.getByte(myAddress + pos);
	}
}
