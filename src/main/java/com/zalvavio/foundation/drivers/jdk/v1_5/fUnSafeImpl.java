/*
 * Forwards each fUnSafe operation unchanged to a sun.misc.Unsafe handle that every instance reads
 * by reflection when it is built. An instance initializer reads the handle only when the JDK
 * reports version 1.6 or later, or reports its version as "ibm"; otherwise, or if reflection
 * fails, the handle stays null. A shared instance is created when the class loads and is handed
 * out by getInstance. The methods cover raw off-heap memory and plain access at an object plus an
 * offset, along with volatile, ordered and compare-and-swap forms that add memory-ordering
 * guarantees.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fJDKHelperBase;
import com.zalvavio.foundation.drivers.jdk.fUnSafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Implementation of the fUnSafe interface based on
 * the sun.misc.Unsafe class - not available < Java 1.6
 *  
 * @see sun.misc.Unsafe
 */
public class fUnSafeImpl implements fUnSafe {
	/**
	 * Created during class initialization, which also runs the instance initializer below; each
	 * further new fUnSafeImpl() repeats the reflective lookup.
	 */
	private static fUnSafe instance = new fUnSafeImpl();

	protected static fUnSafe getInstance()
	{
		return instance;
	}
	
    @Override
    public int pageSize() {
        return unsafe.pageSize();
    }

    @Override
    public int arrayBaseOffset(Class arrayClass) {
        return unsafe.arrayBaseOffset(arrayClass);
    }

    @Override
    public int arrayIndexScale(Class arrayClass) {
        return unsafe.arrayIndexScale(arrayClass);
    }

	/**
	 * Ordered store: earlier writes cannot be reordered after it, but other threads may see it
	 * later than they would a volatile store.
	 */
	@Override
	public void putOrderedObject(final Object object, final long offset,
            final Object value) {
		unsafe.putOrderedObject( object, offset, value );		
	}

	@Override
	public Object getObjectVolatile(final Object object,
            final long offset) {
		return unsafe.getObjectVolatile ( object, offset );
	}

	/**
	 * Atomically writes newValue only if the field at offset holds expectedValue, and returns
	 * whether it did. E.g. expected 5, new 6 and a current value of 5 store 6 and return true; a
	 * current value of 7 is left as is and false is returned.
	 */
	@Override
	public boolean compareAndSwapLong(final Object obj,
            final long offset, final long expectedValue, final long newValue) {
		return unsafe.compareAndSwapLong( obj, offset, expectedValue, newValue );
	}

	@Override
    public long allocateMemory(final long bytes) {
        // Returns the address of uninitialised off-heap memory that the garbage collector does not
        // track; it must be released with freeMemory.
        return unsafe.allocateMemory( bytes );
    }

    @Override
    public void freeMemory(final long address) {
        unsafe.freeMemory( address );
    }

    @Override
    public void setMemory(final long address, final long bytes, final byte value) {
        // Fills bytes consecutive bytes from address with value, e.g. setMemory(a, 8, (byte) 0)
        // zeroes eight bytes.
        unsafe.setMemory( address, bytes, value );

    }

    @Override
    public void copyMemory(final Object srcBase, final long srcOffset, final Object destBase,
            final long destOffset, final long size) {
        // Each base plus offset names a location; a null base makes the offset an absolute
        // address.
        unsafe.copyMemory( srcBase, srcOffset, destBase, destOffset, size );
    }

    @Override
    public void copyMemory(final long srcAddress, final long destAddress, final long size) {
        unsafe.copyMemory( srcAddress, destAddress, size );
    }

    @Override
    public byte getByte(final long address) {
        // The address-only accessors read and write raw memory, usually memory from
        // allocateMemory, with no bounds checks.
        return unsafe.getByte( address );
    }

    @Override
    public void putByte(final long address, final byte value) {
        unsafe.putByte( address, value );
    }

    @Override
    public byte getByteVolatile(final Object target, final long offset) {
        // The volatile accessors read or write target plus offset as if the field were declared
        // volatile, so writes are seen across threads.
        return unsafe.getByteVolatile( target,  offset );
    }

