/*
 * Describes a multicast stream to a peer: a stream id, a command from sAdd to sInsync, a resource
 * id, and optionally the multicast configuration and a local IP address. Every constructor chains
 * to the default one, which marks the event as not synchronous. On the wire a presence byte comes
 * first, so the reader knows which optional parts follow the fixed fields.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class nMulticastDetails extends nSynchronous
{
    public static final byte sAdd = 1;
    public static final byte sDelete = 2;
    public static final byte sRemove = 3;
    public static final byte sPing = 4;
    public static final byte sInsync = 5;

    private short myStreamId;
    private String myLocalIPAddress;
    private byte myCommand;
    private fMulticastConfig myConfig;
    private long myResourceId;
    
    public nMulticastDetails()
    {
        super(nEventFactory.MULTICAST_CONNECTION_DETAILS);
        setSynchronous(false);
    }
    
    public nMulticastDetails(short streamId, fMulticastConfig config, String localIP)
    {
        // Registration form: the command is always sAdd, and each optional part is written only if
        // it is non-null.
        this();
        myStreamId = streamId;
        myConfig = config;
        myLocalIPAddress = localIP;
        myCommand = sAdd;
    }
    
    public nMulticastDetails(short streamId, byte command)
    {
        // Leaves the config and local address null, so only the fixed fields are written.
        this();
        myStreamId = streamId;
        myCommand = command;
    }
    
    public short getStreamId()
    {
        return myStreamId;
    }
    
    public void setCommand(byte cmd)
    {
        // Values outside sAdd..sInsync are ignored silently and the current
        // command is kept.
        if (cmd < sAdd || cmd > sInsync)
        {
            return;
        }
        myCommand = cmd;
    }
    
    public byte getCommand()
    {
        return myCommand;
    }
    
    public long getResourceId()
    {
    	return myResourceId;
    }
    
    public void setResourceId(long resourceId)
    {
    	myResourceId = resourceId;
    }
    
    public void setStreamId(short id)
    {
        myStreamId = id;
    }
    
    public fMulticastConfig getConfig()
    {
        return myConfig;
    }
    
    public void setConfig(fMulticastConfig config)
    {
        myConfig = config;
    }
    
    public String getLocalIPAddress()
    {
        return myLocalIPAddress;
    }
    
    public void setLocalIPAddress(String localIPAddress)
    {
        myLocalIPAddress = localIPAddress;
    }
    
    public String getEventName()
    {
        return "Client Multicast details event";
    }
    
    protected void performWrite(fEventOutputStream eos) throws IOException
    {
        super.performWrite(eos);
        // Bit 1 flags the config and bit 2 the local address; for example a config with a null
        // address gives 1, and both present give 3.
        byte bits = 0;
        if (myConfig != null)
        {
            bits++;
        }
        if (myLocalIPAddress != null)
        {
            bits += 2;
        }
        eos.writeByte(bits);
        eos.writeShort(myStreamId);
        eos.writeByte(myCommand);
        eos.writeLong(myResourceId);
        // Optional parts follow in the same order as their bits, config before address, which
        // performRead relies on.
        if (myConfig != null)
        {
            myConfig.writeExternal(eos);
        }
        if (myLocalIPAddress != null)
        {
            eos.writeString(myLocalIPAddress);
        }
    }
    
    protected void performRead(fEventInputStream eis) throws IOException
    {
        super.performRead(eis);
        byte bits = eis.readByte();
        myStreamId = eis.readShort();
        // The command is stored as read, without the range check that setCommand applies.
        myCommand = eis.readByte();
        myResourceId = eis.readLong();
        // A clear bit leaves the matching field at its prior value.
        if ((bits & 1) != 0)
        {
            myConfig = new fMulticastConfig();
            myConfig.readExternal(eis);
        }
        if ((bits & 2) != 0)
        {
            myLocalIPAddress = eis.readString();
        }
    }
}
