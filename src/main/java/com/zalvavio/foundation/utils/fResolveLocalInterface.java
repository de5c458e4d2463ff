package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fSocketDriver;
import com.zalvavio.foundation.drivers.fURLDriver;
import com.zalvavio.foundation.fConstants;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 *  Class to help resolve the network interface the driver is bound to. 
 */
public class fResolveLocalInterface
{

    /**
     * Resolves the NetworkInterface object associated with the supplied driver.
     * 
     * If the bound interface does not support multicast or has no address of the preferred
     * type then another network interface is found that is valid and matches the type of
     * address stated as preferred.
     * 
     * @param aDriver The driver instance to resolve the network interface for.
     * @param aPreferIPv6 indicates if IPv6 is the preference true or is it IPv4 if false.
     * @return A NetworkInterface object if found.
     * @throws SocketException If thrown in accessing network interfaces.
     */
    public static NetworkInterface resolveLocalInterface(fDriver aDriver, boolean aPreferIPv6) throws SocketException
    {
        if (aDriver instanceof fSocketDriver)
        {
            // Looks up the interface that owns the socket's local address and falls back to a
            // search if it is unsuitable.
            NetworkInterface networkInterface = NetworkInterface.getByInetAddress(((fSocketDriver)aDriver).getLocalAddress());
              
            return checkValidInterface(networkInterface, aPreferIPv6);
        }
        else if(aDriver instanceof fURLDriver)
        {
            //Running through NHP the interface cannot be resolved but can still continue.
            fConstants.logger.error("Unable to resolve local interface whilst running NHP, please change protocol to NSP or set -DBindingInterface environment parameter.");
        }
        
        return findPossibleValidInterface(aPreferIPv6);
    }
    
    public static NetworkInterface resolveLocalInterface(String endpoint, boolean aPreferIPv6) throws SocketException,UnknownHostException
    {   
        // Fails with UnknownHostException if the endpoint cannot be resolved.
        NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(endpoint));
          
        return checkValidInterface(networkInterface, aPreferIPv6);
    }
    
    /**
     * An interface is kept only if it supports multicast and has an address of the preferred
     * family; otherwise another one is searched for.
     */
    private static NetworkInterface checkValidInterface(NetworkInterface aNI, boolean aPreferIPv6) throws SocketException
    {
        // getByInetAddress returns null when no interface has the address, so a null aNI falls
        // back to the search.
        if (aNI != null && aNI.supportsMulticast())
        {
            Enumeration<InetAddress> addresses = aNI.getInetAddresses();
            
            while (addresses.hasMoreElements())
            {
                InetAddress myAddress = addresses.nextElement();
                if ((myAddress instanceof Inet6Address && aPreferIPv6) 
                    || (myAddress instanceof Inet4Address && !aPreferIPv6))
                {
                    return aNI;
                }
            }    
        }
        
        return findPossibleValidInterface(aPreferIPv6);
    }
    
    private static NetworkInterface findPossibleValidInterface(boolean aPreferIPv6) throws SocketException
    {
        // Returns the first multicast-capable interface, in enumeration order, that has an address
        // of the preferred family.
        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
        
        while (ifaces.hasMoreElements())
        {
           NetworkInterface iface = ifaces.nextElement();
            
            if (iface.supportsMulticast())
            {
                Enumeration<InetAddress> iaddresses = iface.getInetAddresses();
                
                while (iaddresses.hasMoreElements())
                {
                    InetAddress iaddress = iaddresses.nextElement();
                            
                    if ((iaddress instanceof Inet6Address && aPreferIPv6) 
                        || (iaddress instanceof Inet4Address) && !aPreferIPv6)
                    {
                        return iface;
                    }
                }
            }
        }
        
        return null; // No valid interface found.
    }
    
    
}
