/*
 * Declares low-level memory access; fJDKHelperBase loads an implementation reflectively as
 * fUnSafeImpl from a JDK-version package, and getUnsafe returns null if none was loaded. Methods
 * take either a raw long address, the form used by allocateMemory, freeMemory and the address-only
 * accessors, or an object plus a long offset.
 */
package com.zalvavio.foundation.drivers.jdk;

public interface fUnSafe
{

	public abstract int pageSize();
 
    /**
     * Paired with arrayIndexScale, this supplies the offsets that the object-plus-offset methods
     * take for array elements.
     */
    public abstract int arrayBaseOffset(Class<? > arrayClass);
    
    public abstract int arrayIndexScale(Class<? > arrayClass);
    
	public abstract void putOrderedObject(Object obj, long offset, Object value);
	
	public abstract boolean compareAndSwapLong(Object obj, long offset, long oldValue, long newValue);

	public abstract long allocateMemory(long bytes);

	public abstract void freeMemory(long address);

	public abstract void setMemory(long address, long bytes, byte value);

	/**
	 * This overload addresses source and destination as object plus offset; the next one takes two
	 * raw addresses.
	 */
	public abstract void copyMemory(Object srcBase, long srcOffset, Object destBase, long destOffset, long size);

	public abstract void copyMemory(long srcAddress, long destAddress, long size);

	public abstract byte getByte(long address);

	public abstract void putByte(long address, byte value);

	public abstract short getShort(long address);

	public abstract void putShort(long address, short value);

	public abstract int getInt(long address);

	public abstract void putInt(long address, int value);

	public abstract float getFloat(long address);

	public abstract void putFloat(long address, float value);

	public abstract long getLong(long address);

	public abstract void putLong(long address, long value);

	/**
	 * Object-plus-offset forms, unlike the address-only getLong and putLong above.
	 */
	public abstract long getLong(Object obj, long offset);

	public abstract void putLong(Object obj, long offset, long value);



	public abstract double getDouble(long address);

	public abstract void putDouble(long address, double value);
	
    /**
     * The volatile and ordered variants from here on all use object plus offset, never a raw
     * address.
     */
    public abstract byte getByteVolatile(Object obj, long offset);

    public abstract void putByteVolatile(Object obj, long offset, byte value);    

    public abstract short getShortVolatile(Object obj, long offset);

    public abstract void putShortVolatile(Object obj, long offset, short value);    
    
    public abstract int getIntVolatile(Object obj, long offset);

    public abstract void putIntVolatile(Object obj, long offset, int value);
    
    public abstract float getFloatVolatile(Object obj, long offset);

    public abstract void putFloatVolatile(Object obj, long offset, float value);
    
 
    public abstract long getLongVolatile(Object obj, long offset);
    
    public abstract void putOrderedLong(Object obj, long offset, long value);

    public abstract void putLongVolatile( Object obj, long offset, long value);

    
    public abstract double getDoubleVolatile(Object obj, long offset);

    public abstract void putDoubleVolatile(Object obj, long offset, double value);
    
    public abstract Object getObjectVolatile(Object obj, long offset);
}
