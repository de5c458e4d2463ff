package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fStringByteConverter;

/**
 * The nProtobufEvent class is the container for a Google Protocol buffer
 * message type about to be published to a NirvanaRT channel. 
 * @see nProtobufEventFactory
 * 
 */
public class nProtobufEvent extends nConsumeEvent
{     
	/**
	 * Please use the nProtobufEventFactory.create method
	 * instead of calling this directly
	 * 
	 * 
	 * @see nProtobufEventFactory
	 * 
	 * @param body the Google Protocol Buffers payload
	 * @param typeBytes the actual type name to set 
	 */
	protected nProtobufEvent(byte[] body, byte[] typeBytes) 
	{
		// The cast picks the byte[] header overload of the super constructor and passes no header.
		super((byte[])null,body);
		// Every constructor sets the same message type, 6, before setting the type name bytes.
		getAttributes().setMessageType((byte) 6);
		getAttributes().setType(typeBytes);
		
	}
	
	/**
	 * Please use the nProtobufEventFactory.create method
	 * instead of calling this directly
	 * 
	 * 
	 * @see nProtobufEventFactory
	 * 
	 * @param hdrInfo the event wide publish header
	 * @param body the Google Protocol Buffers payload
	 * @param typeBytes the actual type name to set 
	 */
	protected nProtobufEvent(byte[] hdrInfo,byte[] body, byte[] typeBytes) 
	{
		super(hdrInfo,body);
		getAttributes().setMessageType((byte) 6);
		getAttributes().setType(typeBytes);
		
	}
	
	/** Please use the nProtobufEventFactory.create method
	 * instead of calling this directly
	 * 
	 * 
	 * @see nProtobufEventFactory
	 * 
	 * @param body the Google Protocol Buffers payload
	 * @param typeName the type to set 
	 */
	public nProtobufEvent(byte[] body, String typeName) 
	{
		super((byte[])null, body);
		getAttributes().setMessageType((byte) 6);
		// Encodes the name with fStringByteConverter, the same converter getTypeName uses to
		// decode it.
		getAttributes().setType(fStringByteConverter.convert(typeName));
	}
	
	/**
	 * Please use the nProtobufEventFactory.create method
	 * instead of calling this directly
	 * 
	 * @see nProtobufEventFactory
	 * 
	 * @param hdr the event wide publish header
	 * @param body the Google Protocol Buffers payload
	 * @param typeName the type to set 
	 */
	public nProtobufEvent(String hdr,byte[] body, String typeName) 
	{
		super(hdr,body);
		getAttributes().setMessageType((byte) 6);
		// Uses String.getBytes() with the platform default charset rather than
		// fStringByteConverter, which getTypeName decodes with.
		getAttributes().setType(typeName.getBytes());
	}
	
	/**
	 * Returns the name of the object that the Protocol buffer payload of this event references.
	 * @return the type name
	 */
	public String getTypeName()
	{
	    // Decodes whatever type bytes the constructor stored.
	    return fStringByteConverter.convert(getAttributes().getType());
	}

}
