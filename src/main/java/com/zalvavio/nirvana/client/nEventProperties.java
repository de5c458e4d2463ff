package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fStringEntry;

import java.util.Enumeration;
import java.util.Map;

/**
 * This class represents an <code>nEventProperties</code>.
 * 
 */
public class nEventProperties
{
	/**
     * The dictionary associated with this properties object
     */
	protected fEventDictionary myDictionary;
	/**
	 * Set only through registerListener; when null, every put and remove skips the callback.
	 */
	private nEventPropertyChangeListener myListener;

	/**
	 * Default Constructor
	 */
	public nEventProperties()
	{
		myDictionary = new fEventDictionary();
	}

	/**
	 * Constructor
	 * @param _myEventProps nEventProperties
	 * 
	 */
	public nEventProperties(nEventProperties _myEventProps)
	{
		myDictionary = new fEventDictionary();
		myDictionary.copy(_myEventProps.myDictionary);
	}

	/**
	 * Constructor
	 * @param _myEventProps nEventProperties
	 * 
	 */
	public nEventProperties(nEventProperties _myEventProps, boolean shallowWrapper)
	{
		// The flag reads inverted: true makes a new dictionary filled by a shallow copy, false
		// shares the caller's dictionary so later writes show up in both.
		if (shallowWrapper)
		{
			myDictionary = new fEventDictionary();
			myDictionary.copy(_myEventProps.myDictionary, true);
		}
		else
		{
			// No copy here, so this object and the source share one dictionary.
			myDictionary = _myEventProps.myDictionary;
		}
	}
	
	/**
	 * Checks to see if the dictionary contains the key
	 * @param key String
	 * @return true if present, false otherwise
	 */
	public boolean containsKey(String key)
	{
		return myDictionary.containsKey(key);
	}

	/**
	 * Removes the given key from the dictionary
	 * @param key String
	 */
	public void remove(String key)
	{
		myDictionary.remove(key);
		// The listener is told after the key is already gone from the dictionary.
		if (myListener!= null)
		{
			myListener.deleted(key);
		}
	}

	/**
	 * Merges the given dictionary into this one
	 * @param myEventProps nEventProperties
     * @param _overWrite boolean Whether or not to overwrite the existing keys
	 * 
	 */
	public void merge(nEventProperties myEventProps, boolean _overWrite)
	{
		// No listener callback is made for merged or copied keys.
		myDictionary.merge(myEventProps.myDictionary, _overWrite);
	}

	/**
	 * Merges the given dictionary into this one
	 * @param myEventProps nEventProperties
     * @param _overWrite boolean Whether or not to overwrite the existing keys
     * @param _deleteKey boolean Whether or not to delete the given key from the other Dict
	 * 
	 */
	public void merge(nEventProperties myEventProps, boolean _overWrite, boolean _deleteKey)
	{
		myDictionary.merge(myEventProps.myDictionary, _overWrite, _deleteKey);
	}

	/**
	 * Copies the given dictionary into this one
	 * @param myEventProps nEventProperties
	 * 
	 */
	public void copy(nEventProperties myEventProps)
	{
		myDictionary.copy(myEventProps.myDictionary);
	}

	/**
	 * Retrieves an enumeration of all of the keys in the dictionary as a fByteArray
	 * @return Enumeration
	 */
	public Enumeration getKeys()
	{
		return myDictionary.getKeys();
	}

	/**
	 * Retrieves an enumeration of all of the keys in the dictionary as Strings
	 * @return Enumeration
	 */
	public Enumeration getKeysAsStrings()
	{
		return myDictionary.getKeysAsStrings();
	}

	/**
	 * Retrieves an enumeration of all of the values in the dictionary as objects
	 * @return Enumeration
	 */
	public Enumeration getValues()
	{
		return myDictionary.getValues();
	}
	
	/**
	 * Retrieves a Iterator&lt;String&gt; of all the keys in the dictionary
	 */
	@SuppressWarnings("unchecked")
	public nEventPropertiesIterator<String> getKeyIterator()
	{
		return new nEventPropertiesIterator( myDictionary.getKeyIterator(), nEventPropertiesIterator.KEY);

	}
	/**
	 * Retrieves a Iterator&lt;Object&gt; of all the values in the dictionary  
	 */
	@SuppressWarnings("unchecked")
	public nEventPropertiesIterator<Object> getValueIterator()
	{
		return new nEventPropertiesIterator( myDictionary.getValueIterator(), nEventPropertiesIterator.VAL);
	}

