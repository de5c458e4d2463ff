/*
 * Keeps one singly linked list per priority level, each starting from a sentinel node, with
 * separate head and tail locks so a producer and a consumer on the same level do not block each
 * other. put appends at the tail of the element's level. pop and top scan from the highest level
 * down and take or read the first element after a sentinel. An atomic counter tracks the element
 * count across all levels.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fQueue;

import java.util.concurrent.atomic.AtomicInteger;

public class fBlockingLinkedPriorityQueue implements fQueue<fPrioritized>
{
    private final int myPriorityLevels;
    private final fLinkedPriorityNode<fPrioritized>[] myHeads;
    private final fLinkedPriorityNode<fPrioritized>[] myTails;
    private final Object[] myHeadLocks;
    private final Object[] myTailLocks;
    private final AtomicInteger mySize;

    public fBlockingLinkedPriorityQueue(final int priorityLevels)
    {
        myPriorityLevels = priorityLevels;
        mySize = new AtomicInteger();
        myHeads = new fLinkedPriorityNode[myPriorityLevels];
        myTails = new fLinkedPriorityNode[myPriorityLevels];

        myHeadLocks = new Object[myPriorityLevels];
        myTailLocks = new Object[myPriorityLevels];

        for(int i = 0; i < myPriorityLevels; i++)
        {
            myHeads[i] = new fLinkedPriorityNode();
            myTails[i] = myHeads[i];

            myHeadLocks[i] = new Object();
            myTailLocks[i] = new Object();
        }
    }

    @Override
    public void put(final fPrioritized elem)
    {
        if(elem == null) return;

        final fLinkedPriorityNode<fPrioritized> node = new fLinkedPriorityNode();
        node.value = elem;
        int priority = elem.getPriority();

        // Priorities are 1-based: priority p goes to index p - 1, so p must lie in
        // 1..myPriorityLevels; for example, priority 3 with 5 levels uses list 2.
        priority -= 1;

        synchronized(myTailLocks[priority])
        {
            myTails[priority].next = node;
            myTails[priority] = node;
        }
        // The size counter is atomic, so it can be updated outside the tail lock
        mySize.incrementAndGet();
    }

    @Override
    public fPrioritized pop()
    {
        fLinkedPriorityNode<fPrioritized> node = null;
        int priorityLevel = (myPriorityLevels - 1);

        while(priorityLevel >= 0)
        {
            synchronized(myHeadLocks[priorityLevel])
            {
                node = myHeads[priorityLevel].next;
                if(node == null)
                {
                    --priorityLevel;
                    continue;
                }
                // Update the head node and
                // advance the references to
                // the very next node
                myHeads[priorityLevel] = node;
                final fPrioritized elem = node.value;
                node.value = null;
                mySize.decrementAndGet();

                return elem;
            }

        }
        return null;
    }

    @Override
    public fPrioritized top()
    {
        int priorityLevel = (myPriorityLevels -1);

        while(priorityLevel >= 0)
        {
            // Reads without the head lock, so a concurrent pop may take this element before the
            // caller uses it.
            final fLinkedPriorityNode<fPrioritized> node = myHeads[priorityLevel].next;
            if(node == null)
            {
                --priorityLevel;
                continue;
            }
            return node.value;

        }
        return null;
    }

    @Override
    public int size()
    {
        return mySize.get();
    }

    private class fLinkedPriorityNode<T>
    {
        private T value;
        /**
         * Volatile so that a node linked by put under the tail lock is seen by pop, which holds
         * only the head lock.
         */
        private volatile fLinkedPriorityNode<T> next;
    }
}
