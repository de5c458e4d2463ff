/*
 * Receives PacketChannel events: arriving data, fully written buffers, socket errors and channel
 * closure.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import java.nio.ByteBuffer;

public interface PacketChannelListener {
	void packetArrived(PacketChannel channel);
	void packetSent(PacketChannel channel,ByteBuffer buffer);
	void socketException(PacketChannel source, Exception ex);
	void channelClosed();
}
