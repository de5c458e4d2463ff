/*
 * Listener with hooks for adding and removing a client by key and for resource deletion.
 */
package com.zalvavio.nirvana.base;

public interface nMulticastStateListener
{
    void addClient(Object key, Object value);
    
    void delClient(Object key);
    
    void resourceDeleted();
}
