/*
 * Callbacks a Channel forwards its read, write and close events to.
 */
package com.zalvavio.foundation.drivers.nio.handlers;

public interface ChannelListener {
	void handleRead();
	void handleWrite();
	void handleClose();
}
