package com.zalvavio.foundation.drivers.jdk.v1_7;

/**
 * The Java 7 and later helper package that fJDKHelper picks on current JDKs: the Files.move rename
 * of the ibm fFileSupportImpl serves unchanged.
 */
public class fFileSupportImpl extends com.zalvavio.foundation.drivers.jdk.ibm.fFileSupportImpl
{
}
