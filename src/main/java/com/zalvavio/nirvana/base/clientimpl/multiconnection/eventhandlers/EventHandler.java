/*
 * Base for handlers that each serve one event ID: outbound they turn a client event into an
 * OutgoingEventMultiplexWrapper, and inbound they turn that wrapper back into the event to return.
 * Constructing a handler registers it with the shared EventProcessor at its ID. Subclasses reach
 * the connection list through eventProcessor, and use handleExceptions and getBaseClientException
 * to fold failures into one event or exception.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

import java.util.HashMap;
import java.util.Map;

public abstract class EventHandler
{
	final EventProcessor eventProcessor;

	protected EventHandler(int which, EventProcessor eventProcessor)
	{
		this.eventProcessor = eventProcessor;
		// Registration runs inside this constructor, so the handler is already in the table before
		// the subclass assigns its own fields; a later handler with the same ID replaces it.
		eventProcessor.registerHandler(which, this);			
	}

	abstract OutgoingEventMultiplexWrapper processEventOutbound(nEvent event);
	abstract nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper);
	
	/**
	 * Processes all the exceptions in the given nBaseClientException array and returns one nExceptionEvent of reasonable
	 * severity.
	 * Messages sharing the same exception ID are merged into one entry.
	 */
	nExceptionEvent handleExceptions(nBaseClientException[] exceptions)
	{
		Map<Integer, String> uniqueExceptionList = new HashMap<Integer, String>();
		for (nBaseClientException exception : exceptions)
		{
			// Null entries are skipped, so an array of only nulls is treated as empty and yields
			// ID 26.
			if (exception == null)
			{
				continue;
			}
			if (!uniqueExceptionList.containsKey(exception.getID()))
			{
				uniqueExceptionList.put(exception.getID(), exception.getMessage());
			}
			else
			{
				String currentMessageList = uniqueExceptionList.get(exception.getID());
				String newMessageList = currentMessageList + '\n' + exception.getMessage();
				uniqueExceptionList.put(exception.getID(), newMessageList);
			}
		}
		if (uniqueExceptionList.size() == 0)
		{
			//Should never get here, throw unexpected exception
			return new nExceptionEvent(26, "Unexpected exception while processing exceptions from the HS session", true);
		}
		else if (uniqueExceptionList.size() == 1)
		{
			// A lone ID is returned as it is, even 24, because 24 is dropped only when other IDs
			// are also present.
			return getFirstExceptionFromList(uniqueExceptionList);
		}
		else
		{
			// Ignore exception ID 24 when several different IDs were reported
			uniqueExceptionList.remove(24);
			// Return based on how many unique exceptions we found.
			if (uniqueExceptionList.size() > 1)
			{
				// For example, IDs {24, 7, 9} leave {7, 9}, which are reported as ID 25 with each
				// merged message on its own line, in HashMap iteration order.
				StringBuilder sb = new StringBuilder();
				sb.append("Multiple exceptions occurred from HS session:");
				for (Map.Entry<Integer, String> entry : uniqueExceptionList.entrySet())
				{
					sb.append('\n').append(entry.getValue());
				}
				return new nExceptionEvent(25, sb.toString(), true);
			}
			else
			{
				// For example, IDs {24, 7} leave only 7, so ID 7 and its messages are returned.
				return getFirstExceptionFromList(uniqueExceptionList);
			}
		}
	}

	private nExceptionEvent getFirstExceptionFromList(Map<Integer, String> uniqueExceptionList)
	{
		// Used only with a one-entry map, so both iterators yield that entry's value and key.
		String exceptionMsg = uniqueExceptionList.values().iterator().next();
		int exceptionId = uniqueExceptionList.keySet().iterator().next();
		return new nExceptionEvent(exceptionId, exceptionMsg, true);
	}

	protected nBaseClientException getBaseConnectionException(nEvent evt, String clientIdentifier, String format, String message)
	{
		// The format's first two specifiers receive clientIdentifier and then message; the result
		// becomes the prefix of the exception text.
		return getBaseClientException(evt, String.format(format, clientIdentifier, message));

	}

	nBaseClientException getBaseClientException(nEvent evt, String information)
	{
	// information is joined to the event's message with no separator, and each cast relies on the
	// event ID matching the event's class.
	if (evt.getId() == nEventFactory.SECURITY_EXCEPTION)
		{
			nSecurity auth = (nSecurity) evt;
			return new nSecurityException((information) + auth.getMessage());
		}
		else if (evt.getId() == nEventFactory.EXCEPTION)
		{
			nExceptionEvent eve = (nExceptionEvent) evt;
			return (nExceptionFactory.getException(eve.getExceptionId(), (information) + eve.getMessage()));
		}
		else if (evt.getId() == nEventFactory.CHANNEL_NOT_FOUND_EXCEPTION_EVENT)
		{
			nExceptionEvent eve = (nExceptionEvent) evt;
			return (nExceptionFactory.getException(eve.getExceptionId(), (information) + eve.getMessage()));
		}
		else
		{
			return (new nUnexpectedResponseException(information + " encountered an unexpected problem processing the request, was not expecting a response of " + evt.getClass().toString() + " with toString of " + evt.toString()));
		}
	}
}
