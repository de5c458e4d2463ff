package com.zalvavio.foundation.io;

/**
 * This interface allows the Connection to notify users based on 
 * specific events relating to queue sizes
 * <p>
 */
public interface fConnectionQueueListener
{
       
        /**
         * This method is called when the Connection Queue 
         * has reached the LWM after being over it
         *
         * @param aLWMValue
         */
        public void reachedLWM( long aLWMValue, int aQueueLength);
        
        /**
         * This method is called when the Connection Queue 
         * has reached the HWM after being under it
         *
         * @param aHWMValue
         */
        public void reachedHWM( long aHWMValue, int aQueueLength);
        
        /**
         * This method is called when a publish to a channel has waited
         * for too long
         *
         * @param maxBlockMS
		 * @param aQueueSize
		 * @param anOutEventsCount
		 * @param anInEventsCount
         */
        public void reachedAccessWaitLimit(long maxBlockMS,int aQueueSize,long anOutEventsCount, long anInEventsCount );
        
		/**
         * This method is called when the PUSH event has waited
         * for too long
         *
         * @param maxBlockMS
		 * @param aQueueSize
		 * @param anOutEventsCount
		 * @param anInEventsCount
         */
        public void reachedPushWaitLimit(long maxBlockMS,int aQueueSize,long anOutEventsCount, long anInEventsCount);
        
        /**
         * This method is called when the entire queue has waited
         * for too long
         *
         * @param maxBlockMS
		 * @param aQueueSize
		 * @param anOutEventsCount
		 * @param anInEventsCount
         */
        public void reachedQueueBlockLimit(long maxBlockMS,int aQueueSize,long anOutEventsCount, long anInEventsCount);
        
        /**
         * This method is called when a blocked queue is writing again
         *
         * @param maxBlockMS
		 * @param aQueueSize
		 * @param anOutEventsCount
		 * @param anInEventsCount
         */
        public void queueUnBlocked(long maxBlockMS,int aQueueSize,long anOutEventsCount, long anInEventsCount);

}
