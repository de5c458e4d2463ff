/*
 * Tests compile selector strings through MessageFilter.createFilter and match the result against
 * fEventDictionary values. They cover comparisons, arithmetic, LIKE with wildcards and escapes,
 * IN, BETWEEN and IS NULL, and matching against array and nested-dictionary fields. Malformed
 * selectors must raise ParseException from createFilter.
 */
package com.zalvavio.foundation.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalvavio.foundation.base.fEventDictionary;

import org.junit.Test;

/**
 * Selectors parsed by MessageFilter (with the generated token manager) and matched by fFilter
 * against event dictionaries.
 */
public class MessageFilterTest
{
  /**
   * Holds a long, a double, two strings and a string array. The code value has a literal _ and %,
   * so the escaped LIKE patterns can tell literal from wildcard.
   */
  private static fEventDictionary event()
  {
    fEventDictionary d = new fEventDictionary();
    d.put("a", 5L);
    d.put("price", 2.5);
    d.put("name", "widget");
    d.put("code", "a_b%c");
    d.put("tags", new String[] { "red", "blue" });
    return d;
  }

  private static boolean matches(String selector) throws ParseException
  {
    return new MessageFilter(selector).createFilter().isMatch(event());
  }

  @Test
  public void selectorsMatchEventDictionaries() throws Exception
  {
    // Worked cases: "a * 2 = 10" is 5*2, "price + 1 > 3.4" is 3.5 > 3.4, "tags = 'blue'" holds
    // because one array element equals it, and "missing IS NULL" treats an absent field as null.
    String[] yes = { "a = 5", "a >= 5 AND price < 3.0", "a < 3 OR name = 'widget'", "NOT (a = 6)",
        "name LIKE 'wid%'", "name LIKE 'w_dget'", "code LIKE 'a\\_b\\%c' ESCAPE '\\'", "name IN ('x', 'widget')",
        "name NOT IN ('x')", "a BETWEEN 1 AND 10", "a NOT BETWEEN 6 AND 9", "missing IS NULL", "a IS NOT NULL",
        "a * 2 = 10", "price + 1 > 3.4", "tags = 'blue'", "a <> 4", "5 = a", "4 < a" };
    // "missing = 1" is false for an absent field. 'a\_b\_c' fails because code has % where that
    // pattern demands a literal underscore.
    String[] no = { "a > 5", "a = 5 AND name = 'other'", "NOT (a = 5)", "name LIKE 'x%'", "code LIKE 'a\\_b\\_c' ESCAPE '\\'",
        "name IN ('x', 'y')", "a BETWEEN 6 AND 10", "a IS NULL", "missing = 1", "a * 2 = 11", "5 < a",
        "code LIKE 'a\\_b\\%x' ESCAPE '\\'" };
    for (String s : yes) assertTrue(s, matches(s));
    for (String s : no) assertFalse(s, matches(s));
  }

  @Test
  public void badSelectorsGiveParseException()
  {
    for (String s : new String[] { "a = = 5", "(a = 5", "a = 5 b = 6", "a IN 'x'", "name = 'open" })
    {
      try
      {
        new MessageFilter(s).createFilter();
        fail(s);
      }
      catch (ParseException expected)
      {
      }
    }
  }

  @Test
  public void keywordsIgnoreCaseAndQuotesDouble() throws Exception
  {
    fEventDictionary d = new fEventDictionary();
    d.put("q", "it's");
    // The doubled quote in 'it''s' stands for one apostrophe, and lowercase and, not and is null
    // are read as keywords.
    assertTrue(new MessageFilter("q = 'it''s' and not (q is null)").createFilter().isMatch(d));
  }

  @Test
  public void negatedEqualsOnABooleanArrayNegatesTheMatch() throws Exception
  {
    fEventDictionary d = new fEventDictionary();
    // No element is true, so "flags = TRUE" alone would fail and its NOT form matches, while
    // "flags = FALSE" holds and its NOT form fails.
    d.put("flags", new boolean[] { false, false });
    assertTrue(new MessageFilter("flags NOT = TRUE").createFilter().isMatch(d));
    assertFalse(new MessageFilter("flags NOT = FALSE").createFilter().isMatch(d));
  }

  @Test
  public void booleanRuleSkipsNestedDictionariesWithoutTheField() throws Exception
  {
    fEventDictionary with = new fEventDictionary();
    with.put("ok", true);
    fEventDictionary d = new fEventDictionary();
    // The first nested dictionary has no ok field. The rule still matches through the second one,
    // which has it.
    d.put("items", new fEventDictionary[] { new fEventDictionary(), with });
    assertTrue(new MessageFilter("items[].ok = TRUE").createFilter().isMatch(d));
  }
}
