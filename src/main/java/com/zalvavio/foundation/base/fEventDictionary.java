/*
 * Stores event properties in an insertion-ordered map keyed by fStringEntry, converting String and
 * String[] values on put so that they get a wire type code. Typed getters fetch a value through
 * get, which asks the missing-key handler on a miss, then convert or cast it; the numeric getters
 * fall back to zero. put, remove, copy and merge first pass checkReadOnly. writeExternal and
 * readExternal share the type codes and the per-type layouts, so the two must change together.
 * calculateSize measures the wire form by running writeExternal into a discarding stream.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The typed property map of an event. Keys are fStringEntry; a String value is held as an
 * fStringEntry and a String[] as an fStringEntry[]. Values may be nested dictionaries and arrays of
 * them. A key that is missing is looked up through the missing-key handler, when one is set.
 *
 * Wire form (writeExternal/readExternal): int count, then per entry the key bytes and a type byte
 * followed by the value; arrays are an int length (-1 for null) and their elements.
 */
public class fEventDictionary implements fExternalable
{
  /**
   * Type codes written before each value; typeOf keeps 0 for unsupported values, and renumbering a
   * code changes how readValue interprets data already written.
   */
  private static final byte sString = 1, sBoolean = 2, sByte = 3, sShort = 4, sChar = 5, sInt = 6, sLong = 7, sFloat = 8, sDouble = 9,
      sByteArray = 10, sDictionary = 11, sStringArray = 12, sBooleanArray = 13, sShortArray = 14, sCharArray = 15, sIntArray = 16,
      sLongArray = 17, sFloatArray = 18, sDoubleArray = 19, sDictionaryArray = 20;

  /**
   * LinkedHashMap keeps first-insertion order, so the enumerations, iterators and writeExternal
   * follow the order keys were first put, and re-putting a key keeps its place; lookups rely on
   * fStringEntry's equals and hashCode.
   */
  private final Map<fStringEntry, Object> myMap = new LinkedHashMap<fStringEntry, Object>();
  private fMissingKeyHandler myMissingKeyHandler;
  private boolean isReadOnly;

  public void setMissingKeyHandler(fMissingKeyHandler handler)
  {
    myMissingKeyHandler = handler;
  }

  /**
   * A read-only dictionary logs each change; it refuses the change only when fRuntime.sThrowErrorOnReadOnly is set.
   */
  public void setReadOnly(boolean readOnly)
  {
    isReadOnly = readOnly;
  }

  private void checkReadOnly()
  {
    if (isReadOnly)
    {
      fConstants.logger.log("Error: Read Only flag set");
      if (fRuntime.sThrowErrorOnReadOnly)
        throw new Error("Read Only flag set");
    }
  }

  public void put(String key, Object value)
  {
    put(new fStringEntry(key), value);
  }

  public void put(byte[] key, Object value)
  {
    put(new fStringEntry(key), value);
  }

  public void put(fStringEntry key, Object value)
  {
    checkReadOnly();
    // Strings are wrapped so typeOf recognises them as sString; a raw String in the map would make
    // writeExternal throw.
    if (value instanceof String)
    {
      value = new fStringEntry((String) value);
    }
    else if (value instanceof String[])
    {
      String[] strings = (String[]) value;
      fStringEntry[] entries = new fStringEntry[strings.length];
      for (int i = 0; i < strings.length; i++)
      {
        // Null elements stay null and are later written as -1 in place of a byte length.
        entries[i] = strings[i] == null ? null : new fStringEntry(strings[i]);
      }
      value = entries;
    }
    // A null value is stored as given, and get then treats that key as missing.
    myMap.put(key, value);
  }

  public Object get(String key)
  {
    Object value = myMap.get(new fStringEntry(key));
    // A key mapped to null takes the same path as an absent key, so the handler can supply a value
    // for either.
    if (value == null && myMissingKeyHandler != null)
    {
      value = myMissingKeyHandler.getObjectFromString(key);
    }
    return value;
  }

  public Object get(byte[] key)
  {
    Object value = myMap.get(new fStringEntry(key));
    if (value == null && myMissingKeyHandler != null)
    {
      value = myMissingKeyHandler.getObjectFromBytes(key);
    }
    return value;
  }

  public boolean containsKey(String key)
  {
    // Looks only at the map, so it can be false for a key that get answers through the missing-key
    // handler.
    return myMap.containsKey(new fStringEntry(key));
  }

  public Object remove(String key)
  {
    checkReadOnly();
    // Returns the stored form, so a value put as a String comes back as an fStringEntry.
    return myMap.remove(new fStringEntry(key));
  }

