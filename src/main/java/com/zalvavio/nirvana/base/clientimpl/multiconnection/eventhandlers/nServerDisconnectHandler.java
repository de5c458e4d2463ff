/*
 * Passes a server disconnect straight through. Outbound wraps it with the calling thread and the
 * event processor; inbound returns the original event unchanged.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.multiconnection.OutgoingEventMultiplexWrapper;
import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nServerDisconnect;

class nServerDisconnectHandler extends EventHandler
{
    nServerDisconnectHandler(EventProcessor eventProcessor)
    {
        super(nEventFactory.SERVER_DISCONNECT, eventProcessor);
    }

    @Override
    OutgoingEventMultiplexWrapper processEventOutbound(nEvent event)
    {
        nServerDisconnect nServerDisconnect = (nServerDisconnect) event;
        // Unlike the other handlers here, the event processor itself is handed to the wrapper.
        return new OutgoingEventMultiplexWrapper(Thread.currentThread(), nServerDisconnect, eventProcessor);
    }

    @Override
    nEvent processEventInbound(OutgoingEventMultiplexWrapper wrapper)
    {

        return wrapper.getOriginalEvent();
    }
}
