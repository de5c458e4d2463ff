package com.zalvavio.nirvana.client;

import java.util.Iterator;

/**
 * <p>A nEventPropertiesIterator is suitable for iterating over the
 * nEventProperties and returns an iterator which iterates over
 * the basic types on in which the Iterator was returned for</p>
 * <p><i>NOTE:</i> Except for entry sets, the object returned by next() is converted into {@link nEventProperties} in the case of a 
 * nested Dictionary See the javadocs for {@link nEventProperties} for information on the Java Mapping for the Dictionary</p>
 */
public class nEventPropertiesIterator<T> implements Iterator<T>
{
	protected final static int KEY =0;
	final static int VAL =1;
	final static int SET =2;
	protected Iterator it;
	protected int type;
	protected nEventPropertiesIterator( Iterator it, int type)
	{
	 this.it=it;
	 this.type= type;
	}
	public T next()
	{
	   Object result = it.next();
	   // Entry sets are returned raw; callers convert them with nEventPropertiesHelper.
	   if( type != SET)
	   {
	       result = nEventProperties.convertToClientClasses(result);
	   }
	   // Unchecked cast: a wrong T only fails where the caller uses the result.
	   return (T)result;
	}
	public void remove()
	{
	    // Removes from the underlying dictionary without telling the listener.
	    it.remove();
	}
	public boolean hasNext()
	{
	    return it.hasNext();
	}
}