  public int getSize()
  {
    return myMap.size();
  }

  public Enumeration getKeys()
  {
    return Collections.enumeration(myMap.keySet());
  }

  public Enumeration getKeysAsStrings()
  {
    // Copies the keys into a Vector, so the returned enumeration is a snapshot that later puts do
    // not change.
    java.util.Vector<String> keys = new java.util.Vector<String>(myMap.size());
    for (fStringEntry key : myMap.keySet())
    {
      keys.add(key.getString());
    }
    return keys.elements();
  }

  public Enumeration getValues()
  {
    return Collections.enumeration(myMap.values());
  }

  /**
   * These iterators are live views of the map; removing through them changes the dictionary
   * directly.
   */
  public Iterator getKeyIterator()
  {
    return myMap.keySet().iterator();
  }

  public Iterator getValueIterator()
  {
    return myMap.values().iterator();
  }

  public Iterator getEntrySet()
  {
    return myMap.entrySet().iterator();
  }

  /**
   * The class name of the value held under key, or null when there is none.
   */
  public String getClass(String key)
  {
    // Goes through get, so a handler-supplied value counts, and a value put as a String reports
    // fStringEntry's class name.
    Object value = get(key);
    return value == null ? null : value.getClass().getName();
  }

  public String getString(String key)
  {
    Object value = get(key);
    // Uses toString of whatever is held, so an Integer 5 gives "5".
    return value == null ? null : value.toString();
  }

  public String getString(byte[] key)
  {
    Object value = get(key);
    return value == null ? null : value.toString();
  }

  public String[] getStringArray(String key)
  {
    Object value = get(key);
    // String arrays are stored as fStringEntry[] and converted back on each call; a missing key
    // returns null and any other value type fails the cast.
    if (value instanceof fStringEntry[])
    {
      return convertToStringArray((fStringEntry[]) value);
    }
    return (String[]) value;
  }

  public static String[] convertToStringArray(fStringEntry[] entries)
  {
    String[] strings = new String[entries.length];
    for (int i = 0; i < entries.length; i++)
    {
      strings[i] = entries[i] == null ? null : entries[i].getString();
    }
    return strings;
  }

  private Number getNumber(String key)
  {
    return toNumber(get(key));
  }

  private static Number toNumber(Object value)
  {
    if (value instanceof Number)
    {
      return (Number) value;
    }
    if (value instanceof Character)
    {
      return (int) (Character) value;
    }
    // Anything else, including a missing key or text such as "12", counts as 0; a Character gives
    // its code, so 'A' gives 65.
    return 0;
  }

  public boolean getBoolean(String key)
  {
    Object value = get(key);
    // A Boolean is returned as is; any other value is parsed from its text, so "TRUE" gives true,
    // "yes" gives false, and a missing key gives false.
    return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
  }

  public byte getByte(String key)
  {
    // Narrowing follows Number.byteValue, so an Integer 300 gives 44.
    return getNumber(key).byteValue();
  }

  public short getShort(String key)
  {
    return getNumber(key).shortValue();
  }

  public char getChar(String key)
  {
    Object value = get(key);
    // A stored Character is returned directly; a number is narrowed to its low 16 bits, so 65
    // gives 'A'.
    return value instanceof Character ? (Character) value : (char) getNumber(key).intValue();
  }

  public int getInt(String key)
  {
    return getNumber(key).intValue();
  }

  public long getLong(String key)
  {
    return getNumber(key).longValue();
  }

  public int getInt(byte[] key)
  {
    return toNumber(get(key)).intValue();
  }

  public long getLong(byte[] key)
  {
    return toNumber(get(key)).longValue();
  }

  public float getFloat(String key)
  {
    return getNumber(key).floatValue();
  }

  public double getDouble(String key)
  {
    return getNumber(key).doubleValue();
  }

  public boolean[] getBooleanArray(String key)
  {
    // The array getters cast without conversion: a missing key gives null and a value of another
    // type throws ClassCastException.
    return (boolean[]) get(key);
  }

  public byte[] getByteArray(String key)
  {
    return (byte[]) get(key);
  }

  public short[] getShortArray(String key)
  {
    return (short[]) get(key);
  }

  public char[] getCharArray(String key)
  {
    return (char[]) get(key);
  }

  public int[] getIntArray(String key)
  {
    return (int[]) get(key);
  }

  public long[] getLongArray(String key)
  {
    return (long[]) get(key);
  }

  public float[] getFloatArray(String key)
  {
    return (float[]) get(key);
  }

