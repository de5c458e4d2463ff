/*
 * Wraps the base consume event with client-facing accessors. Channel names, timestamp and
 * publisher details are read from the inherited channel and header, and fall back to null or 0
 * when either is absent. Attributes are built lazily and cached; when the event has no header,
 * getAttributes creates one and installs it on the event, so the subscriber setters always have a
 * header to write into. The protected overrides only delegate to the base class, and create builds
 * a copy that reuses the source's properties and channel but carries new data.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;

/** 
 * Class used for representing a single consumed event.
 *
 */

public class nConsumeEvent extends com.zalvavio.nirvana.base.nConsumeEvent
{
    /**
     * Cached by getAttributes so repeated calls return the same object; setAttributes replaces it
     * directly.
     */
    private nEventAttributes myAttributes;

    public nConsumeEvent(byte[] eventTagData, byte[] eventData)
    {
        super(eventTagData, eventData);
    }
    
    public nConsumeEvent(String eventTag, byte[] eventData)
    {
        super(eventTag, eventData);
    }

    public nConsumeEvent(nEventProperties props, byte[] eventData)
    {
        // No tag is supplied, so the base three-argument constructor receives null for it.
        super(null, props, eventData);
    }

    public nConsumeEvent(String eventTag, nEventProperties props, byte[] eventData)
    {
        super(eventTag, props, eventData);
    }

    public void ack() throws Exception
    {
        super.ack(true, true);
    }

    public void rollback() throws Exception
    {
        super.rollback(true, false);
    }
    
    public String getChannelName()
    {
        nChannelImpl chan = super.getChannel();
        // Returns null instead of throwing when the event was never bound to a channel.
        if (chan != null)
            return chan.getName();
    
        return null;
    }
    
    public String getFullChannelName() throws nBaseClientException
    {
        nChannelImpl chan = super.getChannel();
        // Unlike getChannelName, the name comes from the base channel attributes, and that call
        // may throw nBaseClientException.
        if (chan != null)
            return chan.getBaseChannelAttributes().getName();

        return null;
    }
    
    public long getTimestamp()
    {
        if (super.getHeader() != null)
            return super.getHeader().getTimestamp();

        return 0;
    }
    
    public String getPublishUser()
    {
        if (super.getHeader() != null)
            return fStringByteConverter.convert(super.getHeader().getPubName());
        
        return null;
    }
    
    public String getPublishHost()
    {
        if (super.getHeader() != null)
            return fStringByteConverter.convert(super.getHeader().getPubHost());
        
        return null;
    }
    
    public boolean hasAttributes()
    {
        // Reflects only whether a header exists, so calling getAttributes on a header-less event
        // makes this return true afterwards.
        return super.getHeader() != null;
    }
    
    public nEventAttributes getAttributes()
    {
        if (myAttributes == null)
        {
            if (super.getHeader() == null)
            {
                // The new attributes object supplies the header that is installed on the event, so
                // later header reads such as getTimestamp see it.
                myAttributes = new nEventAttributes();
                super.setHeader(myAttributes.getHeader());
            }
            else
            {
                myAttributes = new nEventAttributes(super.getHeader());
            }
        }
        
        return myAttributes;
    }
    
    public void setAttributes(nEventAttributes attributes)
    {
        myAttributes = attributes;

        // Passing null clears the cache but leaves the current header on the event; the next
        // getAttributes then rebuilds attributes from that header.
        if (myAttributes != null)
            super.setHeader(myAttributes.getHeader());
    }

    public void setSubscriberName(byte[] name)
    {
        getAttributes().setSubscriberName(name);
    }

    public void setSubscriberName(String name) throws Exception
    {
        // The name is lowercased before UTF-8 encoding, so "Alice" and "alice" produce the same
        // bytes; a null name throws NullPointerException.
        getAttributes().setSubscriberName(name.toLowerCase().getBytes("UTF-8"));
    }
    
    public void setSubscriberNames(String[] names) throws nIllegalArgumentException{
    	getAttributes().setSubscriberNames(names);
    }
    
    public void setSubscriberHost(byte[] host)
    {
        getAttributes().setSubscriberHost(host);
    }

    @Override
    protected void setChannel(nChannelImpl channel)
    {
        super.setChannel(channel);
    }
    
    @Override
    protected void setDurable(nDurable durable)
    {
        super.setDurable(durable);
    }
    
    @Override
    protected void setQueueReader(nQueueReader value)
    {
        super.setQueueReader(value);
    }
    
    @Override
    protected void setEndOfChannel(boolean endOfChannel)
    {
        super.setEndOfChannel(endOfChannel);
    }
    
    /**
     * Creates an instance from the current type based on the argument
     * while copying the properties and channel.
     * @param event the original consume event
     * @param data the new data for the new clone.
     * @return Returns a clone
     */
    static nConsumeEvent create(nConsumeEvent event, byte[] data)
    {
        // The properties object is passed by reference, so the copy and the source share it;
        // header and event id are not carried over.
        nConsumeEvent ev = new nConsumeEvent(event.getProperties(), data);
        ev.setChannel(event.getChannel());
        return ev;
    }
}
