package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.drivers.urlstreamhandler.UMProtocolHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Defines the connection details for a driver, parsed from URLs of the form
 * protocol://hostname:port/file (for example nsp://hostname:port/ or nhpsc://hostname:port/).
 * Shared memory URLs (shm) carry a path instead of a host and port.
 */
public class fConnectionDetails implements SortedObject, fExternalable
{
  private static final String protocolPathProp = "java.protocol.handler.pkgs";

  public static final String URL_STREAM_HANDLER = "com.zalvavio.foundation.drivers.urlstreamhandler";

  /**
   * Registers the package holding UMProtocolHandler with the JVM URL handler search path, so URLs
   * with schemes such as nsp or nhps can be built; an existing setting is kept and extended with
   * "|", never replaced.
   */
  static
  {
    String protocolPathDefault = System.getProperty(protocolPathProp);
    String str;

    if (protocolPathDefault == null || protocolPathDefault.trim().length() == 0)
    {
      str = URL_STREAM_HANDLER;
    }
    else
    {
      // Skips appending when the package is already listed, so loading the class again does not
      // grow the property.
      if (!System.getProperty(protocolPathProp).contains(URL_STREAM_HANDLER))
        str = protocolPathDefault + "|" + URL_STREAM_HANDLER;
      else
        str = protocolPathDefault;
    }
    System.setProperty(protocolPathProp, str);
  }

  /**
   * Flag to determine whether bandwidth monitoring is globally enabled/disabled.
   */
  public static final boolean sAllowBandwidthMonitoring = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableBandwidthMonitoring", "false"));
  
  public static boolean sEnableConnectionDebug = fEnvironment.isDebugEnabled("comms");

  /**
   * Flag to determine whether reverse DNS lookups should be done
   */
  public static boolean sEnableReverseDNSLookups = true;

  /**
   * Each protocol has a wire identifier, which is also its index in lookupTable, and a weight used
   * for ordering, equality and hashing. Identifiers 4 and 5 are unused.
   */
  public enum PROTOCOL_IDENTIFIER
  {
    nsp(0, 100), 
    nhp(1, 200), 
    nsps(2, 20), 
    nhps(3, 80), 
    loop(6, 1000), 
    amqp(7, 1010), 
    raw(8, 1020), 
    comet(9, 1040), 
    lp(10, 1041), 
    mqtt(11, 1042), 
    shm(12, 10000), 
    rdma(13, 20000), 
    mlt(14, 30000), 
    stomp(15, 40000), 
    xmpp(16, 50000), 
    lps(17, 1043),
    comets(18, 1044),
    ws(19, 1045),
    wss(20, 1046);

    private final int identifier;
    private final int weight;

    private static final PROTOCOL_IDENTIFIER[] lookupTable;

    static
    {
      PROTOCOL_IDENTIFIER[] values = PROTOCOL_IDENTIFIER.values();
      // Size 21 must stay above the largest identifier (wss is 20); adding a protocol with a
      // higher identifier needs this raised.
      lookupTable = new PROTOCOL_IDENTIFIER[21];
      for (PROTOCOL_IDENTIFIER protocolIdentifier : values)
        lookupTable[protocolIdentifier.identifier] = protocolIdentifier;
    }

    /**
     * Gives null for the unused slots 4 and 5, and throws ArrayIndexOutOfBoundsException below 0
     * or above 20.
     */
    public static PROTOCOL_IDENTIFIER lookup(int identifier)
    {
      return lookupTable[identifier];
    }

    /**
     * Case-insensitive, so "NSP" maps to nsp; null and unknown names both become IOException.
     */
    public static PROTOCOL_IDENTIFIER lookup(String protocol) throws IOException
    {
      try
      {
        return PROTOCOL_IDENTIFIER.valueOf(protocol.toLowerCase());
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
        throw new IOException("Unknown protocol");
      }
    }

    private PROTOCOL_IDENTIFIER(int identifier, int weight)
    {
      this.identifier = identifier;
      this.weight = weight;
    }
  }

  private PROTOCOL_IDENTIFIER myTransport;
  private String myHost;
  private int myPort;
  private String myFile;
  private boolean connect;
  private boolean interRealmComms;
  private boolean advertise;
  private boolean canClientsConnect;

  /**
   * Public constructor.
   */
  public fConnectionDetails()
  {
    super();
  }

  /**
   * Public constructor.
   * 
   * @param pURL
   *          The URL of the driver in a standard format.
   * @throws IOException
   *          if the URL cannot be parsed
   */
  public fConnectionDetails(String pURL) throws IOException
  {
    super();
    parseUrl(pURL);
  }

  /**
   * Public constructor.
   * 
   * @param protocol
   *          The driver type
   * @param host
   *          The host name
   * @param port
   *          The port
   * @param file
   *          The file to access
   */
  public fConnectionDetails(PROTOCOL_IDENTIFIER protocol, String host, int port, String file)
  {
    super();
    myTransport = protocol;
    myHost = host;
    myPort = port;
    // A null file is stored as "", so toString and writeExternal never see null.
    if (file != null)
      myFile = file;
    else
      myFile = "";
    connect = false;
  }

