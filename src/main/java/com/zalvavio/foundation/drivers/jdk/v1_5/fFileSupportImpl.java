/*
 * Uses fDefaultFileSupport unchanged as the v1_5 file support.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

public class fFileSupportImpl extends  fDefaultFileSupport
{
}
