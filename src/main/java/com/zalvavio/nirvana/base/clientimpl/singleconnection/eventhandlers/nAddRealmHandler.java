/*
 * Handles server-originating add-realm events by putting the carried realm into the realm manager
 * under its name. The cast assumes the dispatcher routes only ADD_REALM events here, and client
 * responses use the inherited no-op.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.events.nAddRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nAddRealmHandler extends ClientEventHandler
{
	private final nRealmManager myRealmMap;

	nAddRealmHandler(final ClientEventDispatcher clientEventDispatcher, final nRealmManager realmMap)
	{
		super(nEventFactory.ADD_REALM, clientEventDispatcher);
		myRealmMap = realmMap;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nAddRealm addRealm = (nAddRealm) event;
		myRealmMap.put( addRealm.getRealm().getName(), addRealm.getRealm() );
	}
}
