/*
 * Callback interface with a single no-argument closed notification.
 */
package com.zalvavio.foundation.io;

public interface fCloseListener
{
    public void closed();
}
