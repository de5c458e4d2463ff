/*
 * Extends java.util.Vector unchanged, with three constructors that each pass their argument to the
 * superclass.
 */
package com.zalvavio.foundation.collections;

public class Vector<E> extends java.util.Vector<E>
{

	public Vector()
	{
		super();
	}

	public Vector(int initialCapacity)
	{
		super(initialCapacity);
	}

	public Vector(java.util.Vector<E> values)
	{
		super(values);
	}

}
