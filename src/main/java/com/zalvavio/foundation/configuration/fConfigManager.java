package com.zalvavio.foundation.configuration;

import com.zalvavio.foundation.utils.fEnvironment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the configuration groups of this process, by group name. Each fConfigObject adds
 * itself when it is loaded or created; its file lives in the data directory.
 */
public class fConfigManager
{
	/**
	 * ConcurrentHashMap lets groups register and be looked up from several threads, but it rejects
	 * null group names and null configs.
	 */
	private static final Map<String, fConfigObject> sGroups = new ConcurrentHashMap<String, fConfigObject>();

	/**
	 * @return the folder that holds the group files (group name + ".cfg")
	 */
	public static String getDataDir()
	{
		return fEnvironment.getDataDir();
	}

	/**
	 * Binds the group under its name, replacing any group of that name
	 */
	public static void addGroup(String group, fConfigObject config)
	{
		sGroups.put(group, config);
	}

	/**
	 * @throws fConfigException if no group of that name is bound
	 */
	public static fConfigObject getGroup(String group) throws fConfigException
	{
		// Checking null first turns a null name into the usual not-bound error instead of a
		// NullPointerException from the map.
		fConfigObject config = (group == null) ? null : sGroups.get(group);
		if (config == null) throw new fConfigException("Group : " + group + " is not bound");
		return config;
	}

	public static void addConfigListener(String group, fConfigurationListener listener) throws fConfigException
	{
		// Also fails when the same listener is already registered on the group.
		getGroup(group).addListener(listener);
	}

	public static void removeConfigListener(String group, fConfigurationListener listener) throws fConfigException
	{
		getGroup(group).removeListener(listener);
	}
}
