package com.zalvavio.foundation.configuration;

/**
 * Told by a configuration group (fConfigObject) when its values change
 */
public interface fConfigurationListener
{
	/**
	 * @return the name used in the group's log lines and errors
	 */
	String getName();

	/**
	 * @param config the group that changed
	 */
	void configure(fConfigObject config);
}
