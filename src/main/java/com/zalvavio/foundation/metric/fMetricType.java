package com.zalvavio.foundation.metric;

/**
 * an enum of metric types capable of being measured
 */
public enum fMetricType {

	/** Event usage represents the amount of memory currently cached by store */
	EVENT_USAGE
}
