package com.zalvavio.nirvana.client;

/**
 * Factory class to generate instances of the nProtobufEvent class
 *
 *
 */
public class nProtobufEventFactory 
{
    /**
     * Creates an nProtobufEvent.
     *
     * @param body the payload
     * @param typeName the type to set
     * @param ttl the default ttl
     * @param persistant the persistence policy to use
     * @return the event
     */
    public static nProtobufEvent create(byte[] body, String typeName, long ttl, boolean persistant) 
    {
		// TTL and persistence are applied after construction, so they override any defaults the
		// event constructor set.
		nProtobufEvent ev = new nProtobufEvent(body,typeName);
		ev.setTTL(ttl);
		ev.setPersistant(persistant);
		return ev;
    }

    /**
     * Creates an nProtobufEvent
     *
     * @param hdr the publish header
     * @param body the payload
     * @param typeName the type to set
     * @param ttl the default ttl
     * @param persistant the persistence policy to use
     * @return the event
     */
    public static nProtobufEvent create(String hdr,byte[] body, String typeName, long ttl, boolean persistant) 
    {
		// Goes through the String-header constructor, which encodes the type name with getBytes().
		nProtobufEvent ev = new nProtobufEvent(hdr,body,typeName);
		ev.setTTL(ttl);
		ev.setPersistant(persistant);
		return ev;
    }

    /**
     * Creates an nProtobufEvent
     *
     * @param hdrInfo the publish header
     * @param body the payload
     * @param typeBytes the type to set
     * @param ttl the default ttl
     * @param persistant the persistence policy to use
     * @return the event
     */
    protected static nProtobufEvent create(byte[] hdrInfo,byte[] body, byte[] typeBytes, long ttl, boolean persistant) 
    {
		// This protected variant takes raw type bytes and stores them as given, with no string
		// encoding.
		nProtobufEvent ev = new nProtobufEvent(hdrInfo,body,typeBytes);
		ev.setTTL(ttl);
		ev.setPersistant(persistant);
		return ev;
    }
}
