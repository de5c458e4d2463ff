/*
 * Base for a scheduled job: subclasses give its name, description and work, and the fCalendar
 * passed in decides when it runs.
 */
package com.zalvavio.foundation.calendar;

public abstract class fCalendarTask
{
	protected fCalendar myCalendar;	
	
	public fCalendarTask(fCalendar aCal)
	{
		myCalendar = aCal;
	}

	public fCalendar getCalender()
	{
		return myCalendar;
	}
	
	public abstract String getName();
	
	public abstract String getDescription();
	
	public abstract void execute();
	
	private fCalendarTask()
	{		
	}
}
