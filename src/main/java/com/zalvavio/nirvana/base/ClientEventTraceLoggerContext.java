/*
 * Builds the single client-side event trace logger context and supplies static helpers that turn
 * connections, consume and published events, channel and durable attributes, and iterate,
 * pop-queue and purge requests into one-line trace text. Construction reads system properties to
 * set the trace level, log path, enabled stores and log sizes. Changing the enabled stores or the
 * log path walks every channel in KnownClientStoresCache and refreshes each channel's store
 * logger, so channel loggers follow the context's settings. The iterate and pop-queue formatters
 * reuse the published-event formatters for any events they carry.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.EnvironmentProperties;
import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.logger.storelogger.EventTraceLoggerContext;
import com.zalvavio.foundation.logger.storelogger.StoreLogConfigLevel;
import com.zalvavio.foundation.logger.storelogger.StoreLoggerImpl;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.events.nChannelIterate;
import com.zalvavio.nirvana.base.events.nIndexedDurablePurgeEvent;
import com.zalvavio.nirvana.base.events.nPopQueue;
import com.zalvavio.nirvana.base.events.nPopQueueCommand;
import com.zalvavio.nirvana.base.events.nPublished;
import com.zalvavio.nirvana.base.events.nPurge;
import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nEventProperties;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;

import java.util.List;

public class ClientEventTraceLoggerContext extends EventTraceLoggerContext {
    
    private ClientEventTraceLoggerContext()
    {
        super("Client");
        // Runs during the static initialisation of instance, so all system-property settings are
        // applied before any caller can obtain the context.
        setupTraceLogProperties();

    }
    
    /**
     * Eagerly created singleton; with the constructor private, this is the only instance.
     */
    private static ClientEventTraceLoggerContext instance = new ClientEventTraceLoggerContext();
    
    public static ClientEventTraceLoggerContext getInstance()
    {
        return instance;
    }
    
    @Override
    public synchronized void setEnabledStores(String storeCSVstring)
    {
        super.setEnabledStores(storeCSVstring);
        // Locks the shared cache object, as setLogPath also does, so the two refresh loops never
        // run together; the loop itself walks a snapshot copy of the cache.
        synchronized(KnownClientStoresCache.getInstance())
        {
            for (nChannelImpl clientChannel : KnownClientStoresCache.getInstance())
            {
                // Assumes each channel's trace logger is a StoreLoggerImpl; any other type throws
                // ClassCastException here.
                updateStoreLogger((StoreLoggerImpl)clientChannel.getTraceLogger());
            }
        }
    }

    @Override
    public boolean isLoggingEnabledForStore(String storeName)
    {
        // System stores are never trace-logged; a null name skips the system-store check and is
        // decided by the base context.
        if (storeName == null || !nConstants.isSystemStore(storeName))
        {
            return super.isLoggingEnabledForStore(storeName);
        }
        return false;
    }

    @Override
    public void setLogPath(String logPath)
    {
        // logPath must be non-null or equals throws; setting the same path again does nothing, so
        // no channel logger is torn down needlessly.
        if (!logPath.equals(getLogPath()))
        {
            KnownClientStoresCache clientCache = KnownClientStoresCache.getInstance();
            synchronized (clientCache)
            {
                for (nChannelImpl clientChannel : clientCache)
                {                   
                    // Removal happens while the old path is still set; the second loop rebuilds
                    // each channel's logger only after super.setLogPath has switched to the new
                    // path.
                    removeStoreTraceLogger(clientChannel.getBaseChannelAttributes().getName());
                }
                super.setLogPath(logPath);
                for (nChannelImpl clientChannel : clientCache)
                {
                    updateStoreLogger((StoreLoggerImpl)clientChannel.getTraceLogger());
                }
            }
        }
    }
    
    public static String addClientConnectionInfo(ClientConnectionManager connectionManager) 
    {
        StringBuilder sb = new StringBuilder();
        // The session ID is printed in hex, e.g. 255 gives ", Conn={SSID:ff"; the leading comma
        // lets callers append this straight after other trace text.
        sb.append(", Conn={SSID:").append(Long.toHexString(connectionManager.getServerProvidedSessionID()));
        try
        {
            // ",Local:" is appended before getLocalHostAndPort is called, so if a lookup throws,
            // the pieces already added stay, e.g. ", Conn={SSID:ff,Local:,NOT CONNECTED }" when
            // the local lookup fails.
            sb.append(",Local:").append(connectionManager.getLocalHostAndPort()).append(",URL:").append(connectionManager.getRemoteUrl()).append("}");
        }
        catch (nSessionNotConnectedException e)
        {
            sb.append(",NOT CONNECTED }");
        }
        return sb.toString();
    }

    public static String addClientConnectionInfo(List<ClientConnectionManager> connectionManagers) 
    {
        StringBuilder sb = new StringBuilder();
        // Pieces are joined with no separator because each already starts with ", "; an empty list
        // gives "".
        for (ClientConnectionManager manager : connectionManagers)
        {
            sb.append(addClientConnectionInfo(manager));            
        }
        return sb.toString();
    }
    
    public static String addConsumeEventTraceInfo(nConsumeEvent event)
    {
        // A null event yields an empty string, unlike the other formatters here, which dereference
        // their argument directly.
        if (event != null)
        {
            String evtInfo = eidFormat(event.getEventID());              
            
            nEventProperties dict = event.getProperties();
            if (dict != null)
            {                               
                // The UUID is added only when the property map exists and holds a "uuid" key.
                if (dict.containsKey("uuid"))
                {
                    evtInfo += ", UUID=" + dict.getString("uuid");
                }        
            }
            
            if (event.getEventTag() != null) evtInfo += ", tag=" + event.getEventTag();
                
            nHeader header = event.getHeader();
            if (header != null)
            {
                if (header.getMessageId() != null)
                {
                    // Message ID bytes are converted to text with fStringByteConverter before
                    // appending.
                    evtInfo += ", msgId=" + fStringByteConverter.convert(header.getMessageId());
                }
                // The redelivery count is written whenever a header exists, even without a message
                // ID, e.g. "..., redelivery=0".
                evtInfo += ", redelivery=" + header.redeliveredCount;
            }
            return evtInfo;
        }
        return "";
    }
    
    public static String addChannelIterateInfo(nChannelIterate event)
    {
        
        String channelIterateInfo = "nChannelIterate={command=";
        // Maps the iterate command code to a label; sOpen is shown as "Create" and any unmapped
        // code as "Unknown".
        switch (  event.getCommand() )
        {
            case  nChannelIterate.sFirst :
                channelIterateInfo += "First";
                break;
            case  nChannelIterate.sNext :
                channelIterateInfo += "Next";
                break;
            case  nChannelIterate.sPrev :
                channelIterateInfo += "Previous";
                break;
            case  nChannelIterate.sLast :
                channelIterateInfo += "Last";
                break;
            case  nChannelIterate.sOpen :
                channelIterateInfo += "Create";
                break;
            case  nChannelIterate.sClose :
                channelIterateInfo += "Close";
                break;                                                
            case  nChannelIterate.sAck :
                channelIterateInfo += "Ack";
                break;
            case  nChannelIterate.sRollback :
                channelIterateInfo += "Rollback";
                break;
            default:
                channelIterateInfo += "Unknown";
        }
        
        channelIterateInfo += ", iteratorId=" + event.getIteratorId() + ", autoAck=" + event.isAutoAck() + ", windowSize=" + event.getMaxUnackedEvents() +
                              ", prefetchSize=" + event.getPrefetchSize() + ", namedId=" + event.getNameId() + ", selector=" + event.getSelector() +
                              ", timeout=" + event.getTimeout() + ", startEid=" + event.getEID() + ", requestId=" + event.getRequestId();
        // When hasEvents is false no events field is written at all; otherwise a list of events
        // takes precedence over the single event, and if both are absent the text reads
        // "events=None".
        if ( event.hasEvents() )
        {
            channelIterateInfo += ", events=" ;
            if ( event.getEvents() != null )
            {
                channelIterateInfo += addPubEventsInfo(event.getEvents());
            } 
            else 
            {
                if ( event.getEvent() != null )
                {
                    channelIterateInfo += addPubEventTraceInfo(event.getEvent());
                } 
                else 
                {
                    channelIterateInfo += "None";
                }
            }
        }
        channelIterateInfo += "}";
                
        return channelIterateInfo;
    }
    
    public static String addChAttributesInfo(com.zalvavio.nirvana.client.nChannelAttributes attributes)
    {
        String attrInfo = "attr={type=";
        
        // The type must be a valid index into nConstants.CHAN_TYPES or the lookup throws
        // ArrayIndexOutOfBoundsException; this client-attributes variant also reports spindle size
        // from the attribute properties.
        attrInfo += nConstants.CHAN_TYPES[attributes.getType()] + ", JMSEngine=" + attributes.isJMSEngine()
                + ", TTL=" + attributes.getTTL() + ", capacity=" + attributes.getMaxEvents()
                + ", ID=" + attributes.getUniqueId() + ", spindleSize=" + attributes.getProperties().getMultiFileEventsPerSpindle() + "}";
        
        return attrInfo;
    }
    
    public static String addChAttributesInfo(com.zalvavio.nirvana.base.nChannelAttributes attributes)
    {
        String attrInfo = "attr={type=";
        
        // Same layout as the client-attributes overload without spindleSize; JMS engine use comes
        // from isUseJMSEngine here.
        attrInfo += nConstants.CHAN_TYPES[attributes.getType()] + ", JMSEngine=" + attributes.isUseJMSEngine()
                + ", TTL=" + attributes.getTTL() + ", capacity=" + attributes.getMaxEvents()
                + ", ID=" + attributes.getUniqueId() + "}";
        
        return attrInfo;
    }
    
    public static String addDurAttributesInfo(nDurableAttributes attributes)
    {
        String attrInfo = "Durable={";
        // getType must not return null, since toString is called on it.
        attrInfo += attributes.getName() + ", type=" + attributes.getType().toString() + ", selector=" + attributes.getSelector() + "}";
        
        return attrInfo;
    }
    
    public static String addPopQueueInfo(nPopQueue popQ)
    {
        String popQInfo = "popReaderId=" + popQ.getReaderUniqueID() + ", popQueueCommand=";
        // Any command other than POP is labelled "Close".
        popQInfo += popQ.getCommand() == nPopQueueCommand.POP ? "Pop" : "Close";
        popQInfo += ", requestId=" + popQ.getRequestId() + ", windowSize=" + popQ.getWindowSize() 
                  + ", prefetchsize=" + popQ.getPrefetchSize() + ", selector=" + popQ.getSelector()
                  + ", timeout=" + popQ.getTimeout() + ", isAutoAck=";
        // Auto-ack is derived rather than read: a window size of 0 prints isAutoAck=true, a window
        // size of 10 prints false.
        popQInfo += popQ.getWindowSize() == 0 ? "true" : "false";
        // Unlike addChannelIterateInfo, the events field is always written and wrapped in braces,
        // e.g. "events={None}".
        popQInfo += ", events={";
        if ( popQ.getEvents() != null )
        {
            popQInfo += addPubEventsInfo(popQ.getEvents());
        } 
        else 
        {
            if ( popQ.getEvent() != null )
            {
                popQInfo += addPubEventTraceInfo(popQ.getEvent());
            } 
            else 
            {
                popQInfo += "None";
            }
        }
        popQInfo += "}";
                
        return popQInfo;
    }
    
    public static String addPubEventTraceInfo(nPublished evt)
    {
            // The event must be non-null; this variant reads the fEventDictionary and appends the
            // tag last, converted from bytes.
            String evtInfo = eidFormat(evt.getEID());
            
            fEventDictionary dict = evt.getDictionary();
            if (dict != null)
            {                               
                if (dict.containsKey("uuid"))
                {
                    evtInfo += ", UUID=" + dict.getString("uuid");
                }        
            }
                
            nHeader header = evt.getHeader();
            if (header != null)
            {
                if (header.getMessageId() != null)
                {
                    evtInfo += ", msgId=" + fStringByteConverter.convert(header.getMessageId());
                }
            }
            
            if (evt.getTag() != null) evtInfo += ", tag=" + fStringByteConverter.convert(evt.getTag());

            return evtInfo;
    }
    
    public static String addPubEventsInfo(List<nPublished> evts)
    {
        StringBuilder sb = new StringBuilder();
        // An empty list returns "None" early, but a list holding only nulls falls through and
        // returns "".
        if (evts.size() == 0)
        {
            return "None";
        }
        for (nPublished evt : evts)
        {
            // A separator is written only before a non-null event that follows earlier output, so
            // [null, A, null, B] gives "A, B".
            if (evt != null && sb.length() > 0)
            {
                    sb.append(", ");
            }
            if (evt != null) sb.append(addPubEventTraceInfo(evt));
        }
        return sb.toString();       
    }
    
    public static String addPubEventsInfo(nPublished[] evts)
    {
        StringBuilder sb = new StringBuilder();
        for (nPublished evt : evts)
        {
            if (evt != null && sb.length() > 0)
            {
                sb.append(", ");
            }
            if (evt != null) sb.append(addPubEventTraceInfo(evt));
        }
        // Emptiness is checked after the loop here, so both a zero-length array and one of only
        // nulls give "None".
        if (sb.length() == 0)
        {
            return "None";
        }
        return sb.toString();       
    }
    
    public static String addDurableInfo(nDurable durable)
    {
        String durableInfo = "durableInfo={durableName=" + durable.getName() + ", durableType=";
        
        // Serial requires shared as well; a durable flagged serial but not shared is reported as
        // "Named".
        if ( durable.isShared() && durable.isSerial() )
        {
            durableInfo += "Serial";
        } 
        else if  ( durable.isShared() )
        {
            durableInfo += "Shared";
        }
        else
        {
            durableInfo += "Named"; 
        }
        
        durableInfo += ", nameId=" + durable.getID() + ", selector=" + (durable.getSelector() != null ? durable.getSelector() : "null") + "}";
        
        return durableInfo;
    }
    
    public static String addIndexPurgeInfo(nIndexedDurablePurgeEvent purgeEvt)
    {
        String indexPurgeInfo = "indexPurgeInfo={command=";
        // Which EID fields appear depends on the command: sRemove prints getCurrentEID as the
        // single EID, sRemoveRange uses it as the start, and remove-all or filter print none.
        switch (purgeEvt.getCommand())
        {
            case nIndexedDurablePurgeEvent.sRemove  :
                indexPurgeInfo += "Remove, EID=" + purgeEvt.getCurrentEID();
                break;
            case nIndexedDurablePurgeEvent.sRemoveAll  :
                indexPurgeInfo += "Remove all";
                break;
            case nIndexedDurablePurgeEvent.sRemoveRange :
                indexPurgeInfo += "Remove range, startEID=" + purgeEvt.getCurrentEID() + ", endEID=" + purgeEvt.getEndEID();
                break;
            case nIndexedDurablePurgeEvent.sRemoveFilter  :
                indexPurgeInfo += "Remove filter, selector=" + purgeEvt.getSelector();
                break;
            default:
                indexPurgeInfo += "Unknown";
        }
        // Durable ID and request ID close every variant, including unknown commands.
        indexPurgeInfo += ", nameId=" + purgeEvt.getDurableId() + ", requestId=" + purgeEvt.getRequestId() + "}";
        
        return indexPurgeInfo;
    }
    
    public static String addPurgeInfo(nPurge event)
    {
        return "purgeInfo={startEID=" + event.getStartEID() + ", endEID=" + event.getEndEID() 
        + ", selector=" + event.getSelector() + ", purgeJoins=" + event.getPurgeJoinsFlag() +
        ", isSynchronous=" + event.isSynchronous() + ", requestId=" + event.getRequestId() + "}";
    }
    
    /**
     * Returns the last package segment, a backslash and the simple name, e.g.
     * com.zalvavio.nirvana.base with class Foo gives "base\Foo".
     */
    public static String getClassNameWithPackage(Class clazz)
    {
        String className = clazz.getPackage().getName();
        // With a one-segment package such as "base", lastIndexOf returns -1, so +1 gives 0 and the
        // whole name is kept.
        className = className.substring(className.lastIndexOf(".") + 1);
        className += "\\" + clazz.getSimpleName();

        return className;
    }
    
    private void setupTraceLogProperties()
    {
        //Trace Store Log Level Property
        String traceStoreLevel = System.getProperty("com.zallador.um.client.log.TraceStoreLogLevel", EnvironmentProperties.DEFAULT_TRACE_STORE_LOG_LEVEL_PROP);
        StoreLogConfigLevel storeLevel = null;
        try 
        {
            // An unrecognised level name, or any other exception from getLevel, falls back to OFF.
            storeLevel = StoreLogConfigLevel.getLevel(traceStoreLevel);

        }
        catch (Exception e) 
        {
            storeLevel = StoreLogConfigLevel.OFF;                
        }
        try
        {
            // An IllegalStateException here is logged only when a level other than OFF was
            // requested, since asking for OFF changes nothing either way.
            setLogLevel(storeLevel);
        }
        catch (IllegalStateException e)
        {
            if (storeLevel != StoreLogConfigLevel.OFF)
            {
                nConstants.logger.error("Setting trace store log level to " + storeLevel.name() + " has no effect since event tracing is disabled: " + loggerProviderFailure);
            }
        }

        //Event Trace Logger Path
        String loggerPath = System.getProperty("com.zallador.um.client.log.TraceLoggerPath", DEFAULT_CLIENT_LOG_PATH);
        // Guards setLogPath, which calls equals on the path and so needs a non-null value.
        if (loggerPath != null)
        {
            setLogPath(loggerPath);
        }   

        //Enable trace logging only for certain channels by specifying their names as a comma separated list.
        String commaSeparatedNames = System.getProperty("com.zallador.um.client.log.TraceStores");
        if (commaSeparatedNames != null)
        {            
            // Goes through the overriding setEnabledStores, which also refreshes every known
            // channel's logger.
            setEnabledStores(commaSeparatedNames);
        }

        String perStoreLogSize = System.getProperty("com.zallador.um.client.log.TraceStoreLogSize");
        if (perStoreLogSize != null)
        {
            try
            {
                // Size values that are not plain integers, such as "10MB", are silently ignored
                // and the current size is kept.
                setSingleLogSize(Integer.parseInt(perStoreLogSize));
            }
            catch (Exception exI){}
        }

        String folderLogSize = System.getProperty("com.zallador.um.client.log.TraceFolderLogSize");
        if (folderLogSize != null)
        {
            try
            {
                // Same rule as the per-store size: a non-integer folder size leaves the setting
                // unchanged.
                setGlobalLogSize(Integer.parseInt(folderLogSize));
            }
            catch (Exception exIgnore){}
        }
    }
}
