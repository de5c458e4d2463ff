package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.ByteArrayWrapper;
import com.zalvavio.foundation.io.fBaseConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 *
 * <p>
 * Internal base Nirvana class
 *<p>
 *
 */
public class nConnectionList {
    /**
     * Keyed by connection ID in insertion order. Putting an existing ID again replaces the value
     * but keeps its original position.
     */
    protected LinkedHashMap<String, Object> myList=new LinkedHashMap<String,Object>();
    /**
     * Set by this class's methods that change myList. It tells getIterator that myConnArray must
     * be rebuilt.
     */
    protected volatile boolean hasChanged;
    /**
     * Maps a subject key to the connections attached to it, keyed by ID. removeUser drops a
     * subject once its map is empty.
     */
    private LinkedHashMap<ByteArrayWrapper, LinkedHashMap<String, fBaseConnection>> mySubjectList=new LinkedHashMap<ByteArrayWrapper,LinkedHashMap<String, fBaseConnection>>();
    /**
     * Cached copy of myList's values served by getIterator. It is null until the first rebuild.
     */
    protected fBaseConnection[] myConnArray;

    public synchronized void clear()
    {
        myList.clear();
        for(LinkedHashMap<String,fBaseConnection> l : mySubjectList.values()){
            l.clear();
        }
        mySubjectList.clear();
        hasChanged=true;
    }

    /**
     * <p>
     * Add a user to a group
     * @param user the user to add
     */
    public synchronized void put(fBaseConnection user)
    {
        myList.put(user.getID(), user);
        hasChanged=true;
    }
    /**
     * <p>
     * Remove a user from the list
     * @param id the id to remove
     * @return the connection removed
     */
    public synchronized fBaseConnection remove(String id, ByteArrayWrapper sub)
    {
        // hasChanged is set even when id is absent, which costs only an extra rebuild.
        hasChanged=true;
        return (fBaseConnection)myList.remove(id);
    }

    /**
     * <p>
     * Remove a user from the subject list
     * @param id the id to remove
     * @param sub The subject that this connection is attached to
     */
    public synchronized void removeUser(String id, ByteArrayWrapper sub)
    {
        LinkedHashMap<String,fBaseConnection> subList=mySubjectList.get(sub);
        if (subList!=null){
            subList.remove(id);
            if (subList.size()==0)
                mySubjectList.remove(sub);
        }
    }

    /**
     * Values that are not fBaseConnection are skipped, so the result can be shorter than tocon.
     * The order follows the map.
     */
    public fBaseConnection[] toConnectionArray(LinkedHashMap<String,Object> tocon)
    {
        ArrayList<fBaseConnection> list = new ArrayList<>();
        Collection<Object> tmp = tocon.values();
        Iterator<Object> it = tmp.iterator();
        while(it.hasNext()) {
            Object elt = it.next();
            if (elt instanceof fBaseConnection)
                list.add((fBaseConnection)elt);
        }
        fBaseConnection toReturn[]=new fBaseConnection[list.size()];
        for(int count=0;count<list.size();count++) {
            toReturn[count]=list.get(count);
        }
        return toReturn;
    }

    /**
     * <p>
     * Get a connection from the list
     * @param id the id to get
     * @return the connection, or null if not found
     */
    public fBaseConnection get(String id)
    {
        return (fBaseConnection) myList.get(id);
    }

    /**
     * <p>
     * Does the connection exist ?
     * @param id
     * @return
     */
    public boolean contains(String id)
    {
        return myList.containsKey(id);
    }


    /**
     * <p>
     * Return the size of this list
     * @return
     */
    public int size()
    {
        return myList.size();
    }

    /**
     * <p>
     * Group iterators are not supported, always returns null
     * @return
     */
    public Iterator[] getGroupIterator()
    {
        return null;
    }

    /**
     * <p>
     * Return the current <code>Iterator</code>
     * @return
     */
    public Iterator getIterator()
    {
        // Rebuilds the snapshot only after a change; otherwise every caller shares the same array.
        // Before any change myConnArray is null, which ConnectionIterator treats as empty.
        if (hasChanged)
        {
            synchronized(this)
            {
                myConnArray=new fBaseConnection[myList.size()];
                Iterator it =myList.values().iterator();
                int idx=0;
                while(it.hasNext())
                {
                    myConnArray[idx]=(fBaseConnection)it.next();
                    idx++;
                }
                hasChanged=false;
            }
        }
        return new ConnectionIterator(myConnArray);
    }

    /**
     * <p>
     * Get an iterator for a particular subject
     * @param sub
     * @return
     */
    public Iterator<fBaseConnection> getIterator(ByteArrayWrapper sub)
    {
        // Returns null, not an empty iterator, when nothing is attached to sub.
        LinkedHashMap<String, fBaseConnection> subList=mySubjectList.get(sub);
        if (subList!=null)
            return subList.values().iterator();
        else
            return null;
    }


    /**
     * <p>
     * Rotate this circular list, used in round robin fashion...
     */
    public synchronized void rotate()
    {
        // Moves the first entry to the end, so [a,b,c] becomes [b,c,a]. The entry is removed first
        // because a put on an existing key would keep its position. An empty list is left as it
        // is.
        Iterator it =myList.entrySet().iterator();
        if (it.hasNext())
        {
            Map.Entry<String, Object> entry=(Map.Entry<String, Object>) it.next();
            it.remove();
            myList.put(entry.getKey(), entry.getValue());
        }
        hasChanged=true;

    }

    /**
     * <p>Add to this subject list
     * @param user
     */
    protected synchronized void addToSubjectList(fBaseConnection user)
    {
        LinkedHashMap<String, fBaseConnection> list=mySubjectList.get(user.getSubject().getUserByteWrapper());
        if (list==null)
        {
            list = new LinkedHashMap<>();
            mySubjectList.put(user.getSubject().getUserByteWrapper(), list);
        }
        list.put(user.getID(), user);
    }

    /**
     * Once hasNext returns false the cursor resets to zero, so the same iterator can walk the
     * array again.
     */
    static class ConnectionIterator implements Iterator
    {
        int myIndx=0;
        int count=0;
        fBaseConnection myCons[];
        public ConnectionIterator(fBaseConnection cons[])
        {
            myCons=cons;
        }
        public boolean hasNext() {
            boolean toret=(myCons!=null && myCons.length>0 && count<myCons.length);
            if (!toret)
            {
                myIndx=0;
                count=0;
            }
            return toret;
        }

        public Object next() {
            count++;
            return myCons[myIndx++];
        }

        public void remove() {

        }
    }
}
