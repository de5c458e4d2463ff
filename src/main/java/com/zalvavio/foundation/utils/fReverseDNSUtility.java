package com.zalvavio.foundation.utils;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Host names for addresses, as used in the host part of principal names (user@host).
 */
public class fReverseDNSUtility
{
  /**
   * @return the host name of the address (by reverse lookup, or its text when it has none),
   * sanitised, or null for no address
   */
  public static String resolveAddress(InetAddress address)
  {
    if (address == null) return null;
    // getHostName may block on a reverse lookup; the result is sanitised in case it falls back to
    // IPv6 address text with a zone.
    return sanitiseV6(address.getHostName());
  }

  /**
   * @return the host name for an address given as text (as the login contexts take it from a
   * driver id), or the text itself when it does not resolve
   */
  public static String resolveAddress(String address)
  {
    if (address == null) return null;
    try
    {
      // Brackets and zone are removed before parsing, so "[fe80::1%eth0]" is looked up as
      // "fe80::1" and the zone is lost.
      return resolveAddress(InetAddress.getByName(sanitiseV6(address)));
    }
    catch (Exception e)
    {
      // Any failure, not only an unknown host, returns the sanitised text.
      return sanitiseV6(address);
    }
  }

  /**
   * Drops the brackets and the zone ("%eth0") of IPv6 addresses in the text, e.g. "bob@[fe80::1%eth0]"
   * gives "bob@fe80::1".
   */
  public static String sanitiseV6(String text)
  {
    if (text == null) return null;
    // The zone ends at the first character other than a letter, digit, "_" or "."; bracket
    // characters are dropped wherever they occur.
    return text.replace("[", "").replace("]", "").replaceAll("%[A-Za-z0-9_.]*", "");
  }

  /**
   * @return the names this machine is known by: localhost, its loopback address, its host name and
   * its address
   */
  public static Set<String> getLocalHosts()
  {
    // Keeps insertion order and stores a name only once, e.g. when the host address equals the
    // loopback address.
    Set<String> hosts = new LinkedHashSet<String>();
    hosts.add("localhost");
    hosts.add(InetAddress.getLoopbackAddress().getHostAddress());
    try
    {
      InetAddress local = InetAddress.getLocalHost();
      hosts.add(sanitiseV6(local.getHostName()));
      hosts.add(sanitiseV6(local.getHostAddress()));
    }
    catch (Exception e)
    {
      // only the loopback names are known
    }
    return hosts;
  }
}
