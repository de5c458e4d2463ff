/*
 * Holds one parsed scheduler: its name, an initialise block of tasks, a list of triggers and a
 * trace flag. toString prints this state back as scheduler source, and it can be written to or
 * read from an event stream. The stream holds the name, then the count and entries of the
 * initialise block, then the count and entries of the triggers. The trace flag is not written to
 * the stream.
 */
package com.zalvavio.foundation.scheduler.parser;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;
import java.util.Vector;

public class fMetaNamespace implements fExternalable
{
    private String myName;
    private final Vector<fMetaTrigger> myActions;
    private final Vector<fMetaTask> myInitBlock;
    /**
     * fLinker copies this flag onto every task and trigger it creates for the namespace.
     */
    private boolean traceEnable = false;

    public fMetaNamespace()
    {
        myName = "";
        myInitBlock = new Vector<fMetaTask>();
        myActions = new Vector<fMetaTrigger>();
    }

    public fMetaNamespace(String name)
    {
        this();
        myName = name;
    }

    public void setName(String s)
    {
        myName = s;
    }

    public boolean isTraceEnable()
    {
        return traceEnable;
    }

    public void setTraceEnable(boolean traceEnable)
    {
        this.traceEnable = traceEnable;
    }

    public void addTrigger(fMetaTrigger trigger)
    {
        myActions.addElement(trigger);
    }

    public void addInitTask(fMetaTask task)
    {
        myInitBlock.addElement(task);
    }

    /**
     * Returns the stored list itself as a raw Vector, so adding to the result changes this
     * namespace. fLinker reads it as Vector<fMetaTask>.
     */
    public Vector getInitialTasks()
    {
        return myInitBlock;
    }

    public Vector getTrigger()
    {
        return myActions;
    }

    public String getName()
    {
        return myName;
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // A namespace "S" with one initial task t and no parameters prints "scheduler S{",
        // "initialise {", " t ()", "}", "}" on separate lines.
        sb.append("scheduler ").append(getName()).append("{\n");
        if(myInitBlock.size()!=0)
        {
            sb.append("initialise {\n");
            for (int i=0;i<myInitBlock.size();i++)
                sb.append(myInitBlock.elementAt(i).toString());
            sb.append("}\n");
        }
        if ( myActions.size() != 0)
        {
            for(int i=0; i< myActions.size(); i++)
                sb.append(myActions.elementAt(i).toString());
        }
        sb.append("}\n");
        return sb.toString();
    }

    public void readExternal(fEventInputStream stream) throws IOException
    {
        // Entries are appended to the existing lists, so reading into a non-empty namespace keeps
        // the old ones. The read order must match writeExternal.
        myName = stream.readString();
        int sizeOfInitialBlock = stream.readInt();
        for (int i=0;i<sizeOfInitialBlock;i++)
        {
            fMetaTask metaTask = new fMetaTask();
            metaTask.readExternal(stream);
            myInitBlock.addElement(metaTask);
        }
        int sizeOfActions = stream.readInt();
        for (int i=0; i < sizeOfActions;i++)
        {
            fMetaTrigger trigger = new fMetaTrigger();
            trigger.readExternal(stream);
            myActions.addElement(trigger);
        }
    }

    public void writeExternal(fEventOutputStream stream) throws IOException
    {
        stream.writeString(myName);
        stream.writeInt(myInitBlock.size());
        for (int i=0; i < myInitBlock.size();i++)
        {
            fMetaTask metaTask = myInitBlock.elementAt(i);
            metaTask.writeExternal(stream);
        }
        stream.writeInt(myActions.size());
        for (int i=0; i < myActions.size();i++)
        {
            fMetaTrigger trigger = myActions.elementAt(i);
            trigger.writeExternal(stream);
        }
    }
}
