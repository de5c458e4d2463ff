/*
 * Consumes keep-alive events from the server and only logs them at debug level. The isDebugEnabled
 * check skips the logging call when debug is off.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;

class nClientHeartBeatHandler extends ClientEventHandler
{

	nClientHeartBeatHandler(final ClientEventDispatcher clientEventDispatcher)
	{
		super(nEventFactory.CLIENTHEARTBEAT, clientEventDispatcher);
	}

	@Override protected void handleServerOriginatingEvent(final nEvent event)
	{
		if (Constants.logger.isDebugEnabled())
		{
			Constants.logger.debug("Received Keep Alive from the server");
		}
	}
}
