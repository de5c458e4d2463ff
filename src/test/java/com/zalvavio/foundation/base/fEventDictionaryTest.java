/*
 * Tests that an fEventDictionary keeps every supported value type through writeExternal and
 * readExternal, including nested dictionaries and null array entries. It also covers how absent
 * keys are answered and how another dictionary is merged in.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.*;

public class fEventDictionaryTest
{
  /**
   * Writes the dictionary and checks that calculateSize predicts exactly the number of bytes
   * written, then reads those bytes into a fresh dictionary. flush comes before the size check so
   * the byte count is complete.
   */
  private static fEventDictionary roundTrip(fEventDictionary dict) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    fEventOutputStream out = new fEventOutputStream(bytes);
    dict.writeExternal(out);
    out.flush();
    assertEquals(bytes.size(), dict.calculateSize());
    fEventDictionary read = new fEventDictionary();
    read.readExternal(new fEventInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    return read;
  }

  @Test
  public void everyValueTypeSurvivesWriteAndRead() throws Exception
  {
    fEventDictionary nested = new fEventDictionary();
    nested.put("inner", "deep");
    fEventDictionary dict = new fEventDictionary();
    dict.put("s", "text");
    dict.put("z", true);
    dict.put("b", (byte) 7);
    dict.put("sh", (short) -3);
    dict.put("c", 'x');
    dict.put("i", 42);
    dict.put("l", Long.MAX_VALUE);
    dict.put("f", 1.5f);
    dict.put("d", -2.25);
    dict.put("bytes", new byte[]{1, 2, 3});
    // The null element here, and the one in the dictionary array, check that an array keeps a null
    // slot at its index instead of dropping it or shifting the later entries.
    dict.put("strings", new String[]{"a", null, "c"});
    dict.put("booleans", new boolean[]{true, false});
    dict.put("shorts", new short[]{1, 2});
    dict.put("chars", new char[]{'p', 'q'});
    dict.put("ints", new int[]{5, 6});
    dict.put("longs", new long[]{7L, -8L});
    dict.put("floats", new float[]{0.5f});
    dict.put("doubles", new double[]{0.25});
    dict.put("nested", nested);
    dict.put("dicts", new fEventDictionary[]{nested, null});

    fEventDictionary read = roundTrip(dict);
    // Equal sizes show that no entry was dropped or added in the round trip.
    assertEquals(dict.getSize(), read.getSize());
    assertEquals("text", read.getString("s"));
    assertTrue(read.getBoolean("z"));
    assertEquals(7, read.getByte("b"));
    assertEquals(-3, read.getShort("sh"));
    assertEquals('x', read.getChar("c"));
    assertEquals(42, read.getInt("i"));
    assertEquals(Long.MAX_VALUE, read.getLong("l"));
    assertEquals(1.5f, read.getFloat("f"), 0);
    assertEquals(-2.25, read.getDouble("d"), 0);
    assertArrayEquals(new byte[]{1, 2, 3}, read.getByteArray("bytes"));
    assertArrayEquals(new String[]{"a", null, "c"}, read.getStringArray("strings"));
    assertArrayEquals(new boolean[]{true, false}, read.getBooleanArray("booleans"));
    assertArrayEquals(new short[]{1, 2}, read.getShortArray("shorts"));
    assertArrayEquals(new char[]{'p', 'q'}, read.getCharArray("chars"));
    assertArrayEquals(new int[]{5, 6}, read.getIntArray("ints"));
    assertArrayEquals(new long[]{7L, -8L}, read.getLongArray("longs"));
    assertArrayEquals(new float[]{0.5f}, read.getFloatArray("floats"), 0);
    assertArrayEquals(new double[]{0.25}, read.getDoubleArray("doubles"), 0);
    assertEquals("deep", read.getDictionary("nested").getString("inner"));
    assertEquals("deep", read.getDictionaryArray("dicts")[0].getString("inner"));
    assertNull(read.getDictionaryArray("dicts")[1]);
  }

  @Test
  public void missingKeysFallBackToTheHandlerAndMergeKeepsOrReplaces()
  {
    fEventDictionary dict = new fEventDictionary();
    dict.put("a", 1);
    // With no handler set, an absent key reads as its type's zero value: 0 for int, false for
    // boolean.
    assertEquals(0, dict.getInt("absent"));
    assertFalse(dict.getBoolean("absent"));
    // Once a handler is set, an absent string key is resolved through getObjectFromString, so
    // "pubName" comes back as "header:pubName".
    dict.setMissingKeyHandler(new fMissingKeyHandler()
    {
      public Object getObjectFromString(String key) { return "header:" + key; }
      public Object getObjectFromBytes(byte[] bytes) { return null; }
      public com.zalvavio.foundation.collections.Vector getObjectKeys() { return null; }
    });
    assertEquals("header:pubName", dict.getString("pubName"));

    fEventDictionary other = new fEventDictionary();
    other.put("a", 2);
    other.put("b", 3);
    // With these flags the existing "a" keeps 1 while the new "b" is copied in. The asserts show
    // that "b" is removed from other, while the "a" that was not merged stays there.
    dict.merge(other, false, true);
    assertEquals(1, dict.getInt("a"));
    assertEquals(3, dict.getInt("b"));
    assertTrue(other.containsKey("a"));
    assertFalse(other.containsKey("b"));
    // The two-argument merge replaces existing values, so "a" becomes the 2 that other still
    // holds.
    dict.merge(other, true);
    assertEquals(2, dict.getInt("a"));
  }
}
