/*
 * Contract for components that can be started and stopped.
 */
package com.zalvavio.foundation.base;

public interface fApplicationControl
{
	public void start();
	public void stop();
}
