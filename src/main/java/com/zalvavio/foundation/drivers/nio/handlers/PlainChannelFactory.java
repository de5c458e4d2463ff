/*
 * Implements ChannelFactory by wrapping the socket in a PlainChannel that shares the caller's
 * selector thread and listener.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Makes the plain (non-TLS) channel for a socket.
 */
public class PlainChannelFactory implements ChannelFactory {
	public Channel createChannel(SocketChannel channel, SelectorThread selectorThread, ChannelListener channelListener) throws IOException {
		// PlainChannel takes the selector thread before the socket, the reverse of this method's
		// argument order.
		return new PlainChannel(selectorThread, channel, channelListener);
	}
}
