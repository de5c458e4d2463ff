/*
 * Keeps one linked list per priority level, each with a sentinel node, and updates atomic head,
 * tail and next references with compare-and-set instead of locks. put appends to the element's
 * level and counts into a Sequence. pop scans the levels from the highest index down and moves the
 * head past the first real node. top records the node it finds in myPreviousTop, and the next pop
 * returns that element directly instead of scanning. size is the put count minus a plain pop
 * counter.
 */
package com.zalvavio.foundation.collections.multiq;

import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.concurrent.Sequence;

import java.util.concurrent.atomic.AtomicReference;

public class fConcurrentLinkedPriorityQueue<T extends fPrioritized> implements fQueue<T>
{
    private final int myPriorityLevels;

    private final AtomicReference<fLinkedNode<T>>[] myHeads;
    private final AtomicReference<fLinkedNode<T>>[] myTails;
    /**
     * Node last returned by top; the next pop consumes it and clears it.
     */
    private fLinkedNode<T> myPreviousTop;

    private final Sequence putCount;
    /**
     * Plain long updated by pop, unlike the atomic putCount.
     */
    private long pullCount;

    public fConcurrentLinkedPriorityQueue(final int priorityLevels)
    {
        myPriorityLevels = priorityLevels;

        myHeads = new AtomicReference[myPriorityLevels];
        myTails = new AtomicReference[myPriorityLevels];

        putCount = new Sequence();
        pullCount = 0;

        for(int i = 0; i < myPriorityLevels; i++)
        {
            final fLinkedNode<T> node = new fLinkedNode<T>();
            // Each level starts with a sentinel whose next is empty; head and tail both point to
            // it, which marks the list empty.
            node.next = new AtomicReference();

            myHeads[i] = new AtomicReference(node);
            myTails[i] = new AtomicReference(node);
        }
    }

    @Override
    public void put(final T elem)
    {
        if(elem == null) return;

        final fLinkedNode<T> node = new fLinkedNode<T>();
        node.value = elem;
        node.next = new AtomicReference<fLinkedNode<T>>();

        int priority = elem.getPriority();

        // Priorities outside 0..9 go to level 0; for example, priority 12 or -1 is stored in list
        // 0.
        if(priority < 0 || priority > 9)
        {
            priority = 0;
        }

        while(true)
        {
            final fLinkedNode<T> tail = myTails[priority].get();
            final fLinkedNode<T> next = tail.next.get();

            // Rechecks the tail so that a tail and next read across another thread's update are
            // thrown away and the loop retries.
            if(tail == myTails[priority].get())
            {
                if(next == null)
                {
                    // Link the new node after the current tail, then try to swing the tail to it
                    if(tail.next.compareAndSet(next, node))
                    {
                        // This may fail: another thread that sees the lagging tail moves it
                        // forward in the else branch.
                        myTails[priority].compareAndSet(tail, node);
                        putCount.incrementAndGet();
                        break;
                    }
                }
                else
                {
                    // It's in an inconsistent state caused by another thread, set tail to the correct next ref
                    myTails[priority].compareAndSet(tail, next);
                }
            }
        }
    }

    @Override
    public final T pop()
    {
        if(myPreviousTop != null)
        {
            final T elem = myPreviousTop.value;
            int priority = elem.getPriority();

            if(priority < 0 || priority > 9)
            {
                priority = 0;
            }

            // Moves that level's head to the cached node, making it the new sentinel and removing
            // the element that top returned.
            myHeads[priority].set(myPreviousTop);

            myPreviousTop = null;
            pullCount += 1;

            return elem;
        }

        for(int i = (myPriorityLevels - 1); i >= 0; i--)
        {
            final T elem = pop(i);

            if(elem != null)
            {
                pullCount += 1;
                return elem;
            }
        }

        return null;
    }

    public final T pop(int priority)
    {
        while(true)
        {
            final fLinkedNode<T> head = myHeads[priority].get();
            final fLinkedNode<T> tail = myTails[priority].get();
            final fLinkedNode<T> next = head.next.get();

            if (head == myHeads[priority].get())
            {
                // Head equal to tail with a non-null next means a put linked a node but has not
                // yet swung the tail; the tail is moved forward and the loop retries.
                if (head == tail)
                {
                    if (next == null)
                    {
                        return null;
                    }

                    myTails[priority].compareAndSet(tail, next);
                }
                else
                {
                    if (next != null)
                    {
                        // The returned node becomes the new sentinel, and its value reference
                        // stays in the node.
                        myHeads[priority].set(next);
                        return next.value;
                    }
                }
            }
        }
    }

    @Override
    public T top()
    {
        int priorityLevel = (myPriorityLevels - 1);

        while(priorityLevel >= 0)
        {
            while(true)
            {
                final fLinkedNode<T> head = myHeads[priorityLevel].get();
                final fLinkedNode<T> tail = myTails[priorityLevel].get();
                final fLinkedNode<T> next = head.next.get();

                if (head == myHeads[priorityLevel].get())
                {
                    if (head == tail)
                    {
                        if (next == null)
                        {
                            --priorityLevel;
                            break;
                        }
                        else
                        {
                            myTails[priorityLevel].compareAndSet(tail, next);
                        }
                    }
                    else
                    {
                        // Cached so that a following pop removes this same node without scanning
                        // again.
                        myPreviousTop = next;

                        if(myPreviousTop != null)
                        {
                            return myPreviousTop.value;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    public int size()
    {
        // Puts minus pops, narrowed to int; for example, 7 puts and 3 pops give 4.
        final long size = putCount.get() - pullCount;

        return (int)size;
    }

    private static final class fLinkedNode<T>
    {
        T value;
        AtomicReference<fLinkedNode<T>> next;
    }
}
