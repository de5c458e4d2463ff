/*
 * Holds connections in a copy-on-write array behind an AtomicReference. Readers take the current
 * array without locking. Writers build a new array and swap it in with compareAndSet, retrying if
 * another writer changed it first. put appends, or prepends when the instance was built reversed;
 * remove matches by reference, while removeConnection matches by ID, exactly first and then by
 * prefix. Lookups, size, getArray and iteration all read one snapshot, and the subject-keyed
 * interface methods leave the array untouched.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public class nConnectionArray implements nConnectionCollection {
    
    /**
     * Every stored array is treated as immutable; each change replaces it with a new one, so a
     * reference handed out by getArray never changes underneath its holder.
     */
    protected final  AtomicReference<fBaseConnection []> myArrayRef;
    /**
     * When true, put prepends, so the newest connection comes first.
     */
    protected final boolean isReversed; 
    protected final String myFilter;
    
    @Override
    public final nConnectionCollection getInstance()
    {
        return this;
    }
    
    public String getFilter()
    {
        return myFilter;
    }
    
    public nConnectionArray(String filter, boolean isReversed) {
        this.myArrayRef = new AtomicReference<fBaseConnection[]>(new fBaseConnection[0]);
        this.isReversed = isReversed;
        this.myFilter=filter;
    }
    
    /**
     * Both instances start from the same array object. Because every change swaps in a new array,
     * later changes to one do not show up in the other.
     */
    public nConnectionArray(nConnectionArray source) {
        this.myArrayRef = new AtomicReference<fBaseConnection[]>(source.myArrayRef.get());
        this.isReversed = source.isReversed;
        this.myFilter=source.myFilter;
    }
    
    
    /**
     * Iterates the array current at this call, so concurrent puts and removes do not affect an
     * iteration already under way.
     */
    public final Iterator<fBaseConnection> iterator()
    {
        return new fConnectionIterator(this.getArray());
    }
    
    public static final class fConnectionIterator implements Iterator<fBaseConnection>
    {
        private fBaseConnection array[];
        private int idx;
        public fConnectionIterator(fBaseConnection array[])
        {
            this.array=array;
            this.idx=0;
        }
    
        public boolean hasNext()
        {
            return idx<array.length;
        }
        
        public fBaseConnection next()
        {
            return array[idx++];
        }
        
        public void remove()
        {
            
        }
    }   
    
    
    @Override
    public final fBaseConnection[] getIterator(ByteArrayWrapper sub)
    {
        return new fBaseConnection[0];
    }
    
    @Override
    public final void removeSubjectConnection(String cid,ByteArrayWrapper sub, fBaseConnection user)
    {
        
    }
    
    @Override
    public final void addToSubjectList(fBaseConnection user)
    {
        
    }
    
    @Override
    public final int size()
    {
        return this.myArrayRef.get().length;
    }
    
    public boolean put(fBaseConnection user)
    {
        // With isReversed, putting A then B gives [B, A]; without it, [A, B].
        return (isReversed?addAtStart(user):addAtEnd(user));   
    }
    
    public void put(fBaseConnection[] users)
    {
        for (int j=0;j<users.length;j++)
        {
            this.put(users[j]);
        }
    }
    

    /**
     * Removes only the first element identical to user, compared with ==, and returns false if
     * there is none or the array is empty.
     */
    public boolean remove(fBaseConnection user)
    {
        for(;;)
        {
            fBaseConnection [] a = this.myArrayRef.get();
            
            if (a.length==0)
            {
                return false;
            }
            int len = a.length;
            // The copy is one shorter because exactly one element is dropped if a match is found.
            fBaseConnection prev[] = new fBaseConnection[len-1];
            int end = 0;
            
            int j=0;
            fBaseConnection old = null;
            // copy the elements before the match
            for (;j<len;j++)
            {
                fBaseConnection up = a[j];
                if (user==up)
                {
                    old=a[j];
                    break;
                }
                else
                {
                    // Without this guard, an array with no match would write its last element past
                    // the end of prev.
                    if (end<prev.length)
                    {
                        prev[end++]=up;
                    }
                }
            }
            if (old==null)
            {
                return false;
            }
            
            // Example: removing B from [A, B, C, D] gives j=1 and prev=[A, _, _]; copying a[2..3]
            // into prev[1..2] yields [A, C, D]. If the match is the last element, there is nothing
            // to copy.
            if (j<len-1)
            {
                // copy the elements after the match
                // arraycopy(Object[] src,int src_position,Object[] dst,int dst_position,int length)
                System.arraycopy(a, j+1, prev, j, prev.length - j);
            }
            // The swap fails if another writer replaced the array since it was read; the loop then
            // redoes the work on the newer array.
            if (this.myArrayRef.compareAndSet(a, prev))
            {
                return true;
            }
        }
    }
    
    
    /**
     * Removes and returns the first connection whose ID equals cid ignoring case, or else the
     * first whose ID starts with cid (case-sensitive). Returns null if neither matches. sub and
     * conn are not used.
     */
    public fBaseConnection removeConnection(String cid, ByteArrayWrapper sub, fBaseConnection conn)

    {
        for(;;)
        {
            fBaseConnection [] a = this.myArrayRef.get();
            
            if (a.length==0)
            {
                return null;
            }
            int len = a.length;
            fBaseConnection prev[] = new fBaseConnection[len-1];
            int end = 0;
            int j=0;
            fBaseConnection old = null;
            
            // exact (case-insensitive) match first
            for (;j<len;j++)
            {
                fBaseConnection up = a[j];
                if (up.getID().equalsIgnoreCase(cid))
                {
                    old=a[j];
                    break;
                }
                else
                {
                    if (end<prev.length)
                    {
                        prev[end++]=up;
                    }
                }
            }
            
            // Example: with IDs "abc1" and "abc2" and cid "abc", no exact match exists, so "abc1"
            // is removed. The second pass overwrites prev from the start.
            if (old==null)
            {
                // fall back to a prefix match
                end = 0;
                   
                for (j=0;j<len;j++)
                {
                    fBaseConnection up = a[j];
                    if (up.getID().startsWith(cid))
                    {
                        old=a[j];
                        break;
                    }
                    else
                    {
                        if (end<prev.length)
                        {
                            prev[end++]=up;
                        }
                    }
                }
                if (old==null)
                {
                    return null;
                }
            }
            
            if (j<len-1)
            {
                // copy the elements after the match
                // arraycopy(Object[] src,int src_position,Object[] dst,int dst_position,int length)
                System.arraycopy(a, j+1, prev, j, prev.length - j);
            }
            if (this.myArrayRef.compareAndSet(a, prev))
            {
                return old;
            }
        }
    }
    

    /**
     * A connection argument is matched by its ID; any other object is compared with equals against
     * each ID, so a String ID works. Returns the first match, or null.
     */
    public fBaseConnection get(Object conn)
    {
        
        fBaseConnection [] a = this.myArrayRef.get();
        
        for (int j=0;j<a.length;j++)
        {
            if (conn instanceof fBaseConnection)
            {
                if (((fBaseConnection)conn).getID().equals(a[j].getID()))
                {
                    return a[j];
                }
            }
            else
            {
                if (conn.equals(a[j].getID()))
                {
                    return a[j];
                }
            }
        }
        
        return null;
    }
    @Override
    public fBaseConnection getConnection(Object cid)
    {
        return get(cid);
    }
    
    @Override
    public final boolean containsConnection(Object cid)
    {
        fBaseConnection tmp= getConnection(cid);
        return (tmp!=null);
    }
    
    public boolean contains(Object user)
    {
        return (get(user)!=null);
    }
    
 
    public fBaseConnection[] getArray()
    {
        return this.myArrayRef.get();
    }
    
    @Override
    public nConnectionArray[] getConnectionArrays()
    {
        return null;
    }
    
    public void clear()
    {
        // lazySet publishes the empty array without an immediate memory fence, so another thread
        // may briefly still see the old contents.
        this.myArrayRef.lazySet(new fBaseConnection[0]);
    } 
    
    
    /**
     * Copies all existing elements into a one-longer array and places user in the last slot.
     */
    private final boolean  addAtEnd(fBaseConnection user)
    {
        for(;;)
        {
            fBaseConnection[] oldarray = this.myArrayRef.get();
            int len = oldarray.length;
            
            fBaseConnection[] newarray = new fBaseConnection[len+1];
            // arraycopy(Object[] src,int src_position,Object[] dst,int dst_position,int length)
            System.arraycopy(oldarray,0,newarray , 0, oldarray.length);

            newarray[len]=user;
            if (this.myArrayRef.compareAndSet(oldarray, newarray))
            {
                return true;
            }
        }
    }
    
    /**
     * Shifts the existing elements up by one and places user at index 0.
     */
    private final boolean addAtStart(fBaseConnection user)
    {
        for(;;)
        {
            fBaseConnection [] tmparr= this.myArrayRef.get();
            fBaseConnection [] newarray= new fBaseConnection[tmparr.length+1];
            System.arraycopy(tmparr, 0, newarray, 1, tmparr.length);
            newarray[0]=user;
            if (this.myArrayRef.compareAndSet(tmparr, newarray))
            {
                return true;
            }
        }
    }
    
}
