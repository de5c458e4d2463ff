package com.zalvavio.foundation.base;

import java.util.List;

/**
 * Interface definition for a class that is capable of handling notifications that events 
 * stored in a fileStore have been deleted by a management task.
 */
public interface fAutoDeleteEventListener
{

	/**
	 * This method is invoked when a range of events stored in a filestore have been deleted.
	 * 
	 * @param start the first deleted event id
	 * @param end the last deleted event id
	 */
	public void eventsDeletedByManagementTask( long start, long end );

	/**
	 * This method is invoked when the listed events stored in a filestore have been deleted.
	 * 
	 * @param eventIds the ids of the deleted events
	 */
	public void eventsDeletedByManagementTask(List<Long> eventIds);
	
}