  public double[] getDoubleArray(String key)
  {
    return (double[]) get(key);
  }

  public fEventDictionary getDictionary(String key)
  {
    return (fEventDictionary) get(key);
  }

  public fEventDictionary[] getDictionaryArray(String key)
  {
    return (fEventDictionary[]) get(key);
  }

  /**
   * Replaces this dictionary's entries by those of the other, sharing their values.
   */
  public void copy(fEventDictionary other)
  {
    copy(other, false);
  }

  /**
   * Replaces this dictionary's entries by those of the other; deep copies nested dictionaries and arrays too.
   */
  public void copy(fEventDictionary other, boolean deep)
  {
    checkReadOnly();
    // Cleared before copying, so keys found only in this dictionary are lost.
    myMap.clear();
    for (Map.Entry<fStringEntry, Object> entry : other.myMap.entrySet())
    {
      // Without deep, both dictionaries share nested dictionaries and arrays, so a change made
      // through one shows in the other.
      myMap.put(entry.getKey(), deep ? copyValue(entry.getValue()) : entry.getValue());
    }
  }

  private static Object copyValue(Object value)
  {
    if (value instanceof fEventDictionary)
    {
      fEventDictionary copy = new fEventDictionary();
      copy.copy((fEventDictionary) value, true);
      return copy;
    }
    // Checked before the Object[] case, which would otherwise match and clone only the outer
    // array, leaving the nested dictionaries shared.
    if (value instanceof fEventDictionary[])
    {
      fEventDictionary[] source = (fEventDictionary[]) value;
      fEventDictionary[] copy = new fEventDictionary[source.length];
      for (int i = 0; i < source.length; i++)
      {
        // A null element passes through copyValue unchanged, since it matches none of the cases.
        copy[i] = (fEventDictionary) copyValue(source[i]);
      }
      return copy;
    }
    if (value instanceof Object[])
    {
      // Other object arrays, such as fStringEntry[], are cloned shallowly and share their
      // elements.
      return ((Object[]) value).clone();
    }
    // Primitive arrays are copied through reflection so that one branch serves every component
    // type.
    if (value != null && value.getClass().isArray())
    {
      int length = java.lang.reflect.Array.getLength(value);
      Object copy = java.lang.reflect.Array.newInstance(value.getClass().getComponentType(), length);
      System.arraycopy(value, 0, copy, 0, length);
      return copy;
    }
    return value;
  }

  public void merge(fEventDictionary other, boolean overwrite)
  {
    merge(other, overwrite, false);
  }

