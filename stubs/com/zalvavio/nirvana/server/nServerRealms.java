/*
 * Part of the stand-in for the realm server (see nRealmServer): the other realms that clients
 * have added to this realm (nAddRealm 30, nDelRealm 31, nGetRealm 32).
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nGetRealm;
import com.zalvavio.nirvana.base.events.nSynchronous;
import com.zalvavio.nirvana.base.nExceptionFactory;
import com.zalvavio.nirvana.base.nRealm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The realm list of one realm, kept from the nAddRealm and nDelRealm requests of its clients.
 * Each change is also told to every connected client, which keeps its realm cache by it.
 */
class nServerRealms
{
	private final nRealmServer myServer;
	private final Map<String, nRealm> myRealms = new LinkedHashMap<String, nRealm>();

	nServerRealms(nRealmServer server)
	{
		myServer = server;
	}

	synchronized nEvent handle(nSynchronous request)
	{
		switch (request.getId())
		{
			case nEventFactory.ADD_REALM:
				nRealm added = ((nAddRealm) request).getRealm();
				if (myRealms.containsKey(added.getName()))
				{
					return new nExceptionEvent(nExceptionFactory.nRealmAlreadyBound,
							"Realm " + added.getName() + " is already bound", request.getRequestId());
				}
				myRealms.put(added.getName(), added);
				tellClients(new nAddRealm(added));
				break;
			case nEventFactory.DEL_REALM:
				if (myRealms.remove(((nDelRealm) request).getName()) == null)
				{
					return notFound(((nDelRealm) request).getName(), request.getRequestId());
				}
				tellClients(new nDelRealm(((nDelRealm) request).getName()));
				break;
			default:
				return get((nGetRealm) request);
		}
		return request;
	}

	/** A change of the list goes to every client as a server originated event. */
	private void tellClients(nSynchronous change)
	{
		change.setRequestId(-1);
		myServer.broadcast(change);
	}

	/**
	 * All the added realms, or the one named: this realm itself (its name and interfaces) or an
	 * added one.
	 */
	private nEvent get(nGetRealm request)
	{
		if (request.getAll())
		{
			request.setRealms(new Vector(new java.util.Vector<nRealm>(myRealms.values())));
			return request;
		}
		nRealm realm = myRealms.get(request.getName());
		if (realm == null && myServer.getName().equals(request.getName()))
		{
			try
			{
				realm = new nRealm(myServer.getName(), myServer.getURLs());
			}
			catch (fException e)
			{
				return new nExceptionEvent(nExceptionFactory.nIllegalArgument, e.getMessage(), request.getRequestId());
			}
		}
		if (realm == null)
		{
			return notFound(request.getName(), request.getRequestId());
		}
		request.setRealm(realm);
		return request;
	}

	private static nEvent notFound(String name, int requestId)
	{
		return new nExceptionEvent(nExceptionFactory.nRealmNotFound, "Realm " + name + " not found", requestId);
	}
}
