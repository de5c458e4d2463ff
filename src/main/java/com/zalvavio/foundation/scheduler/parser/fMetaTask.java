/*
 * Holds a parsed task call: a name and an ordered queue of string parameters. getParameters,
 * toString and writeExternal all work on copies made by copyQ, so the stored queue is never
 * consumed. The same task can therefore be linked or printed any number of times.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;

public class fMetaTask implements fExternalable
{
    private String myName;
    private Queue<String> myParameters;

    public fMetaTask()
    {
        myParameters = new LinkedList<String>();
        myName = "";
    }

    /**
     * The queue passed in is stored as given, not copied.
     */
    public fMetaTask(String name,Queue<String> params)
    {
        myName = name;
        myParameters = params;
    }

    public String getName()
    {
        return myName;
    }

    public Queue<String> getParameters(String name)
    {
        return copyQ(name);
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(" ").append(myName).append(" (");
        Queue<String> params = copyQ(null);
        boolean first = true;
        // Joins the parameters with commas and no spaces. Name f with ("a","b") prints " f (a,b)".
        while ( params.size() !=0)
        {
            if ( first == false )
            {
                sb.append(",");
            }
            sb.append(params.poll().toString());
            if ( first ) {first = false;}
        }
        sb.append(")\n");
        return sb.toString();
    }

    public void readExternal(fEventInputStream stream) throws IOException
    {
        myName = stream.readString();
        int countOfParms = stream.readInt();
        for (int i=0;i<countOfParms;i++)
        {
            myParameters.add(stream.readString());
        }
    }

    public void writeExternal(fEventOutputStream stream) throws IOException
    {
        stream.writeString(myName);
        // The count goes first so readExternal knows how many strings follow.
        stream.writeInt(myParameters.size());
        Queue<String> copy = copyQ(null);
        while(copy.size()!=0)
        {
            stream.writeString(copy.poll());
        }
    }

    private Queue<String> copyQ(String name)
    {
        // Copies the queue in order and then prepends the name if one is given. Parameters
        // ("a","b") with name "S" give ("S","a","b"), and a null name adds nothing.
        LinkedList<String> temp = new LinkedList<String>(myParameters);
        if ( name != null)
        {
            temp.addFirst(name);
        }
        return temp;
    }
}