  /**
   * Returns the type of this driver.
   * 
   * @return id of this driver, can be used to determine drivers.
   */
  public int getType()
  {
    return myTransport.identifier;
  }

  /**
   * Returns the type of this driver.
   * 
   * @return id of this driver, can be used to determine drivers.
   */
  public PROTOCOL_IDENTIFIER getDriverType()
  {
    return myTransport;
  }

  /**
   * Returns the remote host of the remote server.
   * 
   * @return remote host address of remote server.
   */
  public String getHost()
  {
    return myHost;
  }

  /**
   * Returns the port.
   * 
   * @return remote port number.
   */
  public int getPort()
  {
    return myPort;
  }

  /**
   * Returns the file.
   * 
   * @return the file.
   */
  public String getFile()
  {
    return myFile;
  }

  /**
   * Whether to use the driver in "connect mode".
   * 
   * @return true if the driver is setup to use connect mode, false otherwise.
   */
  public boolean useConnect()
  {
    return connect;
  }

  /**
   * Indicates whether this linking connection is to be used for inter-realm communications.
   * 
   * @return wether this is used for inter realm communications.
   */
  public boolean getAllowForInterRealm()
  {
    return interRealmComms;
  }

  /**
   * Sets whether this linking connection is to be used for inter-realm communications.
   * 
   * @param b
   *          set this as a inter realm linking connection.
   */
  public void setAllowForInterRealm(boolean b)
  {
    interRealmComms = b;
  }

  /**
   * Advertise this driver to clients
   * 
   * @return the advertise value
   */
  public boolean getAdvertise()
  {
    return advertise;
  }

  /**
   * Set whether this connection details should be advertised to clients
   * 
   * @param bAdvertise
   */
  public void setAdvertise(boolean bAdvertise)
  {
    advertise = bAdvertise;
  }

  /**
   * Use this connection with connect for client sessions
   * 
   * @return the flag
   */
  public boolean getClientConnectFlag()
  {
    return canClientsConnect;
  }

  /**
   * Set to use this connection with connect for client sessions
   * 
   * @param b
   */
  public void setClientConnectFlag(boolean b)
  {
    canClientsConnect = b;
  }

  /**
   * Create a string representation of this connection details
   * 
   * @return the connection details in readable form.
   */
  public String toString()
  {
    String protocol = myTransport.toString();

    // A "c" suffix marks connect mode, for example nhps becomes nhpsc, which parseUrl maps back to
    // nhps with connect set.
    if (connect) protocol += "c";

    if (myFile == null) myFile = "";
    // shm details hold a path rather than a host and port; parseUrl sets the host to "", so the
    // result is the scheme, "://" and the path.
    if (myTransport == PROTOCOL_IDENTIFIER.shm) return protocol + "://" + myHost + myFile;
    return getURL(protocol, myHost, myPort, myFile);
  }

  /**
   * Falls back to plain concatenation when URL rejects the parts, so a string is always returned.
   */
  public static String getURL(String pType, String pHost, int pPort, String pFile)
  {
    try
    {
      return (new URL(pType, pHost, pPort, pFile, new UMProtocolHandler())).toString();
    }
    catch (MalformedURLException e)
    {
      fConstants.logger.warn(e);
      fConstants.logger.warn("type :" + pType + " myHost: " + pHost + " myPort: " + pPort + " myFile: " + pFile);
    }
    return pType + "://" + pHost + ":" + pPort + pFile;
  }

  private void parseUrl(String pURL) throws IOException
  {
    URL converted;
    try
    {
      // Backslashes become forward slashes so Windows-style shm paths pass URL parsing.
      if (pURL.startsWith("shm"))
      {
          pURL = pURL.replace("\\", "/");
      }
    		  
      converted = new URL(null, pURL, new UMProtocolHandler());
    }
    catch (MalformedURLException e)
    {
      throw new IOException(e.getMessage(), e);
    }

    // Any scheme beginning with "nhps" and ending with "c" is taken as nhps in connect mode; all
    // other schemes must exactly name a PROTOCOL_IDENTIFIER.
    if ((converted.getProtocol() != null) && (converted.getProtocol().startsWith(PROTOCOL_IDENTIFIER.nhps.toString())) && (converted.getProtocol().endsWith("c")))
    {
      connect = true;
      myTransport = PROTOCOL_IDENTIFIER.nhps;
    }
    else
    {
      connect = false;
      myTransport = PROTOCOL_IDENTIFIER.lookup(converted.getProtocol());
    }

    if (myTransport == PROTOCOL_IDENTIFIER.shm)
    {
      try
      {
         myFile = parseSHMPath(pURL.substring(6)).split("\\?")[0];
         myHost = "";
      }
      catch(Exception e)
      {
        throw new IOException(e);
      }
    }
    else
    {
      myHost = converted.getHost();
      if ((myHost == null) || (myHost.isEmpty())) throw new IOException("No host supplied");

      // Removes the brackets that URL keeps around IPv6 literals, for example "[::1]" becomes
      // "::1".
      myHost = StringUtils.strip(converted.getHost(), '[', ']');

      // A URL without a port takes the protocol default, which is -1 for protocols that have none.
      if (converted.getPort() == -1)
        myPort = getDefaultPort(myTransport);
      else
        myPort = converted.getPort();

      myFile = converted.getPath();
      if (myFile == null) myFile = "";
      if (converted.getQuery() != null)
      {
        String[] parms = converted.getQuery().split("&");
        for (String parm : parms)
        {
          // Only the exact parameter "inter=true" (any case) enables inter-realm; other parameters
          // are ignored.
          if (parm.equalsIgnoreCase("inter=true"))
          {
            interRealmComms = true;
            break;
          }
        }
      }
    }
  }

