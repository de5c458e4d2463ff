/*
 * Renames a file through java.nio.file.Files.move, called only by reflection, when that class can
 * be loaded, and otherwise through the superclass rename. renameFile checks its arguments and then
 * tries an atomic move, then a plain move with or without REPLACE_EXISTING. An IOException thrown
 * inside Files.move is unwrapped and rethrown. Other reflection failures are logged and lead to
 * the superclass rename.
 */
package com.zalvavio.foundation.drivers.jdk.ibm;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Implementation of Java 7 {@link java.nio.file.Files#move(Path, Path, CopyOption...)} API based upon Java 7 feature detection.
 */
public class fFileSupportImpl
    extends fDefaultFileSupport
{
	/** Java 7 NIO API is available? */
	private static final boolean isNioFilesApiAvailable = isNioFilesApiAvailable();

	public void renameFile(File aFile, File aNewFile, boolean aReplaceExisting) throws IOException
	{
		if (aFile == null)
		{
			throw new IllegalArgumentException("File to rename must not be null");
		}
		if (aFile.isDirectory())
		{
			throw new IllegalArgumentException("File to rename must not be a directory");
		}
		if (aNewFile == null)
		{
			throw new IllegalArgumentException("File to rename to must not be null");
		}

		if (isNioFilesApiAvailable)
		{
			try
			{
				renameFileJava7(aFile, aNewFile, aReplaceExisting);
				return;
			}
			catch (ReflectiveOperationException exception)
			{
				// Only an IOException wrapped by the invoked method propagates; a
				// NoSuchMethodException or a wrapped RuntimeException is logged and the superclass
				// rename runs instead.
				if (exception instanceof InvocationTargetException)
				{
					final Throwable targetException = ((InvocationTargetException) exception).getTargetException();
					if (targetException instanceof IOException)
					{
						throw (IOException) targetException;
					}
				}
				log("Failed to rename file " + aFile + " to file " + aNewFile + " using Java NIO API, falling back to standard rename", exception);
			}
		}

		// fall back to the standard rename
		super.renameFile(aFile, aNewFile, aReplaceExisting);
	}

	/*
	 * Uses the Java 7 Files.move API via reflection, trying an atomic move
	 * first and falling back to a non-atomic move.
	 */
	void renameFileJava7(File aFile, File aNewFile, boolean aReplaceExisting) throws IOException, ReflectiveOperationException
	{
		// Checked here because the atomic attempt passes no REPLACE_EXISTING option, and an atomic
		// move onto an existing target may replace it depending on the platform.
		if (aNewFile.exists() && !aReplaceExisting)
		{
			throw new IOException("Failed to rename file " + aFile.getAbsolutePath() + " to " + aNewFile.getAbsolutePath()
					+ ". New file " + aNewFile.getAbsolutePath() + " exists and replaceExisting is false");
		}
		try
		{
			// try atomic move 1st
			renameFileJava7(aFile, aNewFile, FileCopyOption.ATOMIC);
		}
		catch (ReflectiveOperationException exception)
		{
			// An atomic-move failure, for example AtomicMoveNotSupportedException, arrives as an
			// IOException inside InvocationTargetException and leads to the retry; other
			// reflection errors go to the caller.
			if ((exception instanceof InvocationTargetException)
					&& (((InvocationTargetException) exception).getTargetException() instanceof IOException))
			{
				log("Failed to rename file " + aFile + " to file " + aNewFile + " using atomic move, falling back to non-atomic",
						exception);
				// With aReplaceExisting false, null builds an empty option array, so Files.move
				// fails if the target exists.
				renameFileJava7(aFile, aNewFile, aReplaceExisting ? FileCopyOption.REPLACE_EXISTING : null);
			}
			else
			{
				throw exception;
			}
		}
	}

	private void renameFileJava7(File aFile, File aNewFile, FileCopyOption aCopyOption) throws ReflectiveOperationException
	{
		// The varargs parameter must be passed as a real CopyOption[] array, of length 0 or 1
		// here.
		final Object copyOptions = Array.newInstance(Class.forName("java.nio.file.CopyOption"),
				aCopyOption == null ? 0 : 1);
		if (aCopyOption != null)
		{
			Array.set(copyOptions, 0, createCopyOption(aCopyOption));
		}

		// aFile.toPath()
		final Method toPathFile = aFile.getClass().getMethod("toPath");
		final Object fromPath = toPathFile.invoke(aFile);
		// aNewFile.toPath()
		final Object toPath = toPathFile.invoke(aNewFile);

		final Class pathClass = Class.forName("java.nio.file.Path");
		final Class filesClass = Class.forName("java.nio.file.Files");

		// Files.move(Path,Path, CopyOption ...)
		final Method move = filesClass.getMethod("move", pathClass, pathClass, copyOptions.getClass());

		// The receiver is null because Files.move is static; anything it throws comes back wrapped
		// in InvocationTargetException.
		move.invoke(null, fromPath, toPath, copyOptions);
	}

	// translates the given copy option to its java.nio.file.StandardCopyOption variant via enum.valueOf(Class,String)
	private static Object createCopyOption(FileCopyOption aCopyOption) throws ReflectiveOperationException
	{
		if (aCopyOption == null)
		{
			throw new IllegalArgumentException("Copy option must not be null");
		}
		String name;
		if (aCopyOption == FileCopyOption.ATOMIC)
		{
			name = "ATOMIC_MOVE";
		}
		else if (aCopyOption == FileCopyOption.REPLACE_EXISTING)
		{
			name = "REPLACE_EXISTING";
		}
		else
		{
			throw new IllegalArgumentException("Unsupported copy option: " + aCopyOption);
		}

		// java.lang.Enum.valueOf(java.lang.Class,String)
		final Method valueOf = Class.forName("java.lang.Enum").getMethod("valueOf", Class.class, String.class);
		final Class copyOptionClass = Class.forName("java.nio.file.StandardCopyOption");
		return valueOf.invoke(null, copyOptionClass, name);
	}

	/*
	 * detects if the Java 7 NIO Files API is available
	 */
	private static boolean isNioFilesApiAvailable()
	{
		// Catching Throwable also covers linkage errors, so any load failure counts as
		// unavailable.
		try
		{
			Class.forName("java.nio.file.Files");
			return true;
		}
		catch (Throwable exception)
		{
			// no Java7 runtime (i.e. java.nio.file.* is not supported)
		}
		return false;
	}

}
