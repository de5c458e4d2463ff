package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.nirvana.base.nConstants;
import com.zalvavio.nirvana.client.nDataGroup;
import com.zalvavio.nirvana.client.nDataGroupDeletedException;
import com.zalvavio.nirvana.client.nDataGroupListener;
import com.zalvavio.nirvana.client.nDataStream;

import java.util.Iterator;

/**
 * Contains functions that notify a data group's parents about 
 * new or deleted streams.
 * <p>
 * Also contains utility functions for determining if notifications should take place.
 * <p>
 * These functions should be considered off-limits to application developers.
 */

class ParentDataGroupNotifier
{
    /**
     * Abstract class defining a strategy for the correct type of notification.
     */
    
    private static abstract class Notifier
    {
        /**
         * Each strategy maps to one listener callback. The added strategy ignores isContent.
         */
        abstract void notifyParent(nDataGroupListener parent, nDataGroup parentGroup,
                                   nDataStream childStream, boolean isContent) 
                                   throws nDataGroupDeletedException ;
    }
    
    private static final Notifier DATA_STREAM_DELETED_NOTIFIER = new Notifier()
	{
	    void notifyParent(nDataGroupListener parent, nDataGroup parentGroup,
	                             nDataStream childStream, boolean isContent)
        	throws nDataGroupDeletedException
	    {
	        // The group size passed is read from the parent at the moment of notification.
	        parent.deletedStream(parentGroup, childStream, parentGroup.size(), isContent);
	    }
	};
	
    private static final Notifier DATA_STREAM_ADDED_NOTIFIER = new Notifier()
	{
	    void notifyParent(nDataGroupListener parent, nDataGroup parentGroup,
                             nDataStream childStream, boolean isContent)
        	throws  nDataGroupDeletedException
	    {
	        parent.addedStream(parentGroup, childStream, parentGroup.size());
	    }
	};
 
    
    /**
     * Helper function that notifies a non-root data groups parent data groups using the right notification strategy.
     * Every given parent, other than the data group itself, that contains the updated data group directly or
     * through its child groups is notified if it has a listener.
     */
    
    private static void notifyParents(Iterator<nDataGroup> parents, nDataGroup dataGroup, Notifier notifier, 
            nDataStream stream, boolean isPublished, nDataGroupManagerHelper dataGroupManager) 
    {
        while (parents.hasNext()) 
        {
            nDataGroup parentDataGroup = parents.next();
            // Groups are compared by name, so the updated group itself is skipped even if given as
            // a separate object.
            if (!parentDataGroup.getName().equals(dataGroup.getName())) 
            {
                try 
                {
                    // A parent is notified only if it holds the group directly or through a
                    // descendant, and only when it has a listener.
                    boolean shouldNotify = shouldNotify(parentDataGroup, dataGroup);
                    if (shouldNotify) 
                    {
                        nDataGroupListener listener = dataGroupManager.getListener(parentDataGroup);
                        if (listener != null) {
                        	notifier.notifyParent(listener, parentDataGroup, stream, isPublished);
                        }
                    }
                }
                catch (nDataGroupDeletedException e)
                {
                    // A deleted parent is logged, and the remaining parents are still processed.
                    nConstants.logger.warn(e);
                }
            }
        }
    }
    
    /**
     * Helper method that notifies ancestors of a data groups parents about the addition of a new data stream.
     */
    static void notifyStreamAdded(final Iterator<nDataGroup> parents, nDataGroup dataGroup, nDataStream newStream, 
            boolean isPublished, nDataGroupManagerHelper dataGroupManager) 
    {
        notifyParents(parents, dataGroup, DATA_STREAM_ADDED_NOTIFIER, newStream, isPublished, dataGroupManager);
    }
    
    
    /**
     * Helper method that notifies ancestors of a data groups parents about the deletion of a data stream.
     */
    static void notifyStreamDeleted(final Iterator<nDataGroup> parents, nDataGroup dataGroup, nDataStream deletedStream, 
            boolean isPublished, nDataGroupManagerHelper dataGroupManager) 
    {
        notifyParents(parents, dataGroup, DATA_STREAM_DELETED_NOTIFIER, deletedStream, isPublished, dataGroupManager);
    }
    
    
    /**
     * Determine whether a datagroup updates notification to the root data group need to take place
     */
    
    private static boolean shouldNotify(final nDataGroup rootGroup, final nDataGroup group) 
            throws nDataGroupDeletedException
    {
        //Base case
        if (rootGroup.contains(group)) 
        {
            return true;
        }
        //Recursive case
        else
        {
            boolean childContains = false;
            // The recursion ends only if the group hierarchy is acyclic.
            for (Iterator<nDataGroup> iter = rootGroup.getGroups(); iter.hasNext();)
            {
                // The || skips the recursive call once a match is found, although the iterator is
                // still walked to the end.
                childContains = childContains || shouldNotify(iter.next(), group);
            }
            return childContains;
        }
    }
}
