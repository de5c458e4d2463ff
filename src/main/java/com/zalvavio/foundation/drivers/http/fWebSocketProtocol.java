package com.zalvavio.foundation.drivers.http;

/**
 * The WebSocketProtocol handler methods have to be implemented in order to
 * allow a custom driver for the WebSocket protocol to react on the messages
 * on the protocol level. These messages can only occur in the "protocol layer"
 * of a WebSocket connection.
 */
public interface fWebSocketProtocol
{
	/**
     * Called before processing of a close package starts
     */
    void closeReceived();

    /**
     * Called before processing of a ping package starts
     */
    void pingReceived();

    /**
     * Called before processing of a pong package starts
     */
    void pongReceived();
}
