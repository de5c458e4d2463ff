package com.zalvavio.nirvana.client;

/**
 * Callback mechanism used to notify the subscriber of connection
 * status changes for channel-specific connections.
 *
 */
public interface nChannelConnectionListener
{
    /**
     * Notifies this listener that a new client channel connection has been made.
     * @param connectionId Id of the connection
     * @param ip the ip address
     * @param app the application name
     * @param type the connection type
     * @param cname the client name
     * @param token the authentication token
     * @param userName the user name
     * @param realmName the realm name
     * @param realmAddress the realm node network address
     * @param loc the location
     * @param ssl is the connection secure
     */
    void newConnection(String connectionId, String[] ip, String app, String type, String cname, String token, String userName, String realmName, String realmAddress, String loc, boolean ssl );

    /**
     * Notifies this listener that a client channel connection has been disconnected
     * @param connectionId Id of the connection being disconnected
     */
    void delConnection(String connectionId);

}
