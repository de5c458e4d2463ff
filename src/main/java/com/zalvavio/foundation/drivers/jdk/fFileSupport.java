package com.zalvavio.foundation.drivers.jdk;

import java.io.File;
import java.io.IOException;

/**
 * Interface for file handling and renaming
 *
 */
public interface fFileSupport
{
    /**
     * pReplaceExisting decides whether an existing target may be removed first.
     */
    void renameFile(File pFile, File pNewFile, boolean pReplaceExisting) throws IOException;
}
