package com.zalvavio.foundation.drivers.jdk.v1_7;

import com.zalvavio.foundation.drivers.jdk.fDefaultFileSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Renames with the Java 7 Files.move: atomically when the file system can, otherwise a plain
 * move that replaces an existing target only when asked to.
 */
public class fFileSupportImpl extends fDefaultFileSupport
{
	public void renameFile(File aFile, File aNewFile, boolean aReplaceExisting) throws IOException
	{
		if (aNewFile.exists() && !aReplaceExisting)
		{
			throw new IOException("Failed to rename file " + aFile.getAbsolutePath() + " to " + aNewFile.getAbsolutePath()
					+ ". New file exists and replaceExisting is false");
		}
		try
		{
			move(aFile, aNewFile, CopyOption.ATOMIC);
		}
		catch (AtomicMoveNotSupportedException e)
		{
			if (aReplaceExisting)
				move(aFile, aNewFile, CopyOption.REPLACE_EXISTING);
			else
				Files.move(aFile.toPath(), aNewFile.toPath());
		}
	}

	private static void move(File aFile, File aNewFile, CopyOption aOption) throws IOException
	{
		Files.move(aFile.toPath(), aNewFile.toPath(), aOption == CopyOption.ATOMIC ? StandardCopyOption.ATOMIC_MOVE : StandardCopyOption.REPLACE_EXISTING);
	}
}
