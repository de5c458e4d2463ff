package com.zalvavio.foundation.security.login;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class Defs {

  /**
   * The two auth type codes are negative byte values; keep them distinct from each other.
   */
  public static final byte AuthType_SASL = (byte) -2;
  public static final byte AuthType_JAAS = (byte) -3;

  public static final String MECHNAME_PLAIN = "PLAIN";
  public static final String MECHNAME_EXTERNAL = "EXTERNAL";
  public static final String MECHNAME_ANON = "ANONYMOUS";
  public static final String MECHNAME_CRAMMD5 = "CRAM-MD5";
  public static final String MECHNAME_DIGESTMD5 = "DIGEST-MD5";

  public static final String PROTONAME = "NirvanaSASL";
  /**
   * An empty challenge, used to get the initial response from SASL clients that send data first.
   */
  public static final byte[] NULLMSG = new byte[0];


  /**
   * Builds a log line of the subject's principals and public and private credentials, each as
   * count/contents. A null subject gives a one-line message instead.
   */
  public static String JAASLoginContext2String(LoginContext ctx, String username) {
    final Subject subject = ctx.getSubject();
    if (subject == null) {
      return "JAAS Subject is null for username=" + username;
    }

    final StringBuilder sb = new StringBuilder();
    sb.append("JAAS Subject for username=").append(username);
    final Set<Principal> principals = subject.getPrincipals();
    sb.append(" has principals=").append(principals.size()).append("/").append(principals);

    sb.append("; public creds=").append(subject.getPublicCredentials().size()).append("/").append(subject.getPublicCredentials());
    sb.append("; private=").append(subject.getPrivateCredentials().size()).append("/").append(subject.getPrivateCredentials());
    return sb.toString();
  }

  private static final String local_hostname = "localhost";
  /**
   * Matched case-insensitively. Both the compressed and the full IPv6 loopback forms are listed
   * because each is compared as a plain string.
   */
  private static final List<String> localHostSynonyms = Arrays.asList(local_hostname, "localhost.local", "localhost.localdomain", "localhost6", "localhost6.localdomain6", "loopback", "127.0.0.1", "::1", "0:0:0:0:0:0:0:1");

  /**
   * Attempts to compare the passed host name against all known IPs and
   * synonyms for the localhost. If a match is found on the local host then we
   * return 'localhost' otherwise we return the passed in default name.
   *
   * @param hostname - the host name to compare
   * @param defaultName the name to return if no localhosts were found
   * @return 'localhost' or the passed in default name
   */
  public static String checkAgainstLocalHostNames(final String hostname, final String defaultName) {
    // Strip any IPv6 scope id
    String toCheck = hostname;
    // The hostname must not be null. Example: "fe80::1%eth0" is checked as "fe80::1".
    if (toCheck.contains("%")) {
      toCheck = toCheck.split("%")[0];
    }

    for (final String synonym : localHostSynonyms) {
      // If the host name is a known synonym for the localhost then return
      // the localhost as the hostname
      if (toCheck.equalsIgnoreCase(synonym)) {
        return local_hostname;
      }
    }

    // Synonyms are checked first and need no network. After that come the local interface's
    // addresses and then the local host's own names. A lookup failure is logged and falls through
    // to defaultName.
    try {
      // Get the adapter/nic for the localhost
      final InetAddress localhost = InetAddress.getLocalHost();
      final NetworkInterface localInterface = NetworkInterface.getByInetAddress(localhost);
      if (localInterface != null) {
        // Enumerate the IP addresses attached to that adapter
        final Enumeration<InetAddress> addresses = localInterface.getInetAddresses();
        while (addresses.hasMoreElements()) {
          // If any of the IPs match the passed in host, then return the
          // host as localhost
          final InetAddress inetAddress = addresses.nextElement();
          // Each form has its scope id removed before comparing. getCanonicalHostName may do a
          // reverse lookup.
          if (toCheck.equalsIgnoreCase(inetAddress.getCanonicalHostName().split("%")[0]) || toCheck.equalsIgnoreCase(inetAddress.getHostName().split("%")[0])
              || toCheck.equalsIgnoreCase(inetAddress.getHostAddress().split("%")[0])) {
            return local_hostname;
          }
        }
      }

      // If the localhost address itself matches then return the localhost as
      // the hostname
      if (toCheck.equalsIgnoreCase(localhost.getCanonicalHostName().split("%")[0]) || toCheck.equalsIgnoreCase(localhost.getHostName().split("%")[0])
          || toCheck.equalsIgnoreCase(localhost.getHostAddress().split("%")[0])) {
        return local_hostname;
      }

    } catch (UnknownHostException e) {
      fConstants.logger.warn("Unable to find localhost", e);
    } catch (SocketException e) {
      fConstants.logger.warn("Unable to find network interface for localhost", e);
    }
    return defaultName;
  }

  /**
   * Read once at class load, defaulting to "UMREALM_DMD5".
   */
  public static final String DIGESTMD5_REALM = fSystemConfiguration.getProperty("Nirvana.sasl.digestmd5.realm", "UMREALM_DMD5");


}
