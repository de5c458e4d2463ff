package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Builds the transport wrapper for an accepted socket. PacketChannel calls complete() on the
 * result to register it with its selector.
 */
public interface ChannelFactory {
	/**
	 * Create a channel based on the given socket channel
	 * @param channel The socket channel that will be wrapped in the returning
	 * Channel object, cannot be null
	 * @param selectorThread selectorThread to associate the created channel with, cannot be null
	 * @param channelListener handler for events on channel, cannot be null
	 *
	 * @return the created Channel
	 * @throws IOException if an I/O error occurs
	 */
	Channel createChannel(SocketChannel channel, SelectorThread selectorThread, ChannelListener channelListener) throws IOException;
}
