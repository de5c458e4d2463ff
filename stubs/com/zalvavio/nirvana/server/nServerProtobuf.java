/*
 * Part of the stand-in for the realm server (see nRealmServer): changes to a store's protobuf
 * descriptors.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.nirvana.base.events.nChangeAttributes;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nIllegalArgumentException;

/**
 * An nChangeAttributes (id 6) gives the store the protobuf descriptor sets and names of the new
 * attributes (the client sends it from updateProtobufDefinitions) and comes back as the answer.
 */
class nServerProtobuf
{
	private nServerProtobuf()
	{
	}

	static nEvent changeAttributes(nRealmServer realm, nChangeAttributes request)
	{
		nServerStore store = realm.find(request.getChannelAttributesId());
		if (store == null)
		{
			return nServerSession.storeNotFound(request);
		}
		nChannelAttributes changed = request.getNewAttributes();
		synchronized (store)
		{
			try
			{
				store.getAttributes().setProtobufDescriptors(changed.getProtobufDescriptors());
			}
			catch (nIllegalArgumentException e)
			{
				return new nExceptionEvent(nExceptionFactory.nIllegalArgument, e.getMessage(), request.getRequestId());
			}
			store.getAttributes().setProtobufDescriptorNames(changed.getProtobufDescriptorNames());
		}
		return request;
	}
}
