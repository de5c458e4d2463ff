package com.zalvavio.foundation.drivers.jdk.v1_7;

/**
 * The Java 7 and later helper package that fJDKHelper picks on current JDKs: the Java 5 fURLHandlerFactory
 * serves unchanged.
 */
public class fURLHandlerFactory extends com.zalvavio.foundation.drivers.jdk.v1_5.fURLHandlerFactory
{
}
