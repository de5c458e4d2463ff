/*
 * Turns a parsed trigger into a concrete schedule and defines what every schedule must answer: its
 * next run date and whether it recurs. createCalendar picks a subclass by the trigger's name and
 * pulls the trigger's parameters from a queue in the order minute, hour, day, month. The private
 * converters map month text to Calendar month numbers and weekday text to weekday bit masks.
 */
package com.zalvavio.foundation.calendar;

import com.zalvavio.foundation.scheduler.parser.fMetaTrigger;

import java.util.Calendar;
import java.util.Date;
import java.util.Queue;

public abstract class fCalendar
{
	/**
	 * Return the next execution date, if no date found then will return a date of 0
	 */
	public abstract Date nextRunTime();

	/**
	 * Is the task re-occurring
	 */
	public abstract boolean isReoccuring();
	
	/**
	 * Create a calendar based on a metatrigger
	 * @param aMetaTrigger
	 * @return the calendar, or null if the trigger name is not known
	 * @throws Exception
	 */
	public static fCalendar createCalendar(fMetaTrigger aMetaTrigger) throws Exception
	{
		fCalendar myCal = null;
		// Parameters are consumed with poll, so their order matters; a missing one polls as null,
		// and Integer.parseInt then throws NumberFormatException.
		Queue myParams = aMetaTrigger.getParameters(null);
		if (aMetaTrigger.getName().equalsIgnoreCase("DayOfWeek"))
		{
			String myMin = (String) myParams.poll();
			String myHour = null;
			String myDayOfWeek = null;
			
			// Only the minute is required here. With just "30", the hour stays -1 (every hour) and
			// the day mask stays All, so the task runs at half past every hour, every day.
			if(myParams.size() > 0)
			{
				myHour = (String) myParams.poll();
			}
			if(myParams.size() > 0)
			{
				myDayOfWeek =  (String) myParams.poll();
			}
			
			byte myWeekDay = fWeekdayCalendar.All;
			if(myDayOfWeek != null)
			{
				myWeekDay = convertWeekDay(myDayOfWeek);
			}
			
			int myMinute = Integer.parseInt(myMin);
			int myHourInt = -1;
			if (myHour != null)
			{
				myHourInt = Integer.parseInt(myHour);
			}
			myCal = new fWeekdayCalendar(myWeekDay, myHourInt, myMinute);
		}
		else if (aMetaTrigger.getName().equalsIgnoreCase("DayOfYear"))
		{
			// All four parameters are required here. For example, "0","9","15","mar" gives 09:00
			// on 15 March each year.
			int myMin = Integer.parseInt((String) myParams.poll());
			int myHour = Integer.parseInt((String) myParams.poll());
			int myDay = Integer.parseInt((String) myParams.poll());
			int myMonth = convertMonth((String) myParams.poll());
			myCal = new fDayOfYearCalendar(myDay, myMonth, myHour, myMin);
		}
		else if (aMetaTrigger.getName().equalsIgnoreCase("DayOfMonth"))
		{
			int myMin = Integer.parseInt((String) myParams.poll());
			int myHour = Integer.parseInt((String) myParams.poll());
			int myDay = Integer.parseInt((String) myParams.poll());
					
			myCal = new fDayOfMonthCalendar(myDay, myHour, myMin);
		}

		return myCal;
	}
	
	/**
	 * Convert calendar months into integer values
	 * @param aMonth
	 * @return
	 */
	private static int convertMonth(String aMonth)
	{
		// Matching is case-insensitive on three-letter abbreviations; any other text returns 0,
		// the same value as Calendar.JANUARY.
		int myMonth = 0;
		if (aMonth.equalsIgnoreCase("jan"))
		{
			myMonth = Calendar.JANUARY;
		}
		else if (aMonth.equalsIgnoreCase("feb"))
		{
			myMonth = Calendar.FEBRUARY;
		}
		else if (aMonth.equalsIgnoreCase("mar"))
		{
			myMonth = Calendar.MARCH;
		}
		else if (aMonth.equalsIgnoreCase("apr"))
		{
			myMonth = Calendar.APRIL;
		}
		else if (aMonth.equalsIgnoreCase("may"))
		{
			myMonth = Calendar.MAY;
		}
		else if (aMonth.equalsIgnoreCase("jun"))
		{
			myMonth = Calendar.JUNE;
		}
		else if (aMonth.equalsIgnoreCase("jul"))
		{
			myMonth = Calendar.JULY;
		}
		else if (aMonth.equalsIgnoreCase("aug"))
		{
			myMonth = Calendar.AUGUST;
		}
		else if (aMonth.equalsIgnoreCase("sep"))
		{
			myMonth = Calendar.SEPTEMBER;
		}
		else if (aMonth.equalsIgnoreCase("oct"))
		{
			myMonth = Calendar.OCTOBER;
		}
		else if (aMonth.equalsIgnoreCase("nov"))
		{
			myMonth = Calendar.NOVEMBER;
		}
		else if (aMonth.equalsIgnoreCase("dec"))
		{
			myMonth = Calendar.DECEMBER;
		}
		return myMonth;		
	}
	
	/**
	 * Convert the string definition of the week days into a set of bit fields
	 * @param aWeekDay
	 * @return
	 */
	private static byte convertWeekDay(String aWeekDay)
	{
		// Each check is a case-sensitive substring test that adds its bit at most once. "MoWeFr"
		// gives 2+8+32 = 42, "MoMo" gives 2, and text that names no day gives 0.
		byte myWeekDay = (byte) 0;

		if (aWeekDay.contains("Sa")) myWeekDay += fWeekdayCalendar.Saturday; 
		if (aWeekDay.contains("Su")) myWeekDay += fWeekdayCalendar.Sunday;
		if (aWeekDay.contains("Mo")) myWeekDay += fWeekdayCalendar.Monday;
		if (aWeekDay.contains("Tu")) myWeekDay += fWeekdayCalendar.Tuesday;
		if (aWeekDay.contains("We")) myWeekDay += fWeekdayCalendar.Wednesday;
		if (aWeekDay.contains("Th")) myWeekDay += fWeekdayCalendar.Thursday;
		if (aWeekDay.contains("Fr")) myWeekDay += fWeekdayCalendar.Friday;
		
		return myWeekDay;
	}
}
