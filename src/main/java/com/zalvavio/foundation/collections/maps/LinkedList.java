/*
 * A raw-typed java.util.LinkedList under this package's name, adding no behaviour.
 */
package com.zalvavio.foundation.collections.maps;

public class LinkedList extends java.util.LinkedList {

}
