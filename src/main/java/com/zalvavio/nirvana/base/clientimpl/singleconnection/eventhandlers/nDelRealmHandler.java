/*
 * Handles server-originating delete-realm events by removing the named realm from the realm
 * manager. The cast assumes only DEL_REALM events reach this handler, and client responses use the
 * inherited no-op.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.events.nDelRealm;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nDelRealmHandler extends ClientEventHandler
{
	private final nRealmManager myRealmMap;

	nDelRealmHandler(final ClientEventDispatcher clientEventDispatcher, final nRealmManager realmMap)
	{
		super(nEventFactory.DEL_REALM, clientEventDispatcher);
		myRealmMap = realmMap;
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		nDelRealm dr = (nDelRealm) event;
		myRealmMap.remove( dr.getName() );
	}
}
