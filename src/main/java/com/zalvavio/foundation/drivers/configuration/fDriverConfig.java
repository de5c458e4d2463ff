/*
 * Stores the settings of one network driver: name, protocol identifier, adapter and port, start
 * and advertise flags, timeouts, buffer and pool sizes, and feature switches. Instances compare,
 * hash and sort by name alone, so a config can be looked up by a plain String, while deepEquals
 * checks the settings themselves. writeExternal and readExternal carry the settings over the event
 * streams in a fixed order, packing booleans into a flag byte and a long. fHTTPConfig sets
 * hasExtraConfig and hasCORSConfig before writing, and reads its own data after these methods,
 * steering by the flags decoded here.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultSecureObject;

import java.io.IOException;
import java.util.Objects;

public class fDriverConfig extends fDefaultSecureObject implements fExternalable, SortedObject
{

    public static final long INTERFACE_CONNECT = 32;

    public static final int DEFAULT_READ_BUFFER_SIZE = 1310720;

    public static final int DEFAULT_WRITE_BUFFER_SIZE = 1310720;

    public static final int DEFAULT_ACCEPT_POOL_SIZE = 10;

    public static final int DEFAULT_SELECT_POOL_SIZE = 2;

    private static final boolean DEFAULT_ALLOW_NIO = true;

    protected String myName;

    protected fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier;

    boolean myAutoStart = true;

    boolean myAdvertise = true;

    protected String myAdapter;

    protected int myPort;

    /**
     * This class's own getBacklog returns a constant 100 instead of this field; only
     * fBaseDriverConfig.getBacklog, the copy constructor, deepEquals and the stream methods use
     * it.
     */
    int myBacklog = 100;

    int myAuthTimeOut = 10000;

    String myAdapterAlias;

    boolean allowInterRealm = true;

    boolean allowClientConnections = true;

    boolean enableWebSockets = true;

    /**
     * fHTTPConfig.writeExternal sets this when custom headers exist; it is sent as bit 0x01 of the
     * extra long and tells the reader that a header list follows.
     */
    boolean hasExtraConfig;
    
    /**
     * This is sent as bit 0x02 of the extra long; when it is set, fHTTPConfig writes and reads its
     * cross-origin settings.
     */
    boolean hasCORSConfig;

    
    int myReadBufferSize = DEFAULT_READ_BUFFER_SIZE;

    int myWriteBufferSize = DEFAULT_WRITE_BUFFER_SIZE;

    boolean allowNIO = DEFAULT_ALLOW_NIO;

    int myPoolSize = DEFAULT_ACCEPT_POOL_SIZE;

    int selectorPoolSize = DEFAULT_SELECT_POOL_SIZE;

    boolean enablePolicyServer = false;

    boolean enableHTTP1_1 = true;

    boolean nativeCometAllowed = true;
    
    boolean myEnableGZIP = true;
    
    public fDriverConfig()
    {
        super(false, false);
    }

    public fDriverConfig(String aName, fConnectionDetails.PROTOCOL_IDENTIFIER protocolIdentifier, String aAdapter, int aPort,
            boolean aAutoStart)
    {
        super(false, false);
        myName = aName;
        this.protocolIdentifier = protocolIdentifier;
        myAutoStart = aAutoStart;
        myPort = aPort;
        myAdapter = aAdapter;
    }

    /**
     * Copies each field declared in this class one by one. The superclass part comes from its
     * no-argument constructor, which Java runs implicitly here rather than super(false, false). A
     * new field needs a line here, in deepEquals and in both stream methods.
     */
    public fDriverConfig(fDriverConfig config)
    {
        this.myName = config.myName;
        this.protocolIdentifier = config.protocolIdentifier;
        this.myAutoStart = config.myAutoStart;
        this.myAdvertise = config.myAdvertise;
        this.myAdapter = config.myAdapter;
        this.myPort = config.myPort;

        this.myPoolSize = config.myPoolSize;
        this.myBacklog = config.myBacklog;
        this.myAuthTimeOut = config.myAuthTimeOut;
        this.myAdapterAlias = config.myAdapterAlias;
        this.allowInterRealm = config.allowInterRealm;
        this.allowClientConnections = config.allowClientConnections;
        this.enableWebSockets = config.enableWebSockets;
        this.hasExtraConfig = config.hasExtraConfig;
        this.hasCORSConfig = config.hasCORSConfig;


        this.myReadBufferSize = config.myReadBufferSize;
        this.myWriteBufferSize = config.myWriteBufferSize;
        this.allowNIO = config.allowNIO;
        this.selectorPoolSize = config.selectorPoolSize;

        this.enablePolicyServer = config.enablePolicyServer;
        this.enableHTTP1_1 = config.enableHTTP1_1;
        this.nativeCometAllowed = config.nativeCometAllowed;
        this.myEnableGZIP = config.myEnableGZIP; 
                        
    }

    public String getName()
    {
        return myName;
    }

    public void setName(String aName)
    {
        myName = aName;
    }

    public String getProtocol()
    {
        // Throws NullPointerException when no identifier is set, as after the no-argument
        // constructor and before readExternal.
        return protocolIdentifier.toString();
    }
    
    public fConnectionDetails.PROTOCOL_IDENTIFIER getProtocolIdentifier(){
    	return protocolIdentifier;
    }

    public boolean canAdvertise()
    {
        return myAdvertise;
    }

    public void setAdvertise(boolean advertise)
    {
        myAdvertise = advertise;
    }

    public String getAdapter()
    {
        return myAdapter;
    }

    public void setAdapter(String anAdapter)
    {
        myAdapter = anAdapter;
    }

    public void setPort(int aPort)
    {
        myPort = aPort;
    }

    public int getPort()
    {
        return myPort;
    }

    public String getURL()
    {
        return protocolIdentifier + "://" + myAdapter + ":" + myPort;
    }

    public boolean getAutoStart()
    {
        return myAutoStart;
    }

    public int getThreadCount()
    {
        // Fixed at one here; fBaseDriverConfig overrides this to return the pool size field.
        return 1;
    }

    public void setAutoStart(boolean aAutoStart)
    {
        myAutoStart = aAutoStart;
    }

    public int getBacklog()
    {
        // Returns 100 without reading myBacklog; fBaseDriverConfig overrides this to return the
        // field.
        return 100;
    }

    public int getAuthTimeOut()
    {
        return myAuthTimeOut;
    }

    public void setAuthTimeOut(int anAuthTimeOut)
    {
        myAuthTimeOut = anAuthTimeOut;
    }

    public boolean isAllowInterRealm()
    {
        return allowInterRealm;
    }

    public void setAllowInterRealm(boolean allowInterRealm)
    {
        this.allowInterRealm = allowInterRealm;
    }

    public boolean isAllowClientConnections()
    {
        return allowClientConnections;
    }

    public void setAllowClientConnections(boolean allowClientConnections)
    {
        this.allowClientConnections = allowClientConnections;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(long)
     */
    public boolean lessThan(long aKey)
    {
        // Numeric keys never match or order a config; only the Object overloads, which go by name,
        // do.
        return false;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#equals(long)
     */
    public boolean equals(long aKey)
    {
        return false;
    }

    /**
     * @see com.zalvavio.foundation.collections.SortedObject#lessThan(java.lang.Object)
     */
    public boolean lessThan(Object objRef)
    {
        // A String argument is taken as a name; any type other than String or fDriverConfig is
        // never less.
        if (objRef instanceof String)
        {
            return compare((String) objRef) < 0;
        }
        else if (objRef instanceof fDriverConfig)
        {
            return compare(((fDriverConfig) objRef).myName) < 0;
        }
        return false;
    }

    public boolean equals(Object objRef)
    {
        // Equality is by name only, in line with hashCode: a config equals a String holding its
        // name, or another config with the same name, even if their ports or flags differ.
        return isMatch(objRef);
    }

    public int hashCode()
    {
        // A null name hashes to 0, matching compare, which treats two null names as equal.
        return myName == null ? 0 : myName.hashCode();
    }

    private boolean isMatch(Object objRef)
    {
        if (objRef instanceof String)
        {
            return compare((String) objRef) == 0;

        }
        if (objRef instanceof fDriverConfig)
        {
            return compare(((fDriverConfig) objRef).myName) == 0;

        }
        return false;
    }

    public boolean deepEquals(Object other){
        if ( other instanceof fDriverConfig){
            fDriverConfig config = (fDriverConfig) other;
            // Compares the setting fields by value, using Objects.equals for references so that
            // two nulls match; hasExtraConfig and hasCORSConfig are not part of the comparison.
            return  Objects.equals( this.myName , config.myName) &&
                         Objects.equals( this.protocolIdentifier , config.protocolIdentifier) &&
                         Objects.equals( this.myAdapterAlias , config.myAdapterAlias) &&
                         Objects.equals( this.myAdapter  , config.myAdapter) &&
        this.myAdvertise == config.myAdvertise &&
        this.myPort == config.myPort  &&
        this.myAutoStart == config.myAutoStart &&
        this.myAuthTimeOut == config.myAuthTimeOut &&
        this.allowInterRealm == config.allowInterRealm &&
        this.allowClientConnections == config.allowClientConnections  &&
        this.enableWebSockets == config.enableWebSockets &&
        this.myReadBufferSize == config.myReadBufferSize &&
        this.myWriteBufferSize == config.myWriteBufferSize  &&
        this.allowNIO == config.allowNIO &&
        this.myPoolSize == config.myPoolSize &&
        this.selectorPoolSize == config.selectorPoolSize &&
         this.enablePolicyServer == config.enablePolicyServer &&
         this.enableHTTP1_1 == config.enableHTTP1_1 &&
         this.nativeCometAllowed == config.nativeCometAllowed &&
         this.myEnableGZIP == config.myEnableGZIP &&
        this.myBacklog == config.myBacklog  ;
        }
        return false;
    } 
    
    public void writeExternal(fEventOutputStream out) throws IOException
    {
        // The field order here is the wire format and must stay identical in readExternal; the
        // identifier is written as its toString text and looked up again on reading.
        out.writeString(myName);
        out.writeString(protocolIdentifier.toString());
        out.writeString(myAdapter);
        out.writeBoolean(myAutoStart);
        out.writeBoolean(myAdvertise);
        out.writeInt(myPort);
        out.writeInt(myPoolSize);
        out.writeInt(myBacklog);
        out.writeInt(myAuthTimeOut);
        out.writeBoolean(allowInterRealm);

        out.writeInt(myReadBufferSize);
        out.writeInt(myWriteBufferSize);
        // A presence boolean precedes the alias, so a null alias writes no string at all.
        if (myAdapterAlias != null)
        {
            out.writeBoolean(true);
            out.writeString(myAdapterAlias);
        }
        else
        {
            out.writeBoolean(false);
        }

        // Bits 0x08, 0x10 and 0x20 are set when their feature is off, so the defaults leave them
        // clear. With all defaults (NIO on, policy server off, client connections, HTTP/1.1, web
        // sockets and native comet on), the byte is 0x01 + 0x40 + 0x80 = 0xC1. That wraps to -63
        // in a Java byte, but readExternal masks single bits, so the sign does not matter.
        byte flags = 0;
        if(allowNIO)
        {
            flags += 0x01;
        }
        
        if (enablePolicyServer)
        {
            flags += 0x04;
        }
        if (!allowClientConnections)
        {
            flags += 0x08;
        }
        if (!enableHTTP1_1)
        {
            flags += 0x10;
        }
        if (!enableWebSockets)
        {
            flags += 0x20;
        }
        if ( nativeCometAllowed )
        {
            flags += 0x40; 
        }
        // high bit marks that the extra long of flags follows
        flags += 0x80;
        out.writeByte(flags);

        // Bit 0x01 marks extra config, 0x02 marks CORS config and 0x04 marks GZIP on. An
        // fHTTPConfig with no custom headers and GZIP on writes 0x02 + 0x04 = 6.
        long extraBits = 0;
        if (hasExtraConfig) {
            extraBits += 0x01;
        }
        if (hasCORSConfig) {
            extraBits += 0x02;
        }
        if (myEnableGZIP)
        {
            extraBits += 0x04;
        }            
            
        out.writeLong(extraBits);
        
        out.writeInt(selectorPoolSize);
        // Base-class state comes last, after the selector pool size, so readExternal must read in
        // the same order.
        super.writeExternal(out);
    }

    public void readExternal(fEventInputStream in) throws IOException
    {
        myName = in.readString();
        protocolIdentifier = fConnectionDetails.PROTOCOL_IDENTIFIER.lookup(in.readString());

        myAdapter = in.readString();

        myAutoStart = in.readBoolean();
        myAdvertise = in.readBoolean();
        myPort = in.readInt();
        myPoolSize = in.readInt();
        myBacklog = in.readInt();
        myAuthTimeOut = in.readInt();
        allowInterRealm = in.readBoolean();

        myReadBufferSize = in.readInt();
        myWriteBufferSize = in.readInt();
        // When the presence flag is false, the current alias is kept rather than cleared.
        boolean existsAdapterAlias = in.readBoolean();
        if (existsAdapterAlias)
        {
            myAdapterAlias = in.readString();
        }

        byte flags = in.readByte();
        allowNIO = (flags & 0x01) != 0;
        enablePolicyServer = (flags & 0x04) != 0;
        allowClientConnections = (flags & 0x08) == 0;
        enableHTTP1_1 = (flags & 0x10) == 0;
        enableWebSockets = (flags & 0x20) == 0;
        nativeCometAllowed = (flags & 0x40) != 0;
        // Without the high bit, no long follows and the three extra settings keep their current
        // values; writeExternal always sets that bit.
        if ((flags & 0x80) != 0 ){
            long bits = in.readLong();
            hasExtraConfig = (bits & 0x01) != 0;
            hasCORSConfig = (bits & 0x02) != 0;
            myEnableGZIP  = (bits & 0x04) != 0;
            
        }
        
        
        selectorPoolSize = in.readInt();
        super.readExternal(in);
    }

    private int compare(String aName)
    {
        // A null own name equals a null argument and sorts before any other. Otherwise
        // String.compareTo orders by UTF-16 code units, so Alpha sorts before beta because 'A'
        // (65) is below 'b' (98).
        if (myName == null)
        {
            return aName == null ? 0 : -1;
        }
        return myName.compareTo(aName);
    }

}
