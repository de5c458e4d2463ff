package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fConstants;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class fNetworkIPResolve
{
    /**
     * Returns all the ip address of a machine
     * @return ip address of a machine
     */
    public static String[] getLocalHostAddresses()
    {
        ArrayList<String> loopback = new ArrayList<String>();
        ArrayList<String> nonLoopback = new ArrayList<String>();
        try
        {
            InetAddress addresses[] = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
            // Becomes true when any later address reports the same host name as the first one;
            // numeric addresses are then kept instead of names, so the entries stay distinct.
            boolean sharedHostname = false;
            String baseHostName = addresses[0].getHostName();
            for (int i = 1; i < addresses.length; i++)
            {
                if (baseHostName.equalsIgnoreCase(addresses[i].getHostName()))
                {
                    sharedHostname = true;
                }
            }
            for (InetAddress addr : addresses)
            {
                if (addr.isLoopbackAddress() && sharedHostname)
                {
                    loopback.add(addr.getHostAddress());
                }
                else if (addr.isLoopbackAddress())
                {
                    loopback.add(addr.getHostName());
                }
                else if (sharedHostname)
                {
                    nonLoopback.add(addr.getHostAddress());
                }
                else
                {
                    nonLoopback.add(addr.getHostName());
                }
            }
        }
        catch (UnknownHostException e1)
        {
            // On failure both lists stay empty and the method returns an empty array.
            fConstants.logger.fatal(e1);
        }
        ArrayList <String>results = new ArrayList<String>();
        // Loopback entries are returned only when no other address was found.
        if(nonLoopback.isEmpty())
        {
            results = loopback;
        }
        else
        {
            results = nonLoopback;
        }
        return results.toArray(new String[0]);
    }
    /**
     * Translate the connection from '0.0.0.0' to the actual address
     * @param aCD
     * @return translated connection
     */
    private static fConnectionDetails[] translateURL(fConnectionDetails aCD)
    {
        fConnectionDetails[] result;
        String aHost = aCD.getHost();
        if (aHost != null && aHost.equalsIgnoreCase("0.0.0.0") )
        {
            String localaddrs[] = getLocalHostAddresses();
            // With no local addresses the array is empty, so translateConnections drops the
            // wildcard entry.
            result = new fConnectionDetails[localaddrs.length];
            for (int i = 0; i < result.length; i++)
            {
                result[i] = new fConnectionDetails(aCD.getDriverType(), localaddrs[i], aCD.getPort(), aCD.getFile());
                result[i].setAllowForInterRealm(aCD.getAllowForInterRealm());
                result[i].setAdvertise(aCD.getAdvertise());
                result[i].setClientConnectFlag(aCD.getClientConnectFlag());
            }
        }
        else
        {
            result = new fConnectionDetails[1];
            // Entries with a null or specific host pass through as the same object, not a copy.
            result[0]=aCD;
        }
        return result;
    }
    /**
     * Translate the vector of connections to actual machine ip address
     * @param aConnections
     * @return array of actual machine ip addresses from connections with '0.0.0.0' as ip 
     */
    public static Vector<fConnectionDetails> translateConnections(Vector aConnections)
    {
        Vector<fConnectionDetails> results = new Vector<fConnectionDetails>();
        for (int i = 0; i < aConnections.size(); i++)
        {
            // Every element must be an fConnectionDetails, otherwise this cast throws
            // ClassCastException.
            fConnectionDetails[] cd = translateURL((fConnectionDetails)aConnections.elementAt(i));
            for (fConnectionDetails details : cd)
            {
                results.addElement(details);
            }
        }
        return results;
    }
}
