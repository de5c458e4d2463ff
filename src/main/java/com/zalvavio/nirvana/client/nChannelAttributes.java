package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.nChannelPublishKey;
import com.zalvavio.nirvana.base.nClientDefaultStoreValues;

import java.util.List;

/**
 * A nChannelAttribute is used to initialize the attributes of a channel
 */
public class nChannelAttributes
{
    /**
     * Channel type one of the reliable, persistent or mixed channel types
     */
    public static final int RELIABLE_TYPE   = 1;
    public static final int PERSISTENT_TYPE = 2;
    public static final int MIXED_TYPE      = 3;

    /**
     * Channel store mode, persist messages in a channel as per a channel or a queue.
     */
    public static final int CHANNEL_MODE = 100;
    public static final int QUEUE_MODE   = 101;

    /**
     * Event (Header) dictionary stamping settings
     */
    public static final int DICTIONARY_STAMPING_ENABLED = 1;
    public static final int DICTIONARY_STAMPING_DISABLED = -1;
    public static final int DICTIONARY_STAMPING_DEFAULT = 0;
    
    /**
     * These masks are bit flags and can be combined with bitwise OR. For example, publish plus
     * subscribe is 32 | 64 = 96.
     */
    public static final long sAllowNamedAccess     = 1L << 11;

    public static final long sAllowQueuePopAccess  = 1L << 10;
    public static final long sAllowLastEIDAccess   = 1L << 9;
    public static final long sAllowPurgeAccess     = 1L << 7;
    public static final long sAllowSubscribeAccess = 1L << 6;
    public static final long sAllowPublishAccess   = 1L << 5;
    public static final long sAllowFullAccess      = 1L << 3;
    public static final long sAllowReadACLAccess   = 1L << 2;
    /**
     * Manage spans two bits (3 = binary 11), unlike the single-bit masks above. Adding the read
     * ACL bit gives 3 | 4 = 7.
     */
    public static final long sAllowManageACLAccess = 3L;

    // Inner instance holding the attributes
    private final com.zalvavio.nirvana.base.nChannelAttributes myAttributes;
    /**
     * Created lazily by getProperties and then cached, so it wraps the metadata present at the
     * first call.
     */
    private nStoreProperties myProperties;

    /**
     * Sets an array of ACLs on a channel allowing more control over access for a channel.
     * @param pubKeys array of keys to be applied
     */
    public void setPublishKeys(nChannelPublishKeys[] pubKeys)
    {
        // A null array clears the keys on the base attributes.
        if (pubKeys == null)
        {
            this.myAttributes.setPublishKeys(null);
        }
        else
        {
            // Each element must be non-null, or getInnerInstance throws a NullPointerException
            // partway through the copy.
            nChannelPublishKey[] myPubKeys = new nChannelPublishKey[pubKeys.length];
            for (int i = 0; i < myPubKeys.length; i++)
            {
                myPubKeys[i] = pubKeys[i].getInnerInstance();
            }
            this.myAttributes.setPublishKeys(myPubKeys);
        }
    }

    /**
     * Sets an array of ACLs on a channel using the base publish key classes.
     * @param pubKeys array of keys to be applied
     */
    protected void setPublishKeys(nChannelPublishKey[] pubKeys)
    {
        this.myAttributes.setPublishKeys(pubKeys);
    }

