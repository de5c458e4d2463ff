package com.zalvavio.foundation.filters;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;
import com.zalvavio.foundation.io.fBaseEvent;

/**
 * This class is subclassed to provide an implementation for the rules applied 
 * to the <code>fDictionary</code> interested is a match for
 *
 */
abstract class fEventRule implements fRule
{
	/**
	 * {@inheritDoc}
	 */
	public final boolean isMatch(Object dictionary)
	{
		// A bare dictionary carries no channel name or payload, so both are passed as null.
		if (dictionary instanceof fEventDictionary)
		{
			return isMatch(null, (fEventDictionary)dictionary, null);
		}
		else
		{
			if (dictionary instanceof fBaseEvent)
			{
				fBaseEvent event = (fBaseEvent)dictionary;
				fEventDictionary dict = null;
				// The dictionary an fFilterable supplies takes precedence over the event's own
				// dictionary.
				if (dictionary instanceof fFilterable)
				{		
					dict = ((fFilterable)dictionary).getFilterableDictionary();
				}
				else
				{
					dict = event.getDictionary();
				}
				// If no body dictionary is available, the header dictionary is matched instead.
				if (dict == null)
				{
					dict = event.getHeaderDictionary();
				}
				return isMatch(event.getIndentifier(), dict, event.getData());
			}
		}
		// Objects that are neither a dictionary nor an event match every rule.
		return true;
	}
	/**
	 * Returns if the dictionary is interested is a match for
	 * this rule
	 * @param key The channel name
	 * @param dict The <code>Dictionary</code> to compare
	 * @param data The message data
	 * @return Whether the <code>Dictionary</code> is a match for
	 * this rule
	 */
	public abstract boolean isMatch(String key, fEventDictionary dict, byte data[]);
    
