package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fDriver;

/**
 * Monitor entry
 *
 */
public class fDriverMonitorEntry {
    /**
     * Pairs a driver with a timestamp and the host key used to group it in the monitor.
     */
    private final String myHostname;
    private fDriver myDriver;

    protected long myTime;

    /**
     * Construct a monitor entry using the driver's id 
     * @param d the driver to monitor
     */
    public fDriverMonitorEntry(fDriver d) {
    	super();
        this.myDriver = d;
        String id = myDriver.getId();
        // The host is the part of the id before the first colon, so "hostA:9000" gives "hostA". An
        // id without a colon is used whole.
        int index=id.indexOf(":");
        if (index!=-1)
            myHostname=id.substring(0,index);
        else
            myHostname=id;
        myTime=fTimer.getTicks();
    }

    /**
     * The host name keeps its original value.
     */
    public void updateDriver(fDriver d)
    {
    	this.myDriver = d;
    }

    /**
     * Refresh the entry time to delay monitor task
     */
    public void refresh() {
        // The monitor's timeout is counted from this refreshed time.
        myTime=fTimer.getTicks();
    }

    /**
     * @return the hostname for this entry
     */
    public String getHostName(){
        return myHostname;
    }

    /**
     * @return the time for this entry
     */
    public long getTime(){
        return myTime;
    }
    
    public fDriver getDriver() {
    	return myDriver;
    }
    
    @Override
	public String toString()
    {
    	if (myDriver != null)
    	{
    		return "fDriverMonitorEntry> "+myDriver.getId();
    	}
    	return super.toString();
    }
}
