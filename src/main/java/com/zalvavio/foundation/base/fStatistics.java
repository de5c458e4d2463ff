/*
 * Collects long samples in a queue and, on each calculateStatistics call, drains it to compute
 * count, min, max, mean, population and sample standard deviation, median and a histogram over
 * upper-bound buckets. The one-argument constructor also starts a monitor thread that, about once
 * a second, computes, prints a CSV row to standard error and resets. The queue drain and update
 * both lock the instance, so a put cannot land in the middle of a drain.
 */
package com.zalvavio.foundation.base;

import com.zalvavio.foundation.collections.fCircularQueue;

import java.util.ArrayList;
import java.util.Collections;

/** Sort of an adhoc implementation of a Percentile Histogram. Uses a increments
 *  array
 */
public class fStatistics {
	/**
	 * Ascending upper bounds of the buckets. A value lands in the first bucket whose bound exceeds
	 * it, so with the defaults 750 goes to bucket 1, and values of 80000 or more land in no
	 * bucket.
	 */
	private float increments[];

	/**
	 * Parallel to increments. Only reset clears these, so without reset they accumulate across
	 * calculations.
	 */
	protected long counters[];
	private String name;


	private int count;
	private double min;
	private double max;
	private double mean;
	private double medium;
	private double population_stdDev;
	private double sample_stdDev;

	private fCircularQueue<Long> myQueue = new fCircularQueue<Long>(10*1024,false,true);

	private boolean run = true;


	public fStatistics(String aName) {
		// Default bounds. The monitor started on the next line keeps running until close().
		this(aName,new float[] {100, 1000, 5000, 10*1000, 20*1000,40*1000, 80*1000});
		new fStatisticMonitor();
	}

	/**
	 * The array is stored, not copied. No monitor is started here, so callers must run
	 * calculateStatistics themselves.
	 */
	public fStatistics(String aName, float aList[]) {
		name = aName;
		increments = aList;
		counters = new long[increments.length];
	}

	public String getHeaders() {
		// Column order matches toString: summary fields, one column per bucket bound, then the
		// bucket total, the in-range count, the in-range percentage and the count.
		StringBuilder header = new StringBuilder("Samples,mean,std dev, medium, min, max,");
		for (int i = 0; i < increments.length; i++) {
			header.append(increments[i]).append(",");
		}
		header.append("Samples, inRange, % in range, Samples\n");

		return header.toString();
	}

	@Override
	public String toString() {
		StringBuilder st = new StringBuilder(count+","+mean+","+sample_stdDev+","+medium+","+min+","+max+","  );

		long total = 0;
		for (int i = 0; i < increments.length; i++) {
			st.append(counters[i]+",");
			total += counters[i];
		}

		// inRange is a double, so the percentage is not truncated; 3 in range of 4 samples gives
		// 75.0.
		st.append(total+","+inRange+","+inRange/count * 100+","+count);

		return st.toString();
	}
	/**
	 * Only the queue, the in-range count and the bucket counters are cleared. The summary fields
	 * keep their last values until the next calculateStatistics().
	 */
	public void reset() {
		myQueue.reset();
		inRange = 0;
		for (int i = 0; i < increments.length; i++) {
			counters[i] = 0;
		}
	}

	public synchronized void update(long aValue) {
		myQueue.put(aValue);
	}

	public int getCount() {
		return count;
	}
	public double getMin() {
		return min;
	}
	public double getMax() {
		return max;
	}
	public double getMedium() {
		return medium;
	}
	public double getMean() {
		return mean;
	}
	public double getSample_StdDev() {
		return sample_stdDev;
	}
	public double getPopulation_StdDev() {
		return population_stdDev;
	}

	public void calculateStatistics() {

		min = Double.MAX_VALUE;
		max = 0;

		double sumOfValues = 0;
		double sumOfSquare = 0;

		count = 0;

		ArrayList<Long> myValues = new ArrayList<Long>(myQueue.size());

		// Everything after this block works on the copied list, not the queue.
		synchronized(this) {
			while (myQueue.size() != 0) {
				count++;
				long value = myQueue.get();
				myValues.add(value);


				if (min > value) {
					min = value;
				}

				if (max < value) {
					max = value;
				}

				sumOfValues += value;

				for (int i = 0; i < increments.length; i++) {
					if (value < increments[i]) {
						counters[i]++;
						// With rangeIdx 3, buckets 0 to 3 count as in range, which with the
						// default bounds means any value below 10000.
						if (i <= rangeIdx) {
							inRange++;
						}
						break;
					}
				}
			}
		}

		mean = sumOfValues/(float)count;

		// Now go through and calculate the standard deviation
		sumOfSquare = 0;

		for (int i = 0; i < myValues.size(); i++) {
			long value = myValues.get(i);
			double temp = mean - value;
			sumOfSquare += temp*temp;
		}

		// Population divides by n and sample by n-1. The monitor only calculates when more than
		// one sample is queued, which keeps n-1 above zero.
		population_stdDev = Math.sqrt(sumOfSquare/(float)count);
		// Standard deviation, Annoyingly there are two, Population or sample
		sample_stdDev = Math.sqrt(sumOfSquare/(float)(count-1));


		// Recalculate the median one time
		Collections.sort(myValues);

		// Find the med
		int halfWay = myValues.size()/2-1;

		// For 4 sorted values halfWay is 1, so indices 1 and 2 are averaged. For 5 values halfWay
		// is also 1, and index 2 is taken.
		if  ((myValues.size() % 2) == 0) {
			medium = myValues.get(halfWay);
			medium += myValues.get(halfWay+1);
			medium /= 2.0;
		} else {
			medium = myValues.get(halfWay+1);
		}
	}

	/** Called to stop the thread watcher */
	public void close() {
		// The monitor loop checks run only after each one-second sleep.
		run = false;
	}

	protected double inRange = 0;

	// Index of the last increment that is counted as in range
	protected double rangeIdx = 3;
	public final class fStatisticMonitor extends Thread {
		public fStatisticMonitor() {
			start();
		}
		@Override
		public void run() {
			while (run) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				// The instance lock is held through calculate, print and reset, so update blocks
				// meanwhile.
				synchronized (fStatistics.this) {
					if (myQueue.size() > 1) {
						calculateStatistics();
						System.err.println(name+">"+fStatistics.this.toString());
						fStatistics.this.reset();
					}
				}
			}
		}
	}

}
