package com.zalvavio.foundation.memory;

/**
 *This handler interface is used to intercept memory exceptions before they reach the memory manager.
 *
 */
public interface fMemoryExceptionHandler
{
    /**
     * Allows the handleMemoryException to be delegated to a handler
     * @param aOOMError
     */
    public void handleMemoryException(Throwable aOOMError);
}