    @Override
    public void putByteVolatile(final Object target, final long offset, final byte value) {
        unsafe.putByteVolatile( target,  offset, value );
    }

    @Override
    public short getShortVolatile(final Object target, final long offset) {
        return unsafe.getShortVolatile( target, offset );
    }

    @Override
    public void putShortVolatile(final Object target, final long offset, final short value) {
        unsafe.putShortVolatile( target, offset, value );
    }

    @Override
    public short getShort(final long address) {
        return unsafe.getShort( address );
    }

    @Override
    public void putShort(final long address, final short value) {
        unsafe.putShort( address, value );
    }

    @Override
    public int getInt(final long address) {
        return unsafe.getInt( address );
    }
    
    @Override
    public void putInt(final long address, final int value) {
        unsafe.putInt( address, value );
    }

    @Override
    public int getIntVolatile(final Object target, final long offset) {
        return unsafe.getIntVolatile( target,  offset );
    }

    @Override
    public void putIntVolatile(final Object target, final long offset, final int value) {
        unsafe.putIntVolatile( target,  offset, value );
    }

    @Override
    public float getFloat(final long address) {
        return unsafe.getFloat( address );
    }

    @Override
    public void putFloat(final long address, final float value) {
        unsafe.putFloat( address,  value );
    }

    @Override
    public float getFloatVolatile(final Object target, final long offset) {
        return unsafe.getFloatVolatile( target, offset );
    }

    @Override
    public void putFloatVolatile(final Object target, final long offset, final float value) {
        unsafe.putFloatVolatile( target, offset, value );
    }

    @Override
    public long getLong(final long address) {
        return unsafe.getLong( address );
    }

    @Override
    public void putLong(final long address, final long value) {
        unsafe.putLong( address, value );
    }

    @Override
    public long getLong(final Object target, final long offset) {
        // Plain access at target plus offset, with none of the cross-thread visibility that
        // getLongVolatile gives.
        return unsafe.getLong( target,  offset );
    }

    @Override
    public void putLong(final Object target, final long offset, final long value) {
        unsafe.putLong( target,  offset, value );
    }

    @Override
    public long getLongVolatile(final Object target, final long offset) {
        return unsafe.getLongVolatile( target, offset );
    }

    @Override
    public void putOrderedLong(final Object target, final long offset, final long value) {
        unsafe.putOrderedLong( target, offset, value );

    }

    @Override
    public void putLongVolatile(final Object target, final long offset, final long value) {
        unsafe.putLongVolatile( target, offset, value );
    }

    @Override
    public double getDouble(final long address) {
        return unsafe.getDouble( address );
    }

    @Override
    public void putDouble(final long address, final double value) {
        unsafe.putDouble( address, value );
    }

    @Override
    public double getDoubleVolatile(final Object target, final long offset) {
        return unsafe.getDoubleVolatile( target,  offset );
    }

    @Override
    public void putDoubleVolatile(final Object target, final long offset, final double value) {
        unsafe.putDoubleVolatile( target,  offset, value );
    }

	/**
	 * Callers must only use this class where the handle is set; when it is null, every delegating
	 * method above throws NullPointerException.
	 */
	private final Unsafe unsafe;
	{
		Unsafe myUnsafe = null;
		// Example: a JDK that reports 1.5 and a version other than "ibm" skips the lookup, leaving
		// the handle null.
		if (fJDKHelperBase.getVersionAsFloat() >= 1.6 || "ibm".equals(fJDKHelperBase.getVersion())) {
			//If the field cannot be read the exception is ignored
			//and unsafe is left as null.
			try {
				// theUnsafe is the private static field that holds Unsafe's single instance;
				// setAccessible lifts the private check, and get(null) reads it because the field
				// is static.
				final Field f = Unsafe.class.getDeclaredField("theUnsafe");
				f.setAccessible( true );
				myUnsafe = (Unsafe) f.get( null );
			} catch (final Exception e) {
			}
		}
		unsafe = myUnsafe;
	}
}
