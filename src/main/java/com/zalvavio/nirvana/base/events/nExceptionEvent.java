package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * The base event for any exceptions occurring at the server
 * 
 */
public class nExceptionEvent extends nSynchronous
{
	protected String myMessage;
	protected int myExceptionId;
	private boolean isHSLayerException;

	/**
	 * Constructor
	 */
	public nExceptionEvent()
	{
		super(nEventFactory.EXCEPTION);
		isHSLayerException = false;
	}
	
	/**
	 * Constructor
	 * 
	 * @param myExceptionId
	 *            the exception ID
	 * @param myMessage
	 *            the exception message
	 * @param isHSLayerException
	 *            was this event created in the HS layer from an exception response between
	 *            connectSession and joinConnectedSession hand shaking stages
	 */
	public nExceptionEvent(int myExceptionId, String myMessage, boolean isHSLayerException)
	{
		super(nEventFactory.EXCEPTION);
		this.myMessage = myMessage;
		this.myExceptionId = myExceptionId;
		this.isHSLayerException = isHSLayerException;
	}

	/**
	 * Constructor
	 * 
	 * @param myExceptionId
	 *            the exception ID
	 * @param myMessage
	 *            the exception message
	 * @param uniqueRequestId
	 *            The unique request ID of the associated request
	 */
	public nExceptionEvent(int myExceptionId, String myMessage, int uniqueRequestId)
	{
		super(nEventFactory.EXCEPTION, uniqueRequestId);
		this.myMessage = myMessage;
		this.myExceptionId = myExceptionId;
		this.isHSLayerException = false;
	}

	/**
	 * Constructor, which is protected as users aren't expected to directly create this exception
	 * 
	 * @param eventId
	 *            the event ID
	 * @param myExceptionId
	 *            the exception ID
	 */
	protected nExceptionEvent(int eventId, int myExceptionId)
	{
		super(eventId);
		this.myExceptionId = myExceptionId;
		this.isHSLayerException = false;
	}

	/**
	 * Constructor, which is protected as users aren't expected to directly create this exception
	 * 
	 * @param eventId
	 *            The assigned event ID
	 * @param exceptionId
	 *            The assigned exception ID
	 * @param message
	 *            The exception message
	 * @param uniqueRequestId
	 *            The unique request ID of the associated request
	 */
	protected nExceptionEvent(int eventId, int exceptionId, String message, int uniqueRequestId)
	{
		super(eventId, uniqueRequestId);
		this.myExceptionId = exceptionId;
		this.myMessage = message;
	}

	public void setMessage(String message)
	{
		myMessage = message;
	}

	public String getMessage()
	{
		return myMessage;
	}

	public int getExceptionId()
	{
		return myExceptionId;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.io.fBaseEvent#getEventName()
	 */
	public String getEventName()
	{
		return "Exception";
	}

	/**
	 * Handshake-layer exceptions skip the body entirely, including the base fields, so both sides
	 * must agree on the flag or the stream desynchronises.
	 */
	protected void performRead(fEventInputStream in) throws IOException
	{
		if(!isHSLayerException)
		{
			super.performRead(in);
			myExceptionId = in.readInt();
			myMessage = in.readString();
		}
	}

	/**
	 * Must mirror performRead field for field: base fields, exception id, then message.
	 */
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		if(!isHSLayerException)
		{
			super.performWrite(out);
			out.writeInt(myExceptionId);
			out.writeString(myMessage);		
		}
	}

	/**
	 * Gets the exception a single String
	 * 
	 * @return The exception details as a String.
	 */
	public String toString()
	{
		// Message may be null, giving the text "null" at the start.
		return myMessage + " : [" + myExceptionId + "] " + this.getClass().toString() + " RequestID:" + myUniqueRequestId;
	}
}
