/*
 * Limits and times out driver connections per host name. Each monitor adds itself to a static
 * registry and queues itself with the thread scheduler on construction. Callers add an entry when
 * a connection opens and remove it when it ends, and entries are grouped by host in
 * HostConnections lists. On each pass, execute drops empty host lists and aborts and closes
 * drivers whose entry time is older than the timeout. close stops the task and closes every
 * tracked driver.
 */
package com.zalvavio.foundation.security;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.fast.String2ObjectOpenAddressingHashMap;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * 
 * The connection monitor task
 *
 */
public class fDriverConnectionMonitor extends fScheduledTask {
    /**
     * Read once at class load and defaults to true; when false, an over-limit host is only counted
     * and the entry is still added.
     */
    private static final boolean sCheckDos = fSystemConfiguration.getBoolean("CheckForDOS", true);
	/**
	 * Every open monitor; getMonitors returns this live vector, and the constructor and close lock
	 * it while changing it.
	 */
	private static final Vector<fDriverConnectionMonitor> sMyMonitors = new Vector<fDriverConnectionMonitor>();

    /**
     * Host name to that host's entries; every access here is synchronized on this map.
     */
    private final String2ObjectOpenAddressingHashMap<HostConnections> myTimeOutList;
    private final String myName;
    
    private long myTimeout;
    private int myMaxCount;
    private int myLevel;
    /**
     * Set by close; afterwards add is ignored, execute does nothing and reSchedule returns -1.
     */
    private boolean close;
	
	public static Vector<fDriverConnectionMonitor> getMonitors() {
		return sMyMonitors;
	}

    public fDriverConnectionMonitor(String name, int maxCount, long timeout,int level) {
    	myTimeOutList=new String2ObjectOpenAddressingHashMap<HostConnections>();
    	myMaxCount=maxCount;
        myTimeout=timeout;
        myLevel = level;
        this.myName = name;
        close=false;
        // Queued with a first delay of 2000; later passes use the 1000 from reSchedule.
        fThreadScheduler.getInstance().addTask(this, 2000);
        synchronized(sMyMonitors) {
        	sMyMonitors.add(this);
        }
    }

    public void close() {
    	synchronized(sMyMonitors) {
    		sMyMonitors.remove(this);
    	}
        close=true;
        // Drivers are aborted and closed under the map lock; the host lists are emptied but left
        // in the map.
        synchronized (myTimeOutList) {
            Collection<HostConnections> all=myTimeOutList.values();
            Iterator<HostConnections> i = all.iterator();
            while (i.hasNext()) {
                HostConnections h=i.next();
                h.closeAll();
            }
        }
    }

    public int getMaxCount() {
        return myMaxCount;
    }

    public void setMaxCount(int maxCount) {
        this.myMaxCount=maxCount;
    }

    public void setTimeOut(long timeout) {
        this.myTimeout=timeout;
    }

    public void add(fDriverMonitorEntry entry) throws IOException {
        if (close)
            return;
            
        if(fConnectionDetails.sEnableConnectionDebug) {
			fDriver.log(myName + "> Adding " + entry.toString() + " into monitor pool");
		}
        
        synchronized (myTimeOutList) {
            HostConnections list = myTimeOutList.get(entry.getHostName());
            if (list == null) {
                list = new HostConnections(this);
                myTimeOutList.put(entry.getHostName(), list);
            }
            // The limit is checked before adding, so a host can hold maxCount + 1 entries: with
            // maxCount 10, the twelfth add sees size 11 and is refused. Each overrun bumps the
            // exceed count, which validate later decays.
            if (list.size() > myMaxCount) {
                list.incrementExceedCount();
                if (sCheckDos) {
                    throw new IOException(myName + "> Exceeded unauthorised connection count for " + entry.getHostName() + ", possible denial of service attack at level " + myLevel);
                }
            }
            list.add(entry);
        }
    }

    public boolean remove(fDriverMonitorEntry entry) {
    	if(fConnectionDetails.sEnableConnectionDebug) {
			fDriver.log(myName + "> Removing " + entry + " from monitor pool");
		}
        boolean ret = false;
        synchronized (myTimeOutList) {
            HostConnections list = myTimeOutList.get(entry.getHostName());
            if (list != null) {
                ret = list.remove(entry);
                // Empty lists are dropped at once so the map only holds hosts with entries;
                // execute also sweeps any left behind.
                if (list.size() == 0) {
                	myTimeOutList.remove(entry.getHostName());
                }
            }
        }
        return ret;
    }

    @Override
	public String toString() {
    	StringBuilder sb=new StringBuilder();
    	sb.append(myName).append(" level: ").append(myLevel).append(" Max Count: ").append(myMaxCount).append(" Timeout: ").append(myTimeout).append("\n");
        // The map lock is held while listing each host with its count and entries.
        synchronized(myTimeOutList)
        {
            Iterator<String> it = myTimeOutList.keySet().iterator();
            while(it.hasNext()) {
            	String key =  it.next();
            	HostConnections val = myTimeOutList.get(key);
            	if (val != null) {
                	sb.append("\tHost : ").append(key).append(" has ").append(val.size()).append(" connections\n");
                	sb.append(val.toString());
            	}
            }
        }
        return sb.toString();
    }

