package com.zalvavio.nirvana.client;

/**
 * Utility class for constructing consume events from byte array and string names.
 */
public class nConsumeEventFactory
{
    /**
     * Create a consume event from a byte[] name and byte[] body.
     *
     * @return an nConsumeEvent
     */
    public static nConsumeEvent create(byte[] eventName, byte[] body, long TTL, boolean persistent)
    {
        // The four overloads differ only in which nConsumeEvent constructor they call; each then
        // applies the TTL and the persistence flag to the new event before returning it.
        final nConsumeEvent event = new nConsumeEvent(eventName, body);
        event.setTTL(TTL);
        event.setPersistant(persistent);
        return event;
    }
    
    /**
     * Create a consume event from a String name and byte[] body.
     * 
     * @return an nConsumeEvent
     */
    public static nConsumeEvent create(String name, byte[] body, long TTL, boolean persistent)
    {
        // Same steps as the byte[] overload, with the name given as a String.
        final nConsumeEvent event = new nConsumeEvent(name, body);
        event.setTTL(TTL);
        event.setPersistant(persistent);
        return event;
    }
    
    /**
     * Create a consume event from an properties map and byte[] body.
     *
     * @return an nConsumeEvent
     */
    public static nConsumeEvent create(nEventProperties properties, byte[] body, long TTL, boolean persistent)
    {
        // The event carries a properties map instead of a name.
        final nConsumeEvent event = new nConsumeEvent(properties, body);
        event.setTTL(TTL);
        event.setPersistant(persistent);
        return event;
    }
    
    /**
     * Create a consume event from a String name, an properties map and byte[] body.
     *
     * @return an nConsumeEvent
     */
    public static nConsumeEvent create(String name, nEventProperties properties, byte[] body, long TTL, boolean persistent)
    {
        // Only this overload supplies both a name and a properties map.
        final nConsumeEvent event = new nConsumeEvent(name, properties, body);
        event.setTTL(TTL);
        event.setPersistant(persistent);
        return event;
    }
}