	/**
	 * {@inheritDoc}
	 */
	public final String toString()
	{
		return toString(0);
	}
    /**
     * {@inheritDoc}
     */
	public String toString(int indent)
	{
		return "Base Event";
	}
	/**
	 * Returns the value from the [key,value] pair within the <code>fDictionary</code>
	 * @param dict The <code>fDictionary</code> to obtain the [key,value] pair from
	 * @param key The key used to get the value
	 * @return The value
	 */
	static public String getString(fEventDictionary dict, String key)
	{
		Object obj = getObject(dict, key);
		if(obj != null)
		{
			return (obj.toString());
		}
		else
		{
			return null;
		}
	}
	/**
	 * Returns the value from the [key,value] pair within the <code>fDictionary</code>
	 * @param dict The <code>fDictionary</code> to obtain the [key,value] pair from
	 * @param key The key used to get the value
	 * @return The value
	 */
	static public Object getBoolean(fEventDictionary dict, String key)
	{
		Object obj = getObject(dict, key);
		if(obj != null)
		{
			if (obj instanceof Boolean) return obj;
			if (obj instanceof Object[]) return obj;
		}					
		return null;
	}
	/**
	 * The dictionary holds text as fStringEntry; rules compare it as String, so it is returned as
	 * String (and String[]).
	 */
	private static Object get(fEventDictionary dict, String key)
	{
		Object res = dict.get(key);
		if (res instanceof fStringEntry) return res.toString();
		if (res instanceof fStringEntry[]) return fEventDictionary.convertToStringArray((fStringEntry[]) res);
		return res;
	}
	/**
	 * Returns the value from the [key,value] pair within the <code>fDictionary</code>
	 * @param dict The <code>fDictionary</code> to obtain the [key,value] pair from
	 * @param key The key used to get the value
	 * @return The value
	 */
	static public Object getObject(fEventDictionary dict, String key)
	{
        // An exact key is tried first, so a key that itself contains '.' or '[' still resolves
        // directly.
        Object res = get(dict, key);
        if (res == null)
        {
			int depthSplit = key.indexOf(".");
			int openArray = key.indexOf("[");
			int closeArray = key.indexOf("]");
			boolean doArray = (openArray != -1 && closeArray != -1 && openArray < closeArray);		    	
			// The array syntax applies only when the first '[' comes before any '.'; for example
			// "a[2].b" indexes "a", while "a.b[2]" descends into "a" first.
			if (doArray && (depthSplit == -1 || depthSplit > openArray))
			{
				res = get(dict, key.substring(0, openArray));
				if (res != null)
				{
					String arrayID = key.substring(openArray + 1, closeArray);
					String remainder = "";
					// The search starts at the ']', so for "a[2].b" it finds the '.' after it and
					// the remainder is "b". Without a following '.', close is -1 and the remainder
					// stays empty.
					int close = key.indexOf(".", closeArray);
					if (close != -1 && key.length() > close + 1)
					{
						remainder = key.substring(close + 1);
					}
					// Empty brackets such as "a[]" leave id at -1, which selects every element. A
					// non-numeric index throws NumberFormatException.
					int id = -1;
					if (arrayID.length() > 0)
					{
						id = Integer.parseInt(arrayID);    			
					}
					if (res instanceof fEventDictionary[])
					{
						fEventDictionary[] dic = (fEventDictionary[])res;
						if (id >= 0)
						{
							// An index past the end leaves res as the whole array rather than
							// failing.
							if (id < dic.length)
							{
								res = remainder.length() > 0 ? getObject(dic[id], remainder) : dic[id];
							}
						}
						else
						{
							// With no index, the remainder is resolved in each nested dictionary,
							// giving one value per element.
							Object[] vals = new Object[dic.length];
							for (int i = 0; i < vals.length; i++)
							{
								vals[i] = getObject(dic[i], remainder);
							}
							res = vals;
						}
					}
						// Primitive and String arrays are indexed here; an out-of-range index
						// leaves the array in place.
						else if (id != -1)
						{
					    	if (res instanceof long[])
					    	{
					    	    long[] array = ((long[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					    	else if (res instanceof int[])
					    	{
					    	    int[] array = ((int[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					    	else if (res instanceof short[])
					    	{
					    		 short[] array = ((short[])res);
					    	    if (id < array.length)
					    		{
					    			// A short is widened to int, so callers see Integer and not
					    			// Short.
					    			res = (int)array[id];
					    		}
					    	}
					    	else if (res instanceof double[])
					    	{
					    	    double[] array = ((double[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					    	else if (res instanceof float[])
					    	{
					    		float[] array = ((float[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					    	else if (res instanceof String[])
					    	{
					    		String[] array = ((String[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					    	else if (res instanceof boolean[])
					    	{
					    		boolean[] array = ((boolean[])res);
					    	    if (id < array.length)
					    		{
					    			res = array[id];
					    		}
					    	}
					   }
				}
			}
			else if (depthSplit != -1)
			{
				int index = depthSplit;
		        String parent = key.substring(0,index);
		        // The remainder after the first '.' is trimmed and resolved recursively, so
		        // "a.b.c" walks one level at a time.
		        key = key.substring(index + 1).trim();
		        
		        // A key ending in '.' yields no value.
		        if (key.length() > 0)
		        {
		        	res = get(dict, parent);
		        	if (res != null && res instanceof fEventDictionary)
		        	{
		        		res = getObject(((fEventDictionary)res),key);
		        	}
		        }
			}					
	    }
		
		// Primitive arrays are boxed into Object[] so callers can treat every array result alike.
		// Short elements become Integer.
		if (res instanceof long[])
		{
		    long[] array = ((long[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = array[i];
			}
		    res = vals;    			    	
		}
		else if (res instanceof int[])
		{
		    int[] array = ((int[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = array[i];
			}
		    res = vals;    			    	
		}
		else if (res instanceof short[])
		{
			short[] array = ((short[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = (int)array[i];
			}
		    res = vals;    			    	
		}
		else if (res instanceof double[])
		{
		    double[] array = ((double[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = array[i];
			}
		    res = vals;    			    	
		}
		else if (res instanceof float[])
		{
			float[] array = ((float[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = array[i];
			}
		    res = vals;    			    	
		}
		else if (res instanceof boolean[])
		{
			boolean[] array = ((boolean[])res);
		    Object[] vals = new Object[array.length];
		    for (int i = 0; i < vals.length; i++)
			{
				vals[i] = array[i];
			}
		    res = vals;    			    	
		}
		
        return res;
	}
}