	/**
	 * Retrieves a Iterator&lt;Map.Entry&lt;fStringEntry, Object&gt;&gt; of all unconverted entries in the dictionary  
	 * In order to retrieve the values and keys converted you can use the following static methods:
	 * <ul>
	 *   <li>getKey :The converted key</li>
	 *   <li>getValue: The converted value</li>
	 * </ul>
	 */
	@SuppressWarnings("unchecked")
	public nEventPropertiesIterator<Map.Entry<fStringEntry, Object>> getEntrySet()
	{
		return new nEventPropertiesIterator( myDictionary.getEntrySet(), nEventPropertiesIterator.SET);
	}
	
	/**
	 * If the specified key is a nirvana event dictionary this method will return a classpath valid
	 * representation of the dictionary. 
	 * 
	 * @param key
	 * @return The String representation of the dictionary or null if the object is not present.
	 */
	@SuppressWarnings("deprecation")
	public String getClass(String key)
	{
		return myDictionary.getClass(key);		
	}
	
	/**
	 * This method operates the same as the get(Object key) 
	 * for a String key.
	 * 
	 * @param key
	 * @return A java.lang.Object representation/wrapper of the specified type.
	 */	
	public Object get(String key)
	{
		// The cast to Object sends the call to get(Object), which handles fStringEntry, String and
		// byte[] keys.
		return get((Object)key);
	}
	
	/**
	 * Retrieves the object associated with the key given
	 * @param key Object
	 * @return Object
	 */
	public Object get(Object key)
	{
		Object ob = null;
		// Key types other than fStringEntry, String and byte[], including null, return null with
		// no lookup.
		if (key instanceof fStringEntry)
		{
			fStringEntry key1=(fStringEntry)key;
			ob = myDictionary.get(key1.getBytes());
		}
		else if (key instanceof String)
			ob = myDictionary.get((String)key);
		else if (key instanceof byte[])
			ob = myDictionary.get((byte[])key);
		else
			return null;
		
		// Dictionary-internal types are wrapped or converted before they reach the caller.
		return convertToClientClasses(ob);
		
	}

