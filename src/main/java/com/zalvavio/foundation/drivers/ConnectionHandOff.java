/*
 * Callback that takes over a connection given as a driver monitor entry.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.security.fDriverMonitorEntry;

public interface ConnectionHandOff
{
	public void    handOff(fDriverMonitorEntry connection);
}
