/*
 * Applies a store attribute change to the hidden stores. Outbound, it logs and wraps the event;
 * inbound, it pushes the new attributes' protobuf descriptors to the hidden store on each
 * connection. Failures on a single connection are logged at DEBUG and skipped, so the event is
 * still returned and success is logged even if some or all hidden stores failed.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.HSLogger;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.client.ProtobufDescriptor;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.ArrayList;
import java.util.List;

public class nChangeAttributesHandler extends EventHandler
{
	private final nStoreManagerImpl storeManager;

	nChangeAttributesHandler(EventProcessor eventProcessor, nStoreManagerImpl storeManager)
	{
		super(nEventFactory.MOD_CHANNEL, eventProcessor);
		this.storeManager = storeManager;
	}

	@Override
	OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
	{
		nChangeAttributes evt = (nChangeAttributes) event;
		HSLogger.println(fLogLevel.INFO, "Updating protobuf definitions for store: " + evt.getNewAttributes().getName());
		return new OutgoingEventMultiplexWrapper(Thread.currentThread(), (nChangeAttributes) event, eventProcessor);
	}

	@Override
	nEvent processEventInbound(OutgoingEventMultiplexWrapper eventInMapping)
	{
		nChangeAttributes originalEvent = (nChangeAttributes) eventInMapping.getOriginalEvent();
		StoreGroup storeGroup = storeManager.getStoreList(originalEvent.getChannelAttributesId());
		for (int i = 0; i < eventProcessor.getCountOfConnections(); i++)
		{
			// Connection i's hidden store sits at index i of the store group's list, and
			// connections without one are skipped.
			nAbstractChannel hiddenStore = storeGroup.getHiddenStoreList()[i];
			if (hiddenStore != null)
			{
				try
				{
					// The descriptor list is rebuilt from the raw bytes for each hidden store,
					// with null as the first constructor argument of each descriptor.
					List<ProtobufDescriptor> descriptors = new ArrayList<ProtobufDescriptor>();
					for (byte[] descriptor : originalEvent.getNewAttributes().getProtobufDescriptors())
					{
						descriptors.add(new ProtobufDescriptor(null, descriptor));
					}
					hiddenStore.updateProtobufDefinitions(descriptors);
				}
				catch (Exception e)
				{
					// Catching Exception lets the remaining connections still be updated after one
					// fails; the log names the store and that connection's session info.
					HSLogger.println(fLogLevel.DEBUG, "Failed to update protobuf definitions for store: " + hiddenStore.getStoreAttributes().getName() + " due to: " + e.getMessage() + " on connection: " + eventProcessor.getClientConnectionsHidden().get(i).getSessionInfo());
				}
			}
		}
		HSLogger.println(fLogLevel.INFO, "Successfully updated protobuf definitions for store: " + originalEvent.getNewAttributes().getName());
		return originalEvent;
	}
}