	/**
	 * Shared with the iterator and nEventPropertiesHelper so all read paths map types the same
	 * way; values of other types are returned unchanged.
	 */
	@SuppressWarnings("deprecation")
	static Object convertToClientClasses(Object ob)
	{
		if (ob instanceof fStringEntry)
		{
			ob = ((fStringEntry)ob).toString(); 
		}
		else if(ob instanceof fStringEntry[])
		{
			ob = fEventDictionary.convertToStringArray((fStringEntry[])ob);
		}
		else if (ob instanceof fEventDictionary)
		{
			// The nested dictionary is wrapped, not copied, so changes through the wrapper change
			// the parent's entry.
			nEventProperties eprop = new nEventProperties();
			eprop.myDictionary = (fEventDictionary)ob;
			ob = eprop;
		}	
		else if (ob instanceof fEventDictionary[])
		{
			// Each element is wrapped around the same nested dictionary; an empty array gives an
			// empty array.
			fEventDictionary[] dict = (fEventDictionary[])ob;
			nEventProperties[] props = new nEventProperties[dict.length];
			for (int cnt= 0; cnt < props.length; cnt++)
			{
				props[cnt]= new nEventProperties();
				props[cnt].myDictionary = dict[cnt];
			}
			ob = props;
		}
		return ob;
	}
	
	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param dictionary nEventProperties
	 */
	public void put(String key, nEventProperties dictionary)
	{
		if (myListener != null)
		{
			// The listener runs before the store and gets the previous raw value, or whatever the
			// dictionary returns for a missing key.
			myListener.added(key, dictionary, this.myDictionary.get(key));
		}
		// Stores the caller's dictionary itself, so later changes to the argument show up under
		// this key.
		myDictionary.put(key,dictionary.myDictionary);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param dictionaryArray nEventProperties[]
	 */
	public void put(String key, nEventProperties[] dictionaryArray)
	{
		if (myListener != null)
		{
			myListener.added(key,dictionaryArray,this.myDictionary.get(key));
		}
		// A null array throws NullPointerException here, after the listener has already been told.
		fEventDictionary[] list = new fEventDictionary[dictionaryArray.length];
		for (int cnt= 0; cnt < list.length; cnt++)
		{
			// Holds references to the callers' dictionaries, not copies.
			list[cnt] = dictionaryArray[cnt].myDictionary;
		}
		myDictionary.put(key,list);
	}

	/**
	 * Retrieves a dictonary in the form of an nEventProperties object
	 * @param key String
	 * @return nEventProperties  
	 */
	public nEventProperties getDictionary(String key)
	{
		// Never returns null: a missing key gives a new empty object that is not attached to this
		// dictionary.
		nEventProperties np = new nEventProperties();
		fEventDictionary myDict = myDictionary.getDictionary(key);
		if (myDict != null)
		{
			np.myDictionary = myDict;
		}
		return np;
	}

	/**
	 * Retrieves a array of dictonaries in the form of an array of nEventProperties objects
	 * @param key String
	 * @return nEventProperties[]
	 */
	public nEventProperties[] getDictionaryArray(String key)
	{
		fEventDictionary[] dict = myDictionary.getDictionaryArray(key);
		// Unlike getDictionary, a missing key returns null here.
		if (dict == null)
			return null;
		nEventProperties[] props = new nEventProperties[dict.length];
		for (int cnt= 0; cnt < props.length; cnt++)
		{
			props[cnt]= new nEventProperties();
			props[cnt].myDictionary = dict[cnt];
		}
		return props;
	}


	/**
	 * Returns the size of this EventProperties object
	 * 
	 * @return int - Size of this nEventProperties object in bytes
	 * 
	 */
	public int getSize()
	{
		return myDictionary.getSize();
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myString String
	 */
	public void put(String key, String myString)
	{
		if (myListener != null)
		{
			myListener.added(key,myString,this.myDictionary.get(key));
		}
		myDictionary.put(key,myString);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myStringArray String[]
	 */
	public void put(String key, String[] myStringArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myStringArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myStringArray);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myShort short
     */
	public void put(String key, short myShort)
	{
		if (myListener != null)
		{
			myListener.added(key,myShort,this.myDictionary.get(key));
		}
		myDictionary.put(key,myShort);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myShortArray short[]
     */
	public void put(String key, short[] myShortArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myShortArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myShortArray);
	}
	
	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myByte byte
     */
	public void put(String key, byte myByte)
	{
		if (myListener != null)
		{
			myListener.added(key,myByte,this.myDictionary.get(key));
		}
		myDictionary.put(key,myByte);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myByteArray byte[]
     */
	public void put(String key, byte[] myByteArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myByteArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myByteArray);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return byte
	 */
	public byte getByte(String key)
	{
		return myDictionary.getByte(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return byte[]
	 */
	public byte[] getByteArray(String key)
	{
		return myDictionary.getByteArray(key);
	}
	
	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return short
	 */
	public short getShort(String key)
	{
		return myDictionary.getShort(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return short[]
	 */
	public short[] getShortArray(String key)
	{
		return myDictionary.getShortArray(key);
	}


	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myChar char
     */
	public void put(String key, char myChar)
	{
		if (myListener != null)
		{
			myListener.added(key,myChar,this.myDictionary.get(key));
		}
		myDictionary.put(key,myChar);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myCharArray char[]
     */
	public void put(String key, char[] myCharArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myCharArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myCharArray);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return char
	 */
	public char getChar(String key)
	{
		return myDictionary.getChar(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return char[]
	 */
	public char[] getCharArray(String key)
	{
		return myDictionary.getCharArray(key);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param boolVal boolean
     */
	public void put(String key, boolean boolVal)
	{
		if (myListener != null)
		{
			myListener.added(key,boolVal,this.myDictionary.get(key));
		}
		myDictionary.put(key,boolVal);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param boolArray boolean[]
     */
	public void put(String key, boolean[] boolArray)
	{
		if (myListener != null)
		{
			myListener.added(key,boolArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,boolArray);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myInt int
     */
	public void put(String key, int myInt)
	{
		if (myListener != null)
		{
			myListener.added(key,myInt,this.myDictionary.get(key));
		}
		myDictionary.put(key,myInt);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myIntArray int[]
     */
	public void put(String key, int[] myIntArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myIntArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myIntArray);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return int
	 */
	public int getInt(String key)
	{
		return myDictionary.getInt(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return int[]
	 */
	public int[] getIntArray(String key)
	{
		return myDictionary.getIntArray(key);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myLong long
     */
	public void put(String key, long myLong)
	{
		if (myListener != null)
		{
			myListener.added(key,myLong,this.myDictionary.get(key));
		}
		myDictionary.put(key,myLong);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myLongArray long[]
     */
	public void put(String key, long[] myLongArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myLongArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myLongArray);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myFloat float
     */
	public void put(String key, float myFloat)
	{
		if (myListener != null)
		{
			myListener.added(key,myFloat,this.myDictionary.get(key));
		}
		myDictionary.put(key,myFloat);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myFloatArray float[]
     */
	public void put(String key, float[] myFloatArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myFloatArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myFloatArray);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return float
	 */
	public float getFloat(String key)
	{
		return myDictionary.getFloat(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return float[]
	 */
	public float[] getFloatArray(String key)
	{
		return myDictionary.getFloatArray(key);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param _myDouble double
     */
	public void put(String key, double _myDouble)
	{
		if (myListener != null)
		{
			myListener.added(key,_myDouble,this.myDictionary.get(key));
		}
		myDictionary.put(key,_myDouble);
	}

	/**
	 * Inserts a key with the corresponding value to the dictionary
	 * @param key String
	 * @param myDoubleArray double[]
     */
	public void put(String key, double[] myDoubleArray)
	{
		if (myListener != null)
		{
			myListener.added(key,myDoubleArray,this.myDictionary.get(key));
		}
		myDictionary.put(key,myDoubleArray);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return String
	 */
	@SuppressWarnings("deprecation")
	public String getString(String key)
	{
		return myDictionary.getString(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return String[]
	 */
	@SuppressWarnings("deprecation")
	public String[] getStringArray(String key)
	{
		// Only this getter checks for a null dictionary; the others would throw.
		if (myDictionary == null) {
			return null;
		}
		return myDictionary.getStringArray(key);
	}
	
	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return long
	 */
	public long getLong(String key)
	{
		return myDictionary.getLong(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return long[]
	 */
	public long[] getLongArray(String key)
	{
		return myDictionary.getLongArray(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return boolean
	 */
	public boolean getBoolean(String key)
	{
		return myDictionary.getBoolean(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return boolean[]
	 */
	public boolean[] getBooleanArray(String key)
	{
		return myDictionary.getBooleanArray(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return double
	 */
	public double getDouble(String key)
	{
		return myDictionary.getDouble(key);
	}

	/**
	 * Retrieves the value for the given key in the dictionary
	 * @param key String
	 * @return double[]
	 */
	public double[] getDoubleArray(String key)
	{
		return myDictionary.getDoubleArray(key);
	}
	
	/**
	 * Retrieves the validity of the dictionary (ie whether the dictionary was
	 * unpacked correctly or not)
	 * 
	 * @return True if correct, false if not
	 */
	public boolean isValid()
	{
		return myDictionary.isValid();
	}

	/**
	 * Sets the base dictionary to the one supplied
	 * @param defaultAttributes 
	 */
	protected void setBaseDictionary(nEventProperties defaultAttributes)
	{
		// Shares the given object's dictionary rather than copying it.
		myDictionary = defaultAttributes.myDictionary;
	}

	/**
	 * Wraps the given dictionary without copying it
	 * @param dict fEventDictionary
	 */
	public nEventProperties(fEventDictionary dict)
	{
		myDictionary = dict;
	}
	
	/**
     * Returns a string representation of this object; useful for watching the contents of an event's properties
     *
     */
	public String toString()
	{
		StringBuilder buf;
		
		buf = new StringBuilder();
		// Values come through get, so nested dictionaries come back as nEventProperties and are
		// printed recursively.
		nEventPropertiesIterator <String> it = this.getKeyIterator();
		while (it.hasNext())
		{
			String key = it.next();
			Object val = this.get(key);
			if (val instanceof nEventProperties)
			{
				// Nested dictionaries are printed in brackets without their key.
				buf.append("[").append(val.toString()).append("]");
			}
			else if (val instanceof nEventProperties[])
			{
				nEventProperties[] array = (nEventProperties[])val;
				for (int i=0; i<array.length; i++)
				{
					// Each array element is printed as its index, then the index again in brackets
					// with the element text.
					buf.append(i).append("[ ").append(i).append(" ").append(array[i].toString()).append("]");
				}
			}
			else
			{
				buf.append("").append(key).append(":").append(this.get(key)).append(" ");
			}
		}

		return buf.toString();
	}

	/**
	 * Returns the live dictionary, so writes through it skip the listener.
	 */
	protected fEventDictionary getBaseDictionary()
	{
		return myDictionary;
	}

	protected void registerListener(
			nEventPropertyChangeListener listener)
	{
		// Only one listener is kept; a new registration replaces the old one.
		this.myListener = listener;
	}
}
