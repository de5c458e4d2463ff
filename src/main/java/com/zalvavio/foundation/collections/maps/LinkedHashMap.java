/*
 * A raw-typed java.util.LinkedHashMap under this package's name, adding no behaviour.
 */
package com.zalvavio.foundation.collections.maps;

public class LinkedHashMap extends java.util.LinkedHashMap {

}