    /**
     * Gets the ACLs applied to a channel
     * @return the keys applied, or null if none are set
     */
    public nChannelPublishKeys[] getPublishKeys()
    {
        // Returns new wrapper objects on every call. Returns null rather than an empty array when
        // no keys are set.
        nChannelPublishKey[] myKeys = this.myAttributes.getPublishKeys();
        if (myKeys != null)
        {
            nChannelPublishKeys[] keys = new nChannelPublishKeys[myKeys.length];
            for (int i = 0; i < keys.length; i++)
            {
                keys[i] = new nChannelPublishKeys(myKeys[i]);
            }
            return keys;
        }
        return null;
    }
    /**
     * Sets the set of attributes as per a single channel
     */
    public nChannelAttributes()
    {
        // The defaults are set on the base attributes before initDefaultValues, which needs
        // getProperties to read their metadata.
        this.myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes();
        try
        {
            this.myAttributes.setMaxEvents(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY);
            this.myAttributes.setTTL(com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            // A rejected default is only logged at debug level. Construction continues with
            // whatever the base attributes already hold.
            nConstants.logger.debug("Attempted to set invalid default value on nChannelAttributes - Max Events: " + com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_CAPACITY + " TTL:" +com.zalvavio.nirvana.base.nConstants.DEFAULT_STORE_TTL);
        }
        // Runs even if a default above was rejected, so the store property defaults are always
        // applied by this constructor.
        initDefaultValues();
    }
    
    public void setProtobufDescriptors(List<ProtobufDescriptor> descriptors) throws nIllegalArgumentException {
        // Names and descriptor sets are parallel arrays: names[i] describes sets[i]. A null list
        // throws NullPointerException here.
        byte[][] sets = new byte[descriptors.size()][];
        String[] names = new String[descriptors.size()];
        for (int lpCount = 0; lpCount < descriptors.size(); lpCount++) {
            sets[lpCount] = descriptors.get(lpCount).getDescriptorSet();
            names[lpCount] = descriptors.get(lpCount).getDescriptorName();
        }
        try {
            // Names are applied first. If the descriptor sets are then rejected, the new names
            // remain in place.
            myAttributes.setProtobufDescriptorNames(names);
            myAttributes.setProtobufDescriptors(sets);
        } catch (com.zalvavio.nirvana.base.nIllegalArgumentException e) {
            // Only the message is carried over to the client exception; the base exception is not
            // attached as the cause.
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    public void setProtobufDescriptorSets(byte[][] protobufDescriptors) throws nIllegalArgumentException {
        try {
            myAttributes.setProtobufDescriptors(protobufDescriptors);
        } catch (com.zalvavio.nirvana.base.nIllegalArgumentException e) {
            throw new nIllegalArgumentException(e.getMessage());
        }

    }

    public byte[][] getProtobufDescriptorSets() throws nIllegalArgumentException {
        try {
            // Base argument errors are rethrown as the client exception type, keeping only the
            // message.
            return myAttributes.getProtobufDescriptors();
        } catch (com.zalvavio.nirvana.base.nIllegalArgumentException e) {
            throw new nIllegalArgumentException(e.getMessage());
        }

    }

    public void setProtobufDescriptorNames(String[] protobufName) {
        myAttributes.setProtobufDescriptorNames(protobufName);
    }

    public String[] getProtobufDescriptorNames() {
        return myAttributes.getProtobufDescriptorNames();
    }

    private void setProtobufDescriptorName(final String protobufName) {
        myAttributes.setProtobufDescriptorName(protobufName);
    }

    private String getProtobufDescriptorName() {
        return myAttributes.getProtobufDescriptorName();
    }

    private void setProtobufDescriptor(final byte[] protobufName) {

    }

    private byte[] getProtobufDescriptor() {
        return myAttributes.getProtobufDescriptor();
    }

    private void setProtobufType(final String protobufType) {
        myAttributes.setProtobufType(protobufType);
    }

    private String getProtobufType() {
        return myAttributes.getProtobufType();
    }

    /**
     * Constructor for Attributes taking a base attributes object and creating a new nChannelAttributes object
     *
     * @param info
     *            object containing the set of attributes
     */
    public nChannelAttributes(com.zalvavio.nirvana.base.nChannelAttributes info)
    {
        // Wraps the given object as is, so changes made through either reference are seen by both.
        // initDefaultValues is not called here, so the store property defaults are not applied.
        myAttributes = info;
    }

    /**
     * Creates a set of attributes with the specified channel name
     *
     * @param name
     *            name of the channel
     *
     * @throws nIllegalArgumentException
     *             if channel name contains invalid characters
     */
    public nChannelAttributes(final String name) throws nIllegalArgumentException
    {
        // The defaults are set before the name is validated. An invalid name still throws after
        // they are applied.
        this();
        setName(name);
    }

    /**
     * Retrieves the store properties associated with the channel
     * 
     * @return store properties
     */
    public nStoreProperties getProperties()
    {
        if (myProperties == null)
        {
            // Later calls return this same instance even if setMetaData replaces the base
            // metadata.
            myProperties = new nStoreProperties(myAttributes.getMetaData());
        }
        return myProperties;
    }

    /**
     * Sets the dead event handler that will be used for this channel
     * 
     * @param store
     *            that dead events for this channel will be published to
     */
    public void setDeadEventHandler(nAbstractChannel store)
    {
        // The store must be non-null. Only its unique id is recorded, not a reference to the
        // channel.
        myAttributes.setDeadEventHandler(store.getBaseAttributes().getUniqueId());
    }

    /**
     * Sets the dead event handler that will be used for this channel
     * 
     * @param attribute
     *            identifying where dead events for this channel will be published to
     */
    public void setDeadEventHandler(nChannelAttributes attribute)
    {
        // Links the dead event handler by the other attribute's unique id, so that id should
        // already be set.
        myAttributes.setDeadEventHandler(attribute.getUniqueId());
    }

    /**
     * Constructs a new channel attribute from the specified values
     *
     * @param name
     *            name of the channel
     * @param channelType
     *            channel's type
     * @param ttl
     *            time to live for events on the channel
     * @param capacity
     *            max number of events in the channel
     *
     * @throws nIllegalArgumentException
     *             if channel's name is not correct
     */
    public nChannelAttributes(final String name, int channelType, long ttl, int capacity) throws nIllegalArgumentException
    {
        try
        {
            // The base constructor validates name, type, ttl and capacity. Its exception is
            // rewrapped with the message only.
            myAttributes = new com.zalvavio.nirvana.base.nChannelAttributes(name, channelType, ttl, capacity);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
        // Store defaults are applied only after the base attributes have been built successfully.
        initDefaultValues();
    }

    /**
     * Constructs a new channel attribute from the specified values
     *
     * @param name
     *            name of the channel
     * @param channelType
     *            channel's type
     * @param ttl
     *            time to live for events on the channel
     * @param capacity
     *            max number of events in the channel
     * @param realm
     *            on which to create channel
     *
     * @throws nIllegalArgumentException
     *             if channel's name is not correct
     */
    public nChannelAttributes(final String name, int channelType, long ttl, int capacity, final nRealm realm) throws nIllegalArgumentException
    {
        this(name, channelType, ttl, capacity);
        // A null realm is accepted and clears the realm.
        setRealm(realm);
    }

    /**
     * Sets the channel's max number of events
     *
     * @param capacity
     *            max number of events
     * @throws nIllegalArgumentException
     *             if capacity value exceeds the systems limit or the provided value is invalid
     */
    public void setMaxEvents(int capacity) throws nIllegalArgumentException
    {
        try
        {
            myAttributes.setMaxEvents(capacity);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Retrieves the channel's max number of events
     *
     * @return max number of events
     */
    public int getMaxEvents()
    {
        return myAttributes.getMaxEvents();
    }

    /**
     * Identifies whether this channel is using the server-wide store
     * 
     * @return true if channel is using server-wide store
     */
    public boolean isExternal()
    {
        return myAttributes.isExternal();
    }
    
    /**
     * Sets the channel's time to live in milliseconds for events
     *
     * @param ttl
     *            event's time to live
     * @throws nIllegalArgumentException
     *             if invalid argument has been provided
     */
    public void setTTL(long ttl) throws nIllegalArgumentException
    {
        try
        {
            myAttributes.setTTL(ttl);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Retrieves the channel's time to live in milliseconds for events
     *
     * @return time to live
     */
    public long getTTL()
    {
        return myAttributes.getTTL();
    }

    /**
     * Identifies the channel uniquely
     *
     * @param uniqueId
     *            that uniquely identify the channel
     */
    public void setUniqueId(long uniqueId)
    {
        myAttributes.setUniqueId(uniqueId);
    }

    /**
     * Gets the channel's Id, identifying it uniquely
     *
     * @return uniqueId identifying the channel uniquely
     */
    public long getUniqueId()
    {
        return myAttributes.getUniqueId();
    }

    /**
     * Sets the channel realm
     * 
     * @param name
     *            realm of the channel, may be null
     */
    public void setRealm(final nRealm name)
    {
        if (name == null)
        {
            // Null clears the realm rather than being rejected.
            this.myAttributes.setRealm(null);
        }
        else
        {
            this.myAttributes.setRealm(name.getRealm());
        }
    }

    /**
     * Get the channel realm
     * 
     * @return realm
     */
    public nRealm getRealm()
    {
        // Never returns null: a new wrapper is built on each call, even when the base realm is
        // null.
        return new nRealm(this.myAttributes.getRealm());
    }

    /**
     * Sets the channel's name
     *
     * @param name
     *            of this channel
     * @throws nIllegalArgumentException
     *             if channel name contains invalid characters
     */
    public void setName(final String name) throws nIllegalArgumentException
    {
        try
        {
            this.myAttributes.setName(name);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Retrieves the channel's name
     *
     * @return channel's name
     */
    public String getName()
    {
        return myAttributes.getName();
    }

    /**
     * Sets the channel's type
     * 
     * @param type
     *            to use
     * @throws nIllegalArgumentException
     *             if type is unknown
     */
    public void setType(int type) throws nIllegalArgumentException
    {
        try
        {
            this.myAttributes.setType(type);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Sets the channel's mode
     * 
     * @param mode
     *            to use
     * @throws nIllegalArgumentException
     *             if mode is unknown
     */
    public void setChannelMode(int mode) throws nIllegalArgumentException
    {
        try
        {
            this.myAttributes.setChannelMode(mode);
        }
        catch (com.zalvavio.nirvana.base.nIllegalArgumentException e)
        {
            throw new nIllegalArgumentException(e.getMessage());
        }
    }

    /**
     * Gets the channel's mode
     * @return channel mode
     */
    public int getChannelMode()
    {
        return this.myAttributes.getChannelMode();
    }

    /**
     * Gets the channel's type
     * 
     * @return reliable or persistent channel's type
     */
    public int getType()
    {
        return myAttributes.getType();
    }

    /**
     * equals and hashCode both delegate to the wrapped base attributes, so the equality contract
     * rests on its isMatch and hashCode.
     */
    @Override
    public boolean equals(Object obj)
    {
        return isMatch(obj);
    }

    @Override
    public int hashCode()
    {
        return myAttributes.hashCode();
    }

    /**
     * Checks if an object has the same value as this channel's unique ID
     *
     * @param obj
     *            object to be checked
     * @return true if value is equal to channel's unique ID
     */
    public boolean isMatch(Object obj)
    {
        return myAttributes.isMatch(obj);
    }

    /**
     * Identifies whether the Id is less than the channel's unique ID
     * 
     * @param obj
     *            object to compare with
     * @return true if provided object is less than channel's unique ID
     */
    public boolean lessThan(Object obj)
    {
        return myAttributes.lessThan(obj);
    }

    /**
     * Identifies whether two channel attributes are identical
     * 
     * @param other
     *            attribute
     * @return true if unique Ids are identical
     */
    public boolean equals(long other)
    {
        // This is an overload, not an override of equals(Object). It compares against a unique id
        // value.
        return myAttributes.equals(other);
    }

    /**
     * Identifies whether the current channel's attribute is less than the provided attribute
     * 
     * @param other
     *            attribute
     * @return result of the less than comparison of the unique Ids
     */
    public boolean lessThan(long other)
    {
        return myAttributes.lessThan(other);
    }

    /**
     * Whether this channel should use the JMS nEventEngine
     */
    public boolean isJMSEngine()
    {
        return myAttributes.isUseJMSEngine();
    }

    /**
     * Whether this channel should use the JMS nEventEngine
     * 
     * @param on
     *            whether to use the JMS specific nEventEngine features
     */
    public void useJMSEngine(boolean on)
    {
        myAttributes.setUseJMSEngine(on);
    }

    /**
     * Whether this channel will auto delete if no subscribers are present
     * 
     * @return if the channel will be auto deleted if no subscribers present
     */
    public boolean isAutoDelete()
    {
        return myAttributes.isAutoDelete();
    }

    /**
     * Whether this channel will auto delete if no subscribers are present
     * 
     * @param autoDelete
     *            on/off switch
     */
    public void setAutoDelete(boolean autoDelete)
    {
        myAttributes.setAutoDelete(autoDelete);
    }

    /**
     * Whether the channel is durable or not. If not durable the channel stores will be cleaned up on shutdown
     * 
     * @return Whether the channel is durable or not
     */
    public boolean isDurable()
    {
        return myAttributes.isDurable();
    }

    /**
     * Whether the channel is durable or not. If not durable the channel will store space will be cleaned up on shutdown
     * 
     * @param durable
     *            status
     */
    public void setDurable(boolean durable)
    {
        myAttributes.setDurable(durable);
    }

    /**
     * Whether this channel should use the Event Merge engine
     * 
     * @return The status of Event Merge engine
     */
    public boolean isMergeEngine()
    {
        // The Merge engine setting is stored as the base event update engine flag.
        return myAttributes.isEventUpdateEngine();
    }

    /**
     * Whether this channel should use the Event Update Merge engine
     * 
     * @param on
     *            whether to use the Event Merge engine
     */
    public void useMergeEngine(boolean on)
    {
        myAttributes.setEventUpdateEngine(on);
    }

    /**
     * Sets the event metadata handler
     * 
     * @param metadata
     *            implementation
     */
    protected void setMetaData(fEventDictionary metadata)
    {
        myAttributes.setMetaData(metadata);
    }

    
    /**
     * Called only by the constructors that create their own base attributes. getProperties builds
     * the store properties on first use.
     */
    private void initDefaultValues()
    {
        getProperties().setHonorCapacityWhenFull(true);
        getProperties().setPerformAutomaticMaintenance(true);
        getProperties().setMultiFileEventsPerSpindle(nClientDefaultStoreValues.CLIENT_EVENTS_PER_SPINDLE);
    }
    
    /**
     * Retrieves the contained base attributes
     * 
     * @return base attributes
     */
    protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributes()
    {
        return myAttributes;
    }

    protected com.zalvavio.nirvana.base.nChannelAttributes getBaseAttributesValidated() throws nIllegalArgumentException
    {
        // Both null and empty names are rejected here; getBaseAttributes returns the attributes
        // without this check.
        if(myAttributes.getName() == null || myAttributes.getName().isEmpty() )
        {
            throw new nIllegalArgumentException("nChannelAttributes does not have a valid name set");
        }
        
        return myAttributes;
    }
}
