/*
 * Captures standard output while nRuntime.main runs and checks that the printed text includes the
 * build identifier and build date lines.
 */
package com.zalvavio.nirvana.base;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The nRuntime main prints the build information.
 */
public class nRuntimeTest
{
	@Test
	public void mainPrintsBuildInformation() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			nRuntime.main(new String[0]);
		}
		finally
		{
			// The old stream is put back in finally, so a throwing main does not leave later tests
			// writing into the capture buffer.
			System.setOut(old);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed, printed.contains("Build Identifier:Build 10.15.0.9.566"));
		assertTrue(printed, printed.contains("Build Date :May 18 2023"));
	}
}
