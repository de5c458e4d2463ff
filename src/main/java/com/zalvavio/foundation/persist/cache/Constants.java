/*
 * Declares an empty class with no members in the cache package.
 */
package com.zalvavio.foundation.persist.cache;

public class Constants {

}
