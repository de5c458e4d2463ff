package com.zalvavio.foundation.metric;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The metric manager class used to create classes that gather metric data from
 * e.g. memory, cpu or disk usage.
 *
 */
public class fMetricManager  {

	/**
	 * Created eagerly when the class loads; all callers share this instance.
	 */
	private final static fMetricManager myMetricManager = new fMetricManager();

	private final Map<fMetricType, Collection<fMetricListener>> myMetricListeners;
	private final Collection<fMetric> myRegisteredMetrics;
	private volatile boolean isEnabled = true;


	/**
	 * metric manager constructor
	 */
	private fMetricManager() {
		myMetricListeners = new HashMap<fMetricType, Collection<fMetricListener>>();
		myRegisteredMetrics = new ArrayList<fMetric>();
	}

	/**
	 * activates a metric by scheduling it at its reschedule rate
	 * 
	 * @param aMetric
	 *            the metric to be scheduled
	 */
	public void register(fMetric aMetric) {
        // The list holds each metric once, but a new scheduler task is added on every call that
        // gets past the enabled check.
        synchronized (myRegisteredMetrics) {
            if (!myRegisteredMetrics.contains(aMetric)) {
                myRegisteredMetrics.add(aMetric);
            }
        }
        // While disabled, the metric is only recorded; it is not scheduled here.
        if (!isEnabled) {
            return;
        }
        // register with the scheduler
        fThreadScheduler.getInstance().addTask(new fScheduledMetricTask(aMetric), aMetric.reSchedule());
	}

	/**
	 * removes a metric from the registered metrics
	 * 
	 * @param aMetric
	 *            the metric to remove

	 */
	public void deregister(fMetric aMetric) {
	    synchronized (myRegisteredMetrics)
        {
            if (myRegisteredMetrics.contains(aMetric)) {
                myRegisteredMetrics.remove(aMetric);
            }
        }
	}

	/**
	 * used to get the singleton object of fMetricManager
	 * @return the instance of the metric manager
	 */
	public static fMetricManager getInstance() {
		return myMetricManager;
	}

	/**
	 * adds a metric listener to the list
	 *
	 * @param aListener
	 *            the metric listener to add
	 * @param aType
	 *            the metric type
	 */
	public void addMetricListener(fMetricListener aListener,
			fMetricType aType) {
		
		if (aListener == null || aType == null) {
			return;
		}
		
		synchronized (myMetricListeners) {
			// Listeners are kept per type in an ArrayList. Adding the same listener twice makes it
			// receive each update twice.
			if (myMetricListeners.containsKey(aType)) {
				myMetricListeners.get(aType).add(aListener);
			} else {
				Collection<fMetricListener> tmp = new ArrayList<fMetricListener>();
				tmp.add(aListener);
				myMetricListeners.put(aType, tmp);
			}
		}
		
	}

	/**
	 * removes a metric listener from the list
	 * 
	 * @param aListener
	 *            the metric listener
	 * @param aType
	 *            the metric type
	 */
	public void removeMetricListener(fMetricListener aListener,
			fMetricType aType) {
		if (aListener == null) {
			return;
		}
		
		synchronized (myMetricListeners) {
			Collection<fMetricListener> tmp = myMetricListeners.get(aType);
			if (tmp != null) {
				tmp.remove(aListener);
			}
		}
	}
	
	/**
	 * passes the metric data on to all registered listeners
	 * 
	 * @param aData the updated data
	 */
	public void updateListeners(fMetricData aData) {
		if (!isEnabled || aData == null) {
			return;
		}
		
		// Listeners run while the map lock is held. An update() that adds or removes listeners of
		// the same type on this thread changes the list being iterated and throws
		// ConcurrentModificationException.
		synchronized (myMetricListeners) {
			Collection<fMetricListener> tmp = myMetricListeners.get(aData.getType());
			if (tmp != null) {
				for (fMetricListener l : tmp) {
					l.update(aData);
				}
			}
		}
	}
	
	/**
	 * @return whether this manager is enabled or not
	 */
	public boolean isEnabled() {
		return isEnabled;
	}
	
	/**
	 * starts or stops this manager and its registered metrics
	 * 
	 * @param aFlag true to start, false to stop
	 */
	public void setEnabled(boolean aFlag) {
		// Does nothing when the requested state is already set.
		if (aFlag == isEnabled) {
			return;
		} else if (!aFlag) {
			stop();
		} else {
			start();
		}
		
		isEnabled = aFlag;
	}
	
	/**
	 * starts any active metrics by re-registering them on the ST
	 */
	public void start() {
	    // register() re-enters this same lock. Its contains check leaves the list unchanged during
	    // this loop, so the iterator does not fail.
	    synchronized (myRegisteredMetrics) {
	        Iterator<fMetric> metrics = myRegisteredMetrics.iterator();
	        while(metrics.hasNext()) {
	            fMetric m = metrics.next();
	            m.setActive(true);
	            register(m);
	        }
	    }
	    fConstants.logger.log("MetricManager: Metric management enabled");
	}
	
	/**
     * stops any running metrics by switching them to an inactive status
     */
    public void stop() {
        synchronized (myRegisteredMetrics) {
            Iterator<fMetric> metrics = myRegisteredMetrics.iterator();
            while(metrics.hasNext()) {
                fMetric m = metrics.next();
                // Inactive metrics stay scheduled; their tasks skip work until reactivated.
                m.setActive(false);
            }
        }
        fConstants.logger.log("MetricManager: Metric management disabled");
    }
	
	/**
     * Scheduler class which allows the reuse of the thread pool scheduler version
     */
    private class fScheduledMetricTask extends fScheduledTask {

        private fMetric metric;

        private fScheduledMetricTask(fMetric aMetric) {
            metric = aMetric;
        }

        /**
         * The interval is asked from the metric each time, so a metric can change its own rate.
         */
        @Override
        public long reSchedule() {
            // A deregistered metric drops out of the scheduler instead of running again.
            if (!isRegistered()) {
                return DO_NOT_RESCHEDULE;
            }
            return metric.reSchedule();
        }

        private boolean isRegistered() {
            synchronized (myRegisteredMetrics) {
                return myRegisteredMetrics.contains(metric);
            }
        }

        @Override
        public void execute() {
            try {
                if (metric.isActive() && isRegistered()) {
                    fMetricData data = metric.call();
                    // Null data, or a disabled manager, means no listener is called.
                    updateListeners(data);
                }
            } catch (Exception ex) {
                // any exception wrapped by the call method will get handled here
                fConstants.logger.report(fLogLevel.FATAL, "fScheduledMetricTask: exception occurred while executing the metric task", ex);
            }
        }
    }
}
