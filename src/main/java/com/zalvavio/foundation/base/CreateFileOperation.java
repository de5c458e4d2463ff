/*
 * Callback that opens a RandomAccessFile and may throw IOException.
 */
package com.zalvavio.foundation.base;

import java.io.IOException;
import java.io.RandomAccessFile;

public interface CreateFileOperation
{
	public RandomAccessFile operation() throws IOException;

}
