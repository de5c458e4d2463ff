package com.zalvavio.foundation.threads;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;

import java.io.IOException;

/**
 * Generic queue interface, implementations define how the entity interacts 
 * with what 'handler' is listening to it.
 * 
 */
public class fProcessQueue
{
    /**
     * Base class: the plain version hands every event straight to the handler on the caller's
     * thread, with no queueing.
     */
    protected fQueueHandler myHandler;
    /**
     * Package-private so subclasses in this package compare against it directly. The setters take
     * effect at the next push or pop.
     */
    int myLowWaterMark;
    /**
     * -1 disables high-water-mark suspension in the subclasses.
     */
    int myHighWaterMark;

    /**
     * Constructor, generic implementation 
     * @param handler which is a callback handler
     * @param LWM low watermark
     * @param HWM high watermark
     */
    public fProcessQueue(fQueueHandler handler, int LWM, int HWM)
    {
        myHandler=handler;
        myLowWaterMark=LWM;
        myHighWaterMark=HWM;
    }
    
    /**
     * @return the handler thats processing the queue data
     */
    public fQueueHandler getHandler(){return myHandler;}

    /**
     * @return the length of the queue
     */
    public int length(){return 0;}
    
    /**
     * @return the size of the queue
     */
    public long size(){return 0;}
    
    /**
     * @return true if the queue is suspended
     */
    public boolean isSuspended(){return false;}
    
    public void push(fBaseEvent p_object){push(p_object,true);}
    
    public void push(fBaseEvent p_object, boolean p_okToDemux)
    {
        // The count is always 0 because nothing is queued. Exceptions are caught and logged here,
        // never thrown to the caller.
        try { myHandler.processObject(p_object,0,true); }
        catch(IOException e){}
        catch(Throwable t)
        {
            fConstants.logger.error("ProcessQueue push -  unhandled exception : " + t);
            fConstants.logger.debug(t);
        }
    }
    
    /**
     * Closes the queue; the base implementation does nothing
     */
    public void close(){}
    
    /**
     * @return the current high watermark
     */
    public int getHighWaterMark(){ return myHighWaterMark; }
    
    /**
     * @return the current low watermark
     */
    public int getLowWaterMark(){ return myLowWaterMark; }
    
    /**
     * @param hm the high watermark
     */
    public void setHighWaterMark(int hm){ myHighWaterMark = hm; }
    
    /**
     * @param lm the low watermark
     */
    public void setLowWaterMark(int lm){ myLowWaterMark = lm; }
}
