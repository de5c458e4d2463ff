package com.zalvavio.foundation.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class fDayOfYearCalendar extends fCalendar
{
	
	private int myDay;
	private int myMonth;
	private int myHour;
	private int myMinute;
	
	/**
	 * Create a new day of the year calendar
	 * @param aDay - Day of month
	 * @param aMonth - Month of the year, use Calendar.<month>
	 * @param aHour - Hour of the day in 24 hour format
	 * @param aMin - Minute of the hour
	 */
	public fDayOfYearCalendar(int aDay, int aMonth, int aHour, int aMin)
	{
		// This calendar is built with lenient off but never read, so invalid dates are not
		// rejected here.
		GregorianCalendar myCal = new GregorianCalendar();
		myCal.setLenient(false);
		myCal.set(Calendar.MONTH, aMonth);
		myCal.set(Calendar.DAY_OF_MONTH, aDay);
		myCal.set(Calendar.HOUR_OF_DAY, aHour);
		myCal.set(Calendar.MINUTE, aMin);
		myCal.set(Calendar.SECOND, 0);
		myDay = aDay;
		myMonth = aMonth;
		myHour = aHour;
		myMinute = aMin;
	}

	/**
	 * Get the day
	 * @return
	 */
	public int getDay()
	{
		return myDay;
	}

	/**
	 * Get the month
	 * @return
	 */
	public int getMonth()
	{
		return myMonth;
	}		
	
	/**
	 * Get the hour
	 * @return
	 */
	public int getHour()
	{
		return myHour;
	}

	/**
	 * Get the minute
	 * @return
	 */
	public int getMinute()
	{
		return myMinute;
	}
	
	/**
	 * Returns the next run time
	 */
	public Date nextRunTime()
	{
		GregorianCalendar myNow = new GregorianCalendar();
		GregorianCalendar myCal = new GregorianCalendar();
		// Lenient so that day and month values beyond range roll into later dates instead of
		// throwing.
		myCal.setLenient(true);
		myCal.set(Calendar.MONTH, myMonth);
		myCal.set(Calendar.DAY_OF_MONTH,myDay);
		myCal.set(Calendar.HOUR_OF_DAY, myHour);
		myCal.set(Calendar.MINUTE, myMinute);
		myCal.set(Calendar.SECOND, 0);
		// If this year's date is now or past, move to the same date next year; Feb 29 in a
		// non-leap year rolls to March 1.
		if (!myCal.after(myNow) || (myCal.equals(myNow)))
		{
			myCal.set(Calendar.YEAR, myCal.get(Calendar.YEAR)+1);
		}
		return myCal.getTime();
	}
	
	/**
	 * Returns true
	 */
	public boolean isReoccuring()
	{
		return true;
	}	
}
