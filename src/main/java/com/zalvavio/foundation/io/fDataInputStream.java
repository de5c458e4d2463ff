/*
 * Lets the source stream be swapped; if the mark-based reset throws, the old stream stays.
 */
package com.zalvavio.foundation.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class fDataInputStream extends DataInputStream
{

	public fDataInputStream(InputStream in)
	{
		super(in);
	}

	public void reset( InputStream aInStream )
	{
		try
		{
			reset();
			in = aInStream;
		}
		catch (IOException e)
		{
		}
	}
}
