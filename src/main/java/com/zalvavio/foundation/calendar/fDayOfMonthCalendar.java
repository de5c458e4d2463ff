package com.zalvavio.foundation.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class fDayOfMonthCalendar extends fCalendar
{
	private int myDay;
	private int myHour;
	private int myMinute;

	/**
	 * Get the day
	 * @return
	 */
	public int getDay()
	{
		return myDay;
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
	 * Create a new Day of the month calendar
	 * @param aDay
	 * @param aHour
	 * @param aMin
	 */
	public fDayOfMonthCalendar(int aDay, int aHour, int aMin)
	{
		myDay = aDay;
		myHour = aHour;
		myMinute = aMin;
	}

	/**
	 * Returns the next run time
	 */
	public Date nextRunTime()
	{
		GregorianCalendar myNow = new GregorianCalendar();
		myNow.setLenient(true);
		// Starts from the current month and time with seconds zeroed; milliseconds are kept from
		// now.
		GregorianCalendar myCal = new GregorianCalendar();
		myCal.set(Calendar.DAY_OF_MONTH,1);
		myCal.set(Calendar.HOUR_OF_DAY, myHour);
		myCal.set(Calendar.MINUTE, myMinute);
		myCal.set(Calendar.SECOND, 0);
		// Tries up to twelve months ahead; months that lack the day (such as 31 in a 30-day
		// month) are skipped.
		for (int i=0;i<12;i++)
		{
			if (myDay <= myCal.getActualMaximum(Calendar.DAY_OF_MONTH))
			{
				myCal.set(Calendar.DAY_OF_MONTH,myDay);
				if (myCal.after(myNow))
				{
					return myCal.getTime();
				}
				myCal.set(Calendar.DAY_OF_MONTH,1);
			}
			myCal.set(Calendar.MONTH, myCal.get(Calendar.MONTH)+1);
		}
		
		// Date(0) signals no run found, which the scheduler treats as expired.
		return new Date(0);
	}
	
	/**
	 * Returns true
	 */
	public boolean isReoccuring()
	{
		return true;
	}	
}
