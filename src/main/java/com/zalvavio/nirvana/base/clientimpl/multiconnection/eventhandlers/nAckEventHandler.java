/*
 * Carries named-subscription acknowledgements and rollbacks from the public store to the hidden
 * stores behind it. Outbound, the event is only wrapped; inbound, each public event ID is resolved
 * through the store group to its hidden event, channel and durable, and is acked or rolled back
 * there one at a time. A rollback whose first ID is Long.MIN_VALUE is instead sent whole to every
 * connection's hidden store. The first send failure stops the loop, is passed to the store
 * manager's exception listener, and is returned as an nExceptionEvent in place of the echoed
 * request.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nAckEvent;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

import java.util.Arrays;

class nAckEventHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	nAckEventHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
	{
		super(nEventFactory.ACK_NAMEDSUB, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		// Unlike nCancelRequestsHandler and nChangeAttributesHandler, this wrapper is built
		// without the event processor.
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nAckEvent) event);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper eventInMapping)
	{
		nAckEvent anAckEvent = (nAckEvent)eventInMapping.getOriginalEvent();
		// The ack's channel attributes ID selects the store group that holds the public store, the
		// hidden stores and the event mappings.
		StoreGroup storeGroup = storeManager.getStoreList(anAckEvent.getChannelAttributesId());
		nExceptionEvent exceptionEvent = null;
		if(storeGroup.getPublicStore().getTraceLogger().isTraceEnabled())
		{
			String infoMsg = "HS> Named ack/roll requested. isCommit=" + anAckEvent.isCommit() + ", isAckIndividual=" + anAckEvent.isAckIndividual();
			// A single-EID ack logs getEID. The commit and rollback branches below treat it as a
			// one-element list.
			if(anAckEvent.getEIDs() == null) infoMsg += ClientEventTraceLoggerContext.eidFormat(anAckEvent.getEID());
			else infoMsg += ClientEventTraceLoggerContext.eidFormat(anAckEvent.getEIDs());
			infoMsg += ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden());
			storeGroup.getPublicStore().getTraceLogger().trace(infoMsg, nAckEventHandler.class.getSimpleName());
		}
		// Both forms become one array, so a single EID 42 is processed as {42}.
		long[] eids = anAckEvent.getEIDs() != null ? anAckEvent.getEIDs() : new long[]{anAckEvent.getEID()};
		if(anAckEvent.isCommit())
		{
			for(long publicEid : eids)
			{
				// Each public EID maps to its hidden event ID, hidden channel and durable ID; a
				// null result means there is no mapping, and the EID is only trace-logged.
				StoreGroup.EventGrouping eventGrouping = storeGroup.getAndReleaseEvent(publicEid);
				if(eventGrouping != null)
				{
					try
					{
						// Each hidden ID is acked in its own call on its own grouping's channel,
						// since mapped events can sit on different hidden channels.
						eventGrouping.getEventChannel().sendNamedAck(new long[]{eventGrouping.getHiddenEventIdentifier()}, eventGrouping.getDurableIdentifier(), anAckEvent.isSynchronous(), anAckEvent.isAckIndividual());
					}
					catch (nSessionNotConnectedException | nSessionPausedException | nIllegalArgumentException | nRequestTimedOutException e)
					{
						String message = "Exception while processing event nAckEvent. Committing: "+eventGrouping.getHiddenEventIdentifier() + " on store: "+eventGrouping.getEventChannel().getBaseChannelAttributes().getName() + " Exception: " + e.getMessage();
						HSLogger.println(fLogLevel.WARN, message, e);
						exceptionEvent = new nExceptionEvent(e.getID(), message, true);
						storeManager.getExceptionListener().processException(e);
						// Stops at the first failure, so EIDs after it are not acked, and
						// exceptionEvent is returned instead of the request.
						break;
					}
				}
				else
				{
					HSLogger.println(fLogLevel.TRACE, "Event with ID: " + publicEid + " is missing eventMappings.");
				}
			}
		}
		else // rollback
		{
			// Reading eids[0] needs at least one EID; the Long.MIN_VALUE marker selects a batch
			// rollback instead of per-event mapping.
			if(eids[0] == Long.MIN_VALUE)
			{
				//Batch ack roll request , Need to be sent to all connection
				for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
				{
					nAbstractChannel hiddenStore = storeGroup.getHiddenStoreList()[i];
					nDurable hiddenDurable = storeGroup.getDurableManager().getDurableGroup(anAckEvent.getNameId()).getHiddenDurableList()[i];
					if (hiddenDurable != null && hiddenStore != null)
			{
				try
				{
					// The whole eids array, marker included, is passed unchanged to each hidden
					// store.
					storeManager.getStoreManagerHelper().getBaseChannel(hiddenStore).sendNamedRollback(
							eids, hiddenDurable.getID(), anAckEvent.isSynchronous(), anAckEvent.isAckIndividual());
				}
				catch (nSessionNotConnectedException e)
				{
					// All four catch blocks do the same work: log, record the exception event,
					// notify the listener and stop visiting further connections.
					String message = "Exception while processing event nAckEvent. Rollbacking: "+Arrays.toString(anAckEvent.getEIDs()) + " on store: "+hiddenStore.getStoreAttributes().getName() + " Exception: " + e.getMessage();
					HSLogger.println(fLogLevel.WARN, message, e);
					exceptionEvent = new nExceptionEvent(e.getID(), message, true);
					storeManager.getExceptionListener().processException(e);
					break;
				}
				catch (nSessionPausedException e)
				{
					String message = "Exception while processing event nAckEvent. Rollbacking: "+Arrays.toString(anAckEvent.getEIDs()) + " on store: "+hiddenStore.getStoreAttributes().getName() + " Exception: " + e.getMessage();
					HSLogger.println(fLogLevel.WARN, message, e);
					exceptionEvent = new nExceptionEvent(e.getID(), message, true);
					storeManager.getExceptionListener().processException(e);
					break;
				}
				catch (nIllegalArgumentException e)
				{
					String message = "Exception while processing event nAckEvent. Rollbacking: "+Arrays.toString(anAckEvent.getEIDs()) + " on store: "+hiddenStore.getStoreAttributes().getName() + " Exception: " + e.getMessage();
					HSLogger.println(fLogLevel.WARN, message, e);
					exceptionEvent = new nExceptionEvent(e.getID(), message, true);
					storeManager.getExceptionListener().processException(e);
					break;
				}
				catch (nRequestTimedOutException e)
				{
					String message = "Exception while processing event nAckEvent. Rollbacking: "+Arrays.toString(anAckEvent.getEIDs()) + " on store: "+hiddenStore.getStoreAttributes().getName() + " Exception: " + e.getMessage();
					HSLogger.println(fLogLevel.WARN, message, e);
					exceptionEvent = new nExceptionEvent(e.getID(), message, true);
					storeManager.getExceptionListener().processException(e);
					break;
				}
			}
		}
		}
		else
		{
			for(long publicEid : eids)
			{
				StoreGroup.EventGrouping eventGrouping = storeGroup.getAndReleaseEvent(publicEid);
				if(eventGrouping != null)
				{
					try
					{
						// Same per-event handling as the commit branch, but a rollback is sent for
						// the one mapped hidden ID instead of an ack.
						eventGrouping.getEventChannel().sendNamedRollback(new long[]{eventGrouping.getHiddenEventIdentifier()}, eventGrouping.getDurableIdentifier(), anAckEvent.isSynchronous(), anAckEvent.isAckIndividual());
					}
					catch (nSessionNotConnectedException | nSessionPausedException | nIllegalArgumentException | nRequestTimedOutException e)
					{
						String message = "Exception while processing nAckEvent. Rollbacking: "+publicEid + " on store: "+eventGrouping.getEventChannel().getBaseChannelAttributes().getName() + " Exception: " + e.getMessage();
						HSLogger.println(fLogLevel.WARN, message, e);
						exceptionEvent = new nExceptionEvent(e.getID(), message, true);
						storeManager.getExceptionListener().processException(e);
						// As with commit, the first failure ends the loop, and later EIDs are not
						// rolled back.
						break;
					}
				}
				else
				{
					HSLogger.println(fLogLevel.TRACE, "Event with ID: " + publicEid + " is missing eventMappings.");
				}
			}
		}
		}// if (isCommit)
		// A failure replaces the reply; otherwise the original request event is echoed back as the
		// result.
		if(exceptionEvent != null) return exceptionEvent;
		return eventInMapping.getOriginalEvent();
	}
}
