/*
 * An indexed durable that reports itself as serial; its constructor passes every argument
 * unchanged to nIndexedDurable.
 */
package com.zalvavio.nirvana.client;

/**
 * Class for a serial durable subscription
 *
 */
public class nSerialDurable extends nIndexedDurable 
{	
	nSerialDurable(nChannel myChannel, String name, long start, long end, boolean isTransactional, long ttl, String selector)
	{
		super(myChannel, name, start, end, isTransactional, ttl, selector);
	}
	
	@Override
	public boolean isSerial()
	{
		return true;
	}
}
