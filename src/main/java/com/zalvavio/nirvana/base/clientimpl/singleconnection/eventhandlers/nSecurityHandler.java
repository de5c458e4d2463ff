/*
 * Turns each server-originated security event into an nSecurityException that carries the server's
 * message. It hands that exception to the exception listener manager rather than throwing it on
 * the event path.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.nExceptionListenerManager;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.client.nSecurityException;

/**
 * nSecurityHandler handles server originated security events
 *
 */
class nSecurityHandler extends ClientEventHandler{
    
    private final nExceptionListenerManager myExceptionListenerManager;

    /**
     * Construct this event handler
     *  @param evtDis
     *
     * @param myExceptionListenerManager
     */
    nSecurityHandler(ClientEventDispatcher evtDis,nExceptionListenerManager myExceptionListenerManager) {
        super(nEventFactory.SECURITY_EXCEPTION,evtDis);
        this.myExceptionListenerManager = myExceptionListenerManager;
    }

    /**
     * Handle the event
     *
     * @param evt the event
     */
    @Override
    protected void handleServerOriginatingEvent(nEvent evt) {
        nSecurity sec = (nSecurity)evt;
        // Only the message text is carried over; no other field of the security event reaches the
        // exception.
        myExceptionListenerManager.processException(new nSecurityException(sec.getMessage()));
    }

}