    @Override
	public String getName() {
        return "Connection Security Monitor";
    }

    @Override
	public long reSchedule() {
    	if (close)
    		return -1;
        return 1000;
    }

    @Override
	public void execute() {
    	if (close)
    		return;
    	synchronized (myTimeOutList)
        {
            if (myTimeOutList.size()==0)
                return;
            Iterator<HostConnections> i = myTimeOutList.values().iterator();
            HostConnections ar;
            while (i.hasNext()) {
                ar = i.next();
                // Removing through the iterator is what lets empty lists go while walking the map.
                if (ar.size()==0) {
                	i.remove();
                }
                else {
                    ar.validate();
                }
            }
        }
    }
    
    /**
     * Entries for one host plus a decaying count of limit overruns; it has no locking of its own,
     * and the monitor calls it while holding its map lock.
     */
    public static final class HostConnections {
        private final fDriverConnectionMonitor myMonitor;
        private final ArrayList<fDriverMonitorEntry> myList;
        private long myExceedCount;
        
        public HostConnections(fDriverConnectionMonitor monitor){
            this.myMonitor=monitor;
            myList=new ArrayList<fDriverMonitorEntry>();
            myExceedCount = 0;
        }
        /**
         * Remove an entry from the maintained list returns true if successful
         */
        public boolean remove(fDriverMonitorEntry toRemove){
           return myList.remove(toRemove);
        }
        /**
         * Add an entry to the maintained list
         */
        public void add(fDriverMonitorEntry add){
            myList.add(add);
        }
        /**
         * @return the size for this host
         */
        public int size(){
            return myList.size();
        }
        
        public void incrementExceedCount() {
        	myExceedCount++;
        }
        
        public long getExceedCount() {
        	return myExceedCount;
        }
        
        /**
         * Empties the list from the front; failures while aborting or closing a driver are ignored
         * so the rest still close.
         */
        public void closeAll() {
            while(myList.size()!=0){
                fDriver driver = myList.remove(0).getDriver();
                try {
                    driver.abortAllIO();
                    driver.close();
                }
                catch (Exception e) {
                    //nop
                }
            }
        }

        /**
         * An entry expires when its time plus the monitor timeout is below now: entry at 1000,
         * timeout 30000, now 31001 expires. x only advances when nothing is removed, because a
         * removal shifts the next entry into slot x.
         */
        public void validate(){
            long ticks = fTimer.getTicks();
            fDriverMonitorEntry tmp;
            int x=0;
            while(x<myList.size()){
                tmp = myList.get(x);
                if(tmp.getTime() + myMonitor.myTimeout < ticks) {
                	// The warning is logged only for drivers that are still open.
                	if (!tmp.getDriver().isClosed() && fConstants.logger.isWarningEnabled()) {
                		fConstants.logger.warn(myMonitor.myName + " : Connection exceeded monitoring threshold " + tmp.getDriver().toString() + "[" + tmp.getDriver().getId() + "] Driver Connection Open State : " + tmp.getDriver().isClosed() + " monitoring threshold: " + TimeUnit.MILLISECONDS.toSeconds(myMonitor.myTimeout));
                	}
                	myList.remove(x);
                	/* Its going down anyway so just remove it and ignore anything else */
                	tmp.getDriver().abortAllIO();
                	try {
						tmp.getDriver().close();
					} catch (Exception e) {
					}
					
                }
                else ++x;
            }
            // Decays the count by a sixth per pass with integer division: 12, 10, 8, 6, 5, 4, 3,
            // 2, 1, 0.
            if (myExceedCount > 0)
            	myExceedCount = (myExceedCount * 5) / 6;
        }
        
        @Override
    	public String toString() {
        	// Time left is entry time plus timeout minus now, and goes negative once overdue.
        	long ticks = fTimer.getTicks();
        	
            StringBuilder sb = new StringBuilder();
            String subject;
            for (fDriverMonitorEntry e : myList) {
            	subject = "";
            	try {
                	subject = e.getDriver().getSubject().toString();
            	}
            	catch (Throwable th) {
            	}
            	// If getSubject throws, subject stays empty and the line is printed with a blank
            	// subject; the other branch covers a null toString result.
            	if (subject != null) {
                	sb.append("\t\t\t").append(e.getDriver().getId()).append(" Subject:").append(subject).append(" expires in ").append((e.getTime() + myMonitor.myTimeout) - ticks).append(" ms\n");
            	}
            	else {
                	sb.append("\t\t\t").append(e.getDriver().getId()).append(" expires in ").append((e.getTime() + myMonitor.myTimeout) - ticks).append(" ms\n");
            	}
            }
            return sb.toString();
        }
    }
}
