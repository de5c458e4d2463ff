/*
 * Redirects an fLoggingImpl's output to a stream or file; any other fLogging is ignored, and a
 * file that cannot be opened is logged as a warning through the same logger.
 */
package com.zalvavio.foundation.logger;

import java.io.IOException;
import java.io.PrintStream;

public class fLoggerUtils
{
	public static void redirectLogger(fLogging logging, PrintStream stream)
	{
		if (logging instanceof fLoggingImpl)
		{
			((fLoggingImpl) logging).setOut(stream);
		}
	}

	public static void redirectLogger(fLogging logging, String filename)
	{
		if (logging instanceof fLoggingImpl)
		{
			try
			{
				((fLoggingImpl) logging).setOut(filename);
			}
			catch (IOException e)
			{
				logging.warn("Could not redirect log file to " + filename + "\n" + e.toString());
			}
		}
	}
}
