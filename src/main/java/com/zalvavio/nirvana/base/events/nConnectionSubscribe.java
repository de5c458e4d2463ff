package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;

import java.io.IOException;

/**
 * Used to indicate to the server to register the client for connection oriented events. The event
 * is initiated by the client to the server and is received by client connections.
 */
public class nConnectionSubscribe extends nCachedChannelAttributes
{
    private boolean myUpdateFlag;

    /**
     * Used for deserialisation. The update flag stays false until performRead sets it.
     */
    public nConnectionSubscribe()
    {
        super(nEventFactory.USER_CONNECTION_REQUEST);
    }

    /**
     * Constructs a <CODE>nConnectionSubscribe</CODE> object.
     * 
     * @param attr the attributes that were received
     * @param changed true if the attributes have changed, false otherwise
     */
    public nConnectionSubscribe(nChannelAttributes attr, boolean changed)
    {
        // attr must not be null. Only its unique id is passed to the superclass.
        super(nEventFactory.USER_CONNECTION_REQUEST, attr.getUniqueId());
        myUpdateFlag = changed;
        // Events built here start asynchronous; setSynchronous can change that.
        this.isSync = false;
    }

    /**
     * Used to determine if the <CODE>nChannelAttributes</CODE> this structure contains,
     * represents a new, updated, or deleted object.
     * 
     * @return true if the object is updated or new, false if the object is deleted
     */
    public boolean getUpdateFlag()
    {
        return myUpdateFlag;
    }

    /**
     * Sets whether this event is synchronous; the event is created asynchronous.
     * 
     * @param synch should the event be synchronous or not.
     */
    public void setSynchronous(boolean synch)
    {
        this.isSync = synch;
    }

    /**
     * Returns a string describing this event.
     * 
     * @return the event identifier
     */
    public String getEventName()
    {
        return "Connection Listener";
    }

    /**
     * Read the fields of this event from the specified serialized form.
     * 
     * @param in the <code>fEventInputStream</code> object to read from.
     */
    protected void performRead(fEventInputStream in) throws IOException
    {
        super.performRead(in);
        // A single boolean after the superclass fields, matching performWrite.
        myUpdateFlag = in.readBoolean();
    }

    /**
     * Write the fields of this event to the specified serialized form.
     * 
     * @param out the <code>fEventOutputStream</code> object to write to.
     */
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        super.performWrite(out);
        out.writeBoolean(myUpdateFlag);
    }
}
