/*
 * Runs put and pop under one monitor over an array of inner Queue instances built in the
 * constructor, and hands placement to put and pop strategies that a subclass supplies. Null items
 * are dropped. A local count of puts minus pops lets pop return null before it consults the
 * strategy.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.collections.Queue;
import com.zalvavio.foundation.collections.fPopStrategy;
import com.zalvavio.foundation.collections.fPutStrategy;
import com.zalvavio.foundation.collections.fQueue;

public abstract class fAbstractMultiQueue<T> implements fQueue<T>
{
    final fQueue[] myQueues;
    private final int myQueueNumber;
    private final int myInitialQueueSize;
    private final fPutStrategy<T> myPutStrategy;
    private final fPopStrategy<T> myPopStrategy;
    private int mySize=0;

    public fAbstractMultiQueue(int queueNumber, int initialQueueSize)
    {
        this.myQueueNumber = queueNumber;
        this.myInitialQueueSize = initialQueueSize;

        myQueues = new fQueue[queueNumber];

        for(int i = 0; i < queueNumber; i++)
        {
            myQueues[i] = new Queue(initialQueueSize);
        }
        // These subclass hooks run from the superclass constructor, after myQueues is filled but
        // before any subclass field initializers have run.
        myPopStrategy =initPopStrategy();
        myPutStrategy =initPutStrategy();
    }

    protected abstract fPopStrategy<T> initPopStrategy();
    protected abstract fPutStrategy<T> initPutStrategy();

    public synchronized void put(T t)
    {
        if(t == null) return;
        myPutStrategy.put(t);
        mySize++;
    }

    public synchronized T pop()
    {
        // An empty count returns null without asking the pop strategy.
        if(mySize==0) return null;
        Object item=myPopStrategy.pop();
        mySize--;
        return (T) item;
    }

    public  synchronized T top()
    {
        return myPopStrategy.top();
    }

    public int size()
    {
        return mySize;
    }

    public int innerQueueCount()
    {
        return myQueueNumber;
    }

    public int innerQueueSize()
    {
        return myInitialQueueSize;
    }
}
