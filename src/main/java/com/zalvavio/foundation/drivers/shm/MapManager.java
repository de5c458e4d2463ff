package com.zalvavio.foundation.drivers.shm;

import java.io.IOException;

/**
 * Callbacks that let a manager close mapped files while the pipe is idle and learn when use
 * resumes.
 */
public interface MapManager
{
    /**
     * Tells the manager that the mapped file is now waiting. It is up to the
     * MapManager to decide if it needs to close any mapped files
     */
    public void isIdle() throws IOException;

    /**
     * Tells the manager that the mapped file is now active.
     */
    public void isActive();
}
