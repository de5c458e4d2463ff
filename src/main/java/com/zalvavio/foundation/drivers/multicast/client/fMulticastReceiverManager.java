/*
 * Callbacks through which receivers and streams report resets, gaps as start id and bit mask,
 * server binding and acknowledgements.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import java.net.InetAddress;
import java.util.BitSet;

public interface fMulticastReceiverManager
{
    public void receivedReset();
    public void missingPacket(long aStartId, final BitSet aMask);
    public void bindingToServer(InetAddress aBinding);
    public void sendAck(final long aMessseageId);
}
