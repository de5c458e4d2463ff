/*
 * Applies timeout and limit values pushed by the server to the client's static settings. Each
 * field of the update is copied into a process-wide setter. The keep-alive interval is applied
 * both globally and to the current connection. Updates also arrive here from nPublishedHandler
 * when a published event carries timeouts.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.foundation.io.ConnectionSingletons;
import com.zalvavio.foundation.io.fConnectionSettings;
import com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nTimeOutUpdate;
import com.zalvavio.nirvana.client.nConstants;

/**
 * nTimeOutUpdateHandler handles nTimeOutUpdate events
 *
 */
class nTimeOutUpdateHandler extends ClientEventHandler {

    private final ClientConnectionManagerImpl myConnectionManager;

    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param connectionManager
     */
    nTimeOutUpdateHandler(ClientEventDispatcher evtDis, ClientConnectionManagerImpl connectionManager) {
        super(nEventFactory.TIMEOUT_VALUES,evtDis);
        myConnectionManager=connectionManager;
    }

    /**
     * Handle the event
     *
     * @param evt the event
     */
    @Override
    public void handleServerOriginatingEvent(nEvent evt) {
        nTimeOutUpdate timeOutUpd = (nTimeOutUpdate)evt;
        nConstants.setEVENTWAIT(timeOutUpd.getEventWait());
        // TXPUBWAIT lives on the base nConstants, which is a different class from the client
        // nConstants imported for the other settings.
        com.zalvavio.nirvana.base.nConstants.setTXPUBWAIT(timeOutUpd.getTxPubWait());
        nConstants.setSubLowWater(timeOutUpd.getLowWater());
        nConstants.setSubHighWater(timeOutUpd.getHighWater());
        ConnectionSingletons.setKeepAlive(timeOutUpd.getKaWait());
        fConnectionSettings.setAccessWaitLimit(timeOutUpd.getAccessWaitLimit());
        fConnectionSettings.setPushWaitLimit(timeOutUpd.getPushWaitLimit());
        fConnectionSettings.setBlockLimit(timeOutUpd.getBlockLimit());
        // The same keep-alive value is also applied to the connection in use, in addition to the
        // global setting above.
        myConnectionManager.setKeepAliveTimeOnCurrentConnection(timeOutUpd.getKaWait());
    }
}
