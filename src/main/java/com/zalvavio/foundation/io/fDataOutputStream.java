/*
 * Lets the target stream be swapped without clearing the written byte count.
 */
package com.zalvavio.foundation.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

public class fDataOutputStream extends DataOutputStream
{

	public fDataOutputStream(OutputStream out)
	{
		super(out);
	}

	public void reset( OutputStream aOutStream )
	{
		out = aOutStream;
	}
}
