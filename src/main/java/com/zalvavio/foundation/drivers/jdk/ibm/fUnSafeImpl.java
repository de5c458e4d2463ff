/*
 * Reuses the v1_5 fUnSafeImpl unchanged for the IBM driver.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

public class fUnSafeImpl extends com.zalvavio.foundation.drivers.jdk.v1_5.fUnSafeImpl
{
}
