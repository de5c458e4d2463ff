/*
 * Carries out named-durable management requests across every hidden connection of a
 * multi-connection client and folds the per-connection results into one reply. The outbound path
 * only logs and wraps the request, and all the work happens when the inbound response is
 * processed. The dispatcher picks add, delete, get, unbind or rebuild-selector from the request's
 * command. Each of those loops over the connections by index, runs the operation on that
 * connection's hidden store or durable, and records a per-index exception for each failure. Only
 * when every connection fails are the exceptions merged through handleExceptions; otherwise the
 * request event itself is returned as the reply.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.ClientEventTraceLoggerContext;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.DurableGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.clientimpl.nStoreManagerHelper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nManageNamedSub;
import com.zalvavio.nirvana.base.nBaseNamedObject;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDurable;
import com.zalvavio.nirvana.client.nDurableAttributes;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIndexedDurable;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;

class nManageNamedSubHandler extends EventHandler
{
	/**
	 * Passed as the source tag to the public store's trace logger in add, delete, unbind and
	 * rebuild.
	 */
	private final static String CLASS_NAME = nManageNamedSubHandler.class.getSimpleName();
	private final nStoreManagerImpl storeManager;
	/**
	 * Cached from the store manager at construction; it turns each hidden nChannel into the base
	 * channel on which create, get, delete and unbind are called.
	 */
	private final nStoreManagerHelper storeManagerHelper;

	nManageNamedSubHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
	{
		// Passes the MGR_NAMEDSUB event id and the shared processor to the base handler.
		super(nEventFactory.MGR_NAMEDSUB, eventProcessor);
		this.storeManager = storeManager;
		storeManagerHelper = storeManager.getStoreManagerHelper();
	}

	/**
	 * The wrapper holds only the calling thread and the request, with no per-connection copies, so
	 * the request is sent as is.
	 */
	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		nManageNamedSub manageNamedSub = (nManageNamedSub)event;
		HSLogger.println(fLogLevel.TRACE, "Sending durable: " + manageNamedSub.getName() + " operation: " + manageNamedSub.getCommand() + " to connection: "
				+ eventProcessor.getHiddenConnectionsIDs());
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), manageNamedSub);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
	{
		// Every branch works from the original request, not from a server reply, and talks to each
		// hidden store directly.
		nManageNamedSub originalEvent = (nManageNamedSub)wrapper.getOriginalEvent();

		// sClear and any unknown command fall through to UnsupportedOperationException.
		switch (originalEvent.getCommand())
		{
			case nManageNamedSub.sAdd:
				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " creation response event with command Add from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				return addDurable(originalEvent, false);
			case nManageNamedSub.sAddOrFail:

				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " creation response event with command AddOrFail from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				return addDurable(originalEvent, true);

			case nManageNamedSub.sDel:

				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " deletion response event from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				return deleteDurable(originalEvent);

			case nManageNamedSub.sGet:

				// A get is resolved by name, so a request without a name is rejected here before
				// anything is logged.
				if (originalEvent.getName() == null)
					throw new UnsupportedOperationException();

				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " get response event from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				// Durable get
				return getDurable(originalEvent);

			case nManageNamedSub.sUnbind:

				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " unbind response event from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				return unBindDurable(originalEvent);

			case nManageNamedSub.sRebuild:

				HSLogger.println(fLogLevel.TRACE, "Received durable: " + originalEvent.getName() + " rebuild response event from connection: "
						+ eventProcessor.getHiddenConnectionsIDs());
				return rebuildSelector(originalEvent);

			case nManageNamedSub.sClear:
				throw new UnsupportedOperationException();

			default:
				throw new UnsupportedOperationException();
		}

	}

	/**
	 * Creates the durable on each connection's hidden channel, using failIfExists to choose
	 * between Add and AddOrFail. It then registers the results as one DurableGroup, unless every
	 * connection failed.
	 */
	private nEvent addDurable(nManageNamedSub originalEvent, boolean failIfExists)
	{
		StoreGroup storeList = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		nAbstractChannel publicStore = storeList.getPublicStore();
		if (publicStore.getTraceLogger().isTraceEnabled())
			publicStore.getTraceLogger().trace("HS> Creating durables for HS store. durableName=" + originalEvent.getName() + ", conns=" + eventProcessor.getHiddenConnectionsIDs(),
					CLASS_NAME);
		// Indexed by connection, so a failed connection leaves a null in its slot.
		final nDurable[] durableList = new nDurable[eventProcessor.getCountOfConnections()];
		// Shared is checked first, so a request flagged both shared and serial becomes Shared;
		// with neither flag it stays Named.
		nDurableAttributes.nDurableType type = nDurableAttributes.nDurableType.Named;
		if (originalEvent.isShared())
			type = nDurableAttributes.nDurableType.Shared;
		else if (originalEvent.isSerial())
			type = nDurableAttributes.nDurableType.Serial;
		// Despite its name, this counts connections that failed, either because no hidden store
		// exists for them or because creation threw.
		int nonNullCount = 0;
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		String errMessage;
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			// A null entry means this connection has no hidden store, and it is recorded as not
			// connected without a server call.
			final nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel == null)
			{
				nonNullCount++;
				errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
				exceptions[i] = new nSessionNotConnectedException(errMessage);
				continue;
			}
			try
			{
				// Fresh attributes are built for each connection so that each createDurable call
				// gets its own object, carrying the request's selector when one is set.
				nDurableAttributes attributes = nDurableAttributes.create(type, originalEvent.getName());
				if (originalEvent.getSelector() != null)
					attributes.setSelector(originalEvent.getSelector());

				// Each connection's durable starts from the same event id taken from the request.
				attributes.setStartEID(originalEvent.getEID());
				durableList[i] = storeManagerHelper.getBaseChannel(channel).createDurable(attributes, failIfExists);

			} catch (nIllegalArgumentException | nNameAlreadyBoundException | nUnexpectedResponseException | nSecurityException | nRequestTimedOutException
					| nChannelNotFoundException | nSelectorParserException | nSessionPausedException | nSessionNotConnectedException e)
			{
				exceptions[i] = e;
				nonNullCount++;
				errMessage = "Exception during durable creation: " + originalEvent.getName() + " on connection: "
						+ ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(i)) + " " + e.getMessage();
				HSLogger.println(fLogLevel.FATAL, errMessage, e);
			}
		}

		// Example with three connections: two throw and one succeeds, so the count is 2 and the
		// else branch builds the group with nulls at the two failed indices. Only if all three
		// fail do the exceptions reach the exception listener and get merged by handleExceptions.
		if (nonNullCount == eventProcessor.getCountOfConnections())
		{
			for (nBaseClientException nnme : exceptions)
			{
				if (nnme != null)
					storeManager.getExceptionListener().processException(nnme);
			}
			return handleExceptions(exceptions);
		}
		else
		{
			// The group is registered with the store group's durable manager, and its single base
			// named object is what the caller receives in the event's list.
			DurableGroup createDurable = storeList.getDurableManager().createDurable(originalEvent, durableList);
			originalEvent.setList(new nBaseNamedObject[] {createDurable.getBaseNamedObject()});
			return originalEvent;
		}

	}

	/**
	 * Deletes this durable's per-connection copy on each connection, found through the
	 * DurableGroup stored under the request's name id.
	 */
	private nEvent deleteDurable(nManageNamedSub manageNamedSub)
	{
		StoreGroup storeList = storeManager.getStoreList(manageNamedSub.getChannelAttributesId());
		nAbstractChannel publicStore = storeList.getPublicStore();
		if (publicStore.getTraceLogger().isTraceEnabled())
			publicStore.getTraceLogger().trace("HS> Deleting durables for HS store durableName=" + manageNamedSub.getName() + ", conns=" + eventProcessor.getHiddenConnectionsIDs(),
					CLASS_NAME);
		int nonNullCount = 0;
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		String errMessage;
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel == null)
			{
				nonNullCount++;
				errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
				exceptions[i] = new nSessionNotConnectedException(errMessage);
				continue;
			}
			// The group is looked up again on each pass, by name id rather than by name as in
			// getDurable.
			DurableGroup durGroup = storeList.getDurableManager().getDurableGroup(manageNamedSub.getNameId());
			// A missing group, or no durable at this index, is treated the same as a disconnected
			// session.
			nDurable tmpDurable = durGroup != null ? durGroup.getHiddenDurableList()[i] : null;
			if (tmpDurable != null)
			{
				try
				{
					// Each connection deletes its own hidden durable, not the public one.
					storeManagerHelper.getBaseChannel(channel).delNamedObject(tmpDurable);
				} catch (nSecurityException | nNameDoesNotExistException | nChannelNotFoundException | nSessionNotConnectedException | nRequestTimedOutException
						| nSessionPausedException | nIllegalArgumentException | nUnexpectedResponseException e)
				{
					nonNullCount++;
					exceptions[i] = e;
					HSLogger.println(fLogLevel.FATAL,
							"Exception while deleting durable: " + manageNamedSub.getName() + " on connection: "
									+ ClientEventTraceLoggerContext.addClientConnectionInfo(eventProcessor.getClientConnectionsHidden().get(i)) + " " + e.getMessage(),
									e);
				}
			}
			else
			{
				nonNullCount++;
				errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
				exceptions[i] = new nSessionNotConnectedException(errMessage);
			}

		}

		// Partial failure still returns the request as success; the failed connections are only
		// logged, and just the all-failed case is reported.
		if (nonNullCount == eventProcessor.getCountOfConnections())
		{
			for (nBaseClientException nnme : exceptions)
			{
				if (nnme != null)
					storeManager.getExceptionListener().processException(nnme);
			}
			return handleExceptions(exceptions);
		}
		else
		{
			return manageNamedSub;
		}

	}

	/**
	 * Returns the cached DurableGroup for this name if there is one, with no server calls.
	 * Otherwise it fetches the named object from each connection and registers a new group.
	 */
	private nEvent getDurable(nManageNamedSub manageNamedSub)
	{
		StoreGroup storeList = storeManager.getStoreList(manageNamedSub.getChannelAttributesId());
		DurableGroup durableGroup = storeList.getDurableManager().getDurableGroup(manageNamedSub.getName());
		if (durableGroup == null)
		{
			nDurable durable = null;
			final nDurable[] durableList = new nDurable[eventProcessor.getCountOfConnections()];
			int nonNullCount = 0;
			nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
			String errMessage;
			for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
			{
				nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
				if (channel == null)
				{
					nonNullCount++;
					errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
					exceptions[i] = new nSessionNotConnectedException(errMessage);
					continue;
				}
				try
				{
					// The local variable is overwritten on each pass; only durableList keeps the
					// per-connection results.
					durable = storeManagerHelper.getBaseChannel(channel).getNamedObject(manageNamedSub.getName());
					durableList[i] = durable;
				} catch (nUnexpectedResponseException | nNameDoesNotExistException | nSecurityException | nRequestTimedOutException | nChannelNotFoundException
						| nSessionPausedException | nSessionNotConnectedException e)
				{
					nonNullCount++;
					exceptions[i] = e;
				}

			}
			// When every connection fails, the merged exceptions are returned directly, without
			// being handed to the exception listener and without logging.
			if (nonNullCount == eventProcessor.getCountOfConnections())
			{
				return handleExceptions(exceptions);
			}

			// A group is built even if only one connection returned the durable; the other slots
			// stay null.
			durableGroup = storeList.getDurableManager().createDurable(manageNamedSub, durableList);
		}
		manageNamedSub.setList(new nBaseNamedObject[] {durableGroup.getBaseNamedObject()});
		return manageNamedSub;
	}

	/**
	 * Unbinds this durable's copy on each connection, with the same lookup and failure counting as
	 * deleteDurable.
	 */
	private nEvent unBindDurable(nManageNamedSub manageNamedSub)
	{
		StoreGroup storeList = storeManager.getStoreList(manageNamedSub.getChannelAttributesId());
		nAbstractChannel publicStore = storeList.getPublicStore();
		if (publicStore.getTraceLogger().isTraceEnabled())
			publicStore.getTraceLogger().trace("HS> Unbinding durables for HS store. durableName=" + manageNamedSub.getName() + ", conns=" + eventProcessor.getHiddenConnectionsIDs(),
					CLASS_NAME);
		int nonNullCount = 0;
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		String errMessage;
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			final nChannel channel = (nChannel) storeList.getHiddenStoreList()[i];
			if (channel == null)
			{
				nonNullCount++;
				errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
				exceptions[i] = new nSessionNotConnectedException(errMessage);
				continue;
			}
			DurableGroup durGroup = storeList.getDurableManager().getDurableGroup(manageNamedSub.getNameId());
			nDurable tmpDurable = durGroup != null ? durGroup.getHiddenDurableList()[i] : null;
			if (tmpDurable != null)
			{
				try
				{
					// Each connection unbinds its own hidden durable.
					storeManagerHelper.getBaseChannel(channel).unbindNamedObject(tmpDurable);
				} catch (nSecurityException | nNameDoesNotExistException | nChannelNotFoundException | nSessionNotConnectedException | nRequestTimedOutException
						| nSessionPausedException | nIllegalArgumentException | nUnexpectedResponseException e)
				{
					nonNullCount++;
					exceptions[i] = e;
					HSLogger.println(fLogLevel.FATAL,
							"Exception while unbinding durable: " + manageNamedSub.getName() + " on connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo()
							+ " " + e.getMessage(),
							e);
				}
			}
			else
			{
				nonNullCount++;
				errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
				exceptions[i] = new nSessionNotConnectedException(errMessage);
			}

		}
		// As in deleteDurable, any single success makes the whole unbind return the request
		// unchanged.
		if (nonNullCount == eventProcessor.getCountOfConnections())
		{
			for (nBaseClientException nnme : exceptions)
			{
				if (nnme != null)
					storeManager.getExceptionListener().processException(nnme);
			}
			return handleExceptions(exceptions);
		}
		else
		{
			return manageNamedSub;
		}

	}

	/**
	 * Applies the request's selector to each connection's durable in the existing group. It needs
	 * no channel, because it calls the hidden durables directly.
	 */
	private nEvent rebuildSelector(nManageNamedSub manageNamedSub)
	{
		StoreGroup storeList = storeManager.getStoreList(manageNamedSub.getChannelAttributesId());
		nAbstractChannel publicStore = storeList.getPublicStore();
		if (publicStore.getTraceLogger().isTraceEnabled())
			publicStore.getTraceLogger().trace("HS> Rebuilding selector for HS store durables durableName=" + manageNamedSub.getName() + ", conns=" + eventProcessor.getHiddenConnectionsIDs(),
					CLASS_NAME);

		int nonNullCount = 0;
		nBaseClientException[] exceptions = new nBaseClientException[eventProcessor.getCountOfConnections()];
		String errMessage;
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			// If no group exists for the name id, the index is skipped without counting a failure.
			// With no group the count stays 0 and the request is returned as if it had succeeded.
			DurableGroup durGroup = storeList.getDurableManager().getDurableGroup(manageNamedSub.getNameId());
			if (durGroup != null)
			{
				// A null durable at this index is recorded as a disconnected session.
				if (durGroup.getHiddenDurableList()[i] == null)
				{
					nonNullCount++;
					errMessage = "The session is not currently connected to the server " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo();
					exceptions[i] = new nSessionNotConnectedException(errMessage);
					continue;
				}
				// The hidden durable is used as an nIndexedDurable, and the same selector from the
				// request is rebuilt on each connection separately.
				try
				{
					((nIndexedDurable) durGroup.getHiddenDurableList()[i]).rebuildSelector(manageNamedSub.getSelector());
				} catch (nSessionNotConnectedException | nRequestTimedOutException | nSessionPausedException | nIllegalArgumentException e)
				{
					nonNullCount++;
					exceptions[i] = e;
					HSLogger.println(fLogLevel.FATAL, "Exception while rebuilding durable selector: " + manageNamedSub.getName() + " on connection: "
							+ eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo() + " " + e.getMessage(), e);
				}
			}
		}

		// Failures are reported and merged only when every connection failed; otherwise the
		// request is returned unchanged.
		if (nonNullCount == eventProcessor.getCountOfConnections())
		{
			for (nBaseClientException nnme : exceptions)
			{
				if (nnme != null)
					storeManager.getExceptionListener().processException(nnme);
			}
			return handleExceptions(exceptions);
		}

		return manageNamedSub;
	}

}