  /**
   * Adds the other dictionary's entries to this one, replacing existing keys only when overwrite is
   * set; with deleteKey, each merged key is removed from the other dictionary.
   */
  public void merge(fEventDictionary other, boolean overwrite, boolean deleteKey)
  {
    checkReadOnly();
    Iterator<Map.Entry<fStringEntry, Object>> it = other.myMap.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry<fStringEntry, Object> entry = it.next();
      // Example: with overwrite false, a key present in both keeps this dictionary's value and
      // stays in the other even when deleteKey is set.
      if (overwrite || !myMap.containsKey(entry.getKey()))
      {
        // Values are shared with the other dictionary, not copied.
        myMap.put(entry.getKey(), entry.getValue());
        if (deleteKey)
        {
          // Removal goes through the iterator so the loop over the other map stays valid.
          it.remove();
        }
      }
    }
  }

  /**
   * True when every value is of a type that writeExternal can write.
   */
  public boolean isValid()
  {
    for (Object value : myMap.values())
    {
      // typeOf returns 0 for null and for any unsupported class, the same test writeExternal uses
      // before it throws.
      if (typeOf(value) == 0)
      {
        return false;
      }
      // A directly nested dictionary is checked recursively.
      if (value instanceof fEventDictionary && !((fEventDictionary) value).isValid())
      {
        return false;
      }
    }
    return true;
  }

  /**
   * The number of bytes writeExternal writes.
   */
  public int calculateSize()
  {
    // Writes to a stream that discards its bytes, so getting the size costs a full serialisation
    // but keeps no buffer.
    fEventOutputStream out = new fEventOutputStream(OutputStream.nullOutputStream());
    try
    {
      writeExternal(out);
    }
    catch (IOException e)
    {
      // -1 means writeExternal refused the content, for example a value of an unsupported type.
      return -1;
    }
    return (int) out.getByteCount();
  }

  /**
   * A rough count of the heap the keys and values take.
   */
  public long estimateHeapUsage()
  {
    // Example: one entry with a 3-byte key and an int[4] value adds SIZE_ESTIMATE + 3 + 32 for the
    // key and 16 + 8 * 4 = 48 for the array, on top of the base 64.
    long size = 64;
    for (Map.Entry<fStringEntry, Object> entry : myMap.entrySet())
    {
      size += fStringEntry.SIZE_ESTIMATE + entry.getKey().getBytes().length + 32;
      Object value = entry.getValue();
      if (value instanceof fEventDictionary)
      {
        size += ((fEventDictionary) value).estimateHeapUsage();
      }
      else if (value instanceof fEventDictionary[])
      {
        for (fEventDictionary d : (fEventDictionary[]) value)
        {
          // A null slot counts as 8 bytes.
          size += d == null ? 8 : d.estimateHeapUsage();
        }
      }
      else if (value instanceof fStringEntry)
      {
        size += fStringEntry.SIZE_ESTIMATE + ((fStringEntry) value).getBytes().length;
      }
      else if (value instanceof fStringEntry[])
      {
        for (fStringEntry s : (fStringEntry[]) value)
        {
          size += fStringEntry.SIZE_ESTIMATE + (s == null ? 0 : s.getBytes().length);
        }
      }
      else if (value != null && value.getClass().isArray())
      {
        // Every primitive array is charged 8 bytes per element, whatever its component type.
        size += 16 + 8L * java.lang.reflect.Array.getLength(value);
      }
      else
      {
        // Boxed scalars and any other value count a flat 16.
        size += 16;
      }
    }
    return size;
  }

  /**
   * Maps a value to its wire type code, or to 0 for null and for any class not listed, such as a
   * raw String, a List or a plain Object[].
   */
  private static byte typeOf(Object value)
  {
    if (value instanceof fStringEntry) return sString;
    if (value instanceof Boolean) return sBoolean;
    if (value instanceof Byte) return sByte;
    if (value instanceof Short) return sShort;
    if (value instanceof Character) return sChar;
    if (value instanceof Integer) return sInt;
    if (value instanceof Long) return sLong;
    if (value instanceof Float) return sFloat;
    if (value instanceof Double) return sDouble;
    if (value instanceof byte[]) return sByteArray;
    if (value instanceof fEventDictionary) return sDictionary;
    if (value instanceof fStringEntry[]) return sStringArray;
    if (value instanceof boolean[]) return sBooleanArray;
    if (value instanceof short[]) return sShortArray;
    if (value instanceof char[]) return sCharArray;
    if (value instanceof int[]) return sIntArray;
    if (value instanceof long[]) return sLongArray;
    if (value instanceof float[]) return sFloatArray;
    if (value instanceof double[]) return sDoubleArray;
    if (value instanceof fEventDictionary[]) return sDictionaryArray;
    return 0;
  }

  public void writeExternal(fEventOutputStream out) throws IOException
  {
    // The count goes first so readExternal knows how many key, type and value triples follow; a
    // throw on a later entry leaves the earlier entries already written.
    out.writeInt(myMap.size());
    for (Map.Entry<fStringEntry, Object> entry : myMap.entrySet())
    {
      Object value = entry.getValue();
      byte type = typeOf(value);
      if (type == 0)
      {
        throw new IOException("Unsupported dictionary value type for key " + entry.getKey() + ": " + (value == null ? "null" : value.getClass().getName()));
      }
      // Each entry is its key bytes, then its type byte, then its value, the order readExternal
      // expects.
      out.writeByteArray(entry.getKey().getBytes());
      out.writeByte(type);
      writeValue(out, type, value);
    }
  }

  private static void writeValue(fEventOutputStream out, byte type, Object value) throws IOException
  {
    // Scalars, byte arrays and nested dictionaries return from this switch; every other type is an
    // array written by the length-prefixed loop below.
    switch (type)
    {
      case sString: out.writeByteArray(((fStringEntry) value).getBytes()); return;
      case sBoolean: out.writeBoolean((Boolean) value); return;
      case sByte: out.writeByte((Byte) value); return;
      case sShort: out.writeShort((Short) value); return;
      // A char is widened to an int and readValue narrows it back, so 'A' is written as 65.
      case sChar: out.writeInt((Character) value); return;
      case sInt: out.writeInt((Integer) value); return;
      case sLong: out.writeLong((Long) value); return;
      case sFloat: out.writeFloat((Float) value); return;
      case sDouble: out.writeDouble((Double) value); return;
      case sByteArray: out.writeByteArray((byte[]) value); return;
      case sDictionary: ((fEventDictionary) value).writeExternal(out); return;
      default:
    }
    // The length comes from reflection so one loop serves every array type.
    int length = java.lang.reflect.Array.getLength(value);
    out.writeInt(length);
    for (int i = 0; i < length; i++)
    {
      switch (type)
      {
        case sStringArray:
          fStringEntry s = ((fStringEntry[]) value)[i];
          // -1 stands in for a byte length to mark a null element; readValue reads each element
          // through readByteArrayNull.
          if (s == null)
            out.writeInt(-1);
          else
            out.writeByteArray(s.getBytes());
          break;
        case sBooleanArray: out.writeBoolean(((boolean[]) value)[i]); break;
        case sShortArray: out.writeShort(((short[]) value)[i]); break;
        case sCharArray: out.writeInt(((char[]) value)[i]); break;
        case sIntArray: out.writeInt(((int[]) value)[i]); break;
        case sLongArray: out.writeLong(((long[]) value)[i]); break;
        case sFloatArray: out.writeFloat(((float[]) value)[i]); break;
        case sDoubleArray: out.writeDouble(((double[]) value)[i]); break;
        case sDictionaryArray:
          fEventDictionary d = ((fEventDictionary[]) value)[i];
          // A flag before each element tells the reader whether a nested dictionary follows.
          out.writeBoolean(d != null);
          if (d != null)
            d.writeExternal(out);
          break;
        default:
      }
    }
  }

  public void readExternal(fEventInputStream in) throws IOException
  {
    // Existing entries are dropped first, so the dictionary ends up holding only what was read.
    myMap.clear();
    int count = in.readInt();
    for (int i = 0; i < count; i++)
    {
      fStringEntry key = new fStringEntry(in.readByteArray());
      // Java evaluates arguments left to right, so the type byte is read after the key and before
      // readValue reads the value.
      myMap.put(key, readValue(in, in.readByte()));
    }
  }

  private static Object readValue(fEventInputStream in, byte type) throws IOException
  {
    // Non-array types return directly; array types fall through to read their length.
    switch (type)
    {
      case sString: return new fStringEntry(in.readByteArray());
      case sBoolean: return in.readBoolean();
      case sByte: return in.readByte();
      case sShort: return in.readShort();
      case sChar: return (char) in.readInt();
      case sInt: return in.readInt();
      case sLong: return in.readLong();
      case sFloat: return in.readFloat();
      case sDouble: return in.readDouble();
      case sByteArray: return in.readByteArray();
      case sDictionary:
        fEventDictionary nested = new fEventDictionary();
        nested.readExternal(in);
        return nested;
      default:
    }
    // Each array is read with the same element layout and order that writeValue used.
    int length = in.readInt();
    switch (type)
    {
      case sStringArray:
        fStringEntry[] strings = new fStringEntry[length];
        for (int i = 0; i < length; i++)
        {
          byte[] bytes = in.readByteArrayNull();
          strings[i] = bytes == null ? null : new fStringEntry(bytes);
        }
        return strings;
      case sBooleanArray:
        boolean[] booleans = new boolean[length];
        for (int i = 0; i < length; i++) booleans[i] = in.readBoolean();
        return booleans;
      case sShortArray:
        short[] shorts = new short[length];
        for (int i = 0; i < length; i++) shorts[i] = in.readShort();
        return shorts;
      case sCharArray:
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) chars[i] = (char) in.readInt();
        return chars;
      case sIntArray:
        int[] ints = new int[length];
        for (int i = 0; i < length; i++) ints[i] = in.readInt();
        return ints;
      case sLongArray:
        long[] longs = new long[length];
        for (int i = 0; i < length; i++) longs[i] = in.readLong();
        return longs;
      case sFloatArray:
        float[] floats = new float[length];
        for (int i = 0; i < length; i++) floats[i] = in.readFloat();
        return floats;
      case sDoubleArray:
        double[] doubles = new double[length];
        for (int i = 0; i < length; i++) doubles[i] = in.readDouble();
        return doubles;
      case sDictionaryArray:
        fEventDictionary[] dictionaries = new fEventDictionary[length];
        for (int i = 0; i < length; i++)
        {
          // A false flag leaves the slot null, matching a null element on the writing side.
          if (in.readBoolean())
          {
            dictionaries[i] = new fEventDictionary();
            dictionaries[i].readExternal(in);
          }
        }
        return dictionaries;
      default:
        // Any code outside 1 to 20, including 0, ends the read with an IOException, and the
        // entries read before it stay in the map.
        throw new IOException("Unknown dictionary value type " + type);
    }
  }

  public String toString()
  {
    // Shows the map, so keys and values appear through their own toString.
    return myMap.toString();
  }
}
