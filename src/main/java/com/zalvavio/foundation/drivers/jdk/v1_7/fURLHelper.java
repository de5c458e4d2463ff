package com.zalvavio.foundation.drivers.jdk.v1_7;

/**
 * The Java 7 and later helper package that fJDKHelper picks on current JDKs: the Java 5 fURLHelper
 * serves unchanged.
 */
public class fURLHelper extends com.zalvavio.foundation.drivers.jdk.v1_5.fURLHelper
{
}
