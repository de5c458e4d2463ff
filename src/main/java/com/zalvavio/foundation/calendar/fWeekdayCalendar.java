package com.zalvavio.foundation.calendar;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class fWeekdayCalendar extends fCalendar
{
	/**
	 * Bit values follow Calendar.DAY_OF_WEEK order, Sunday first, so day d maps to 1 << (d-1).
	 */
	public static final byte Sunday  = 1;
	public static final byte Monday  = 2;
	public static final byte Tuesday   = 4;
	public static final byte Wednesday    = 8;
	public static final byte Thursday  = 16;
	public static final byte Friday   = 32;
	public static final byte Saturday   = 64;	
	public static final byte All = 127;
	
	private byte myDayMask = 0; 
	private int myHour;
	private int myMinute;
	
	 /** 
	  * Create a new weekday calendar
	  * @param aDayMask - Bit mask of the days to run on
	  * @param aHour - Hour of the day in 24 hour format, -1 for every hour
	  * @param aMin - Minute of the hour
	  */
	public fWeekdayCalendar(byte aDayMask, int aHour, int aMin) throws Exception
	{
		myDayMask = aDayMask;
		myHour = aHour;
		myMinute = aMin;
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
	 * Set the current day mask to enable or disable on days
	 */
	public void setDayMask(byte aDayMask)
	{
		myDayMask = aDayMask;
	}

	public byte getDayMask()
	{
		return myDayMask;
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
	 * Return if the day will run for that day of the week
	 * @param aWeekday
	 * @return
	 */
	public boolean willRunOn(int aWeekday)
	{
		return ((myDayMask & aWeekday) != 0);
	}
	
	/**
	 * Returns the next run time
	 */
	public Date nextRunTime()
	{
		GregorianCalendar myNow = new GregorianCalendar();
		// Captured before leniency is set; used as the starting weekday for the mask walk.
		int dayOfWeek = myNow.get(Calendar.DAY_OF_WEEK);
		myNow.setLenient(true);
		GregorianCalendar myCal = new GregorianCalendar();
		myCal.set(Calendar.MINUTE, myMinute);
		myCal.set(Calendar.SECOND, 0);
		
		// Want to run on every hour from correct time, check if time has just lapsed, if so set for next hour
		if (myHour==-1)
		{
			if(myCal.before(myNow) || (myCal.equals(myNow)))
			{	
				myCal.set(Calendar.HOUR_OF_DAY, myCal.get(Calendar.HOUR_OF_DAY)+1);
				dayOfWeek = myCal.get(Calendar.DAY_OF_WEEK);
			}
		}
		else
		{
			myCal.set(Calendar.HOUR_OF_DAY, myHour);
		}
		
		// Walk forward from today and schedule on the first enabled day that is after now
		
		for (int i=0;i<8;i++)
		{
		  // E.g. Tuesday (3) at i=2 gives 1 << 4, the Thursday bit.
		  int current = 1<<((dayOfWeek+(i-1))%7);	
		  if ((myDayMask & current) != 0)
		  {
		    // The offset is added to the already advanced date, so after one matching day is
		    // rejected later offsets accumulate rather than counting from today.
		    myCal.set(Calendar.DAY_OF_MONTH, myCal.get(Calendar.DAY_OF_MONTH) + i);
		    if(myCal.after(myNow))
			{
				return myCal.getTime();
			}
		  }
		}
		
		// Date(0) means no enabled day was found, for example with an empty mask.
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
