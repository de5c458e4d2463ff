package com.zalvavio.foundation.metric;

import java.util.concurrent.Callable;

/**
 * used to create a metric
 */
public interface fMetric extends Callable<fMetricData> {


	/**
	 * the data associated with this metric
	 * 
	 * @return the metric data
	 */
	public fMetricData getData();
	
	/**
	 * the type of data being collected
	 * 
	 * @return the metric type
	 */
	public fMetricType getType();
	
	/**
	 * whether this metric is active or not
	 * 
	 * @return the active status of the metric
	 */
	public boolean isActive();
	
	/**
	 * sets the activation status of the metric
	 * 
	 * @param isActive true/false
	 */
	public void setActive(boolean isActive);
	
	/**
	 * the frequency of the metric gathering
	 * 
	 * @return the rescheduling interval of the metric
	 */
	public long reSchedule();
}