  /**
   * Default ports: nhp 80, nhps 443, nsp 9000, nsps 9443, rdma 9100.
   */
  private int getDefaultPort(PROTOCOL_IDENTIFIER type)
  {
    switch (type)
    {
      case nhp:
        return 80;
      case nhps:
        return 443;
      case nsp:
        return 9000;
      case nsps:
        return 9443;
      case rdma:
        return 9100;
      default:
        return -1;
    }
  }
  
  private String parseSHMPath(String url)
  {
    // A path that already starts with "/" is used as is.
    if(url.startsWith("/")) //if URL browser style xxx/shmPathFromRoot
      return url;

    // Without a drive letter the first segment is the host and is dropped, so "host/dir/x" becomes
    // "/dir/x". If there is no "/", com[1] throws, which parseUrl turns into IOException.
    if((!(url.contains(":")))) //if no Drive discriminator
    {
      String[] com = url.split("/", 2); //Get rid of Host
      return "/" + com[1]; 
    }
   
    // Anything containing ":" must start with a drive letter, as in "C:/dir".
    if(!Pattern.matches("[a-zA-Z]:.*", url)) //Invalid
    {
      throw new IllegalArgumentException("Invalid path : "+url);
    }
    return url;
  }
  
  /**
   * Compares against the protocol weight, not the identifier.
   */
  public boolean equals(long id)
  {
    return myTransport.weight == id;
  }

  public boolean lessThan(long id)
  {
    return myTransport.weight < id;
  }

  /**
   * compare returns other weight minus this weight, so a positive result means this weight is
   * smaller.
   */
  public boolean lessThan(Object id)
  {
    return compare(id) > 0;
  }

  public boolean isMatch(Object id)
  {
    return compare(id) == 0;
  }

  /**
   * Equality is by protocol weight only; two details with different hosts or ports but the same
   * protocol are equal, which is consistent with hashCode.
   */
  public boolean equals(Object id)
  {
    return isMatch(id);
  }

  public int hashCode()
  {
    return myTransport.weight;
  }

  private int compare(Object pObj)
  {
    if (pObj instanceof fConnectionDetails)
    {
      fConnectionDetails connectionDetail = (fConnectionDetails) pObj;
      return connectionDetail.getDriverType().weight - myTransport.weight;
    }
    else if (pObj instanceof Integer)
    {
      return ((Integer) pObj).intValue() - myTransport.weight;
    }

    // Any other type counts as not matching and as greater.
    return 1;
  }

  /**
   * Four int fields plus string lengths: identifier, port, weight, host length prefix with host
   * chars, file length prefix with file chars, then the flag byte. myHost must not be null.
   */
  public int getSize()
  {
    int i = 4;
    i += 4;
    i += 4;
    i += 4 + myHost.length();
    i += 4;
    if (myFile != null) i += myFile.length();
    i += 1;
    return i;
  }

  public void writeExternal(fEventOutputStream pOS) throws IOException
  {
    pOS.writeInt(myTransport.identifier);
    pOS.writeInt(myPort);
    // The weight is written for the stream format, but readExternal discards it and rebuilds it
    // from the identifier.
    pOS.writeInt(myTransport.weight);
    pOS.writeString(myHost);
    pOS.writeString(myFile);
    // Flag bits: 2 connect, 4 inter-realm, 8 advertise, 16 client connect. Bit 1 is unused.
    // readExternal must test the same masks.
    byte b = 0;
    if (connect) b += 2;
    if (interRealmComms) b += 4;
    if (advertise) b += 8;
    if (canClientsConnect) b += 16;
    pOS.writeByte(b);
  }

  public void readExternal(fEventInputStream pIS) throws IOException
  {
    // An unknown identifier gives null or an exception, depending on its value.
    myTransport = PROTOCOL_IDENTIFIER.lookup(pIS.readInt());
    myPort = pIS.readInt();
    pIS.readInt();
    myHost = pIS.readString();
    myFile = pIS.readString();
    if (myFile == null) myFile = "";

    byte b = pIS.readByte();
    connect = ((b & 0x2) != 0);
    interRealmComms = ((b & 0x4) != 0);
    advertise = ((b & 0x8) != 0);
    canClientsConnect = ((b & 0x10) != 0);
  }
}
