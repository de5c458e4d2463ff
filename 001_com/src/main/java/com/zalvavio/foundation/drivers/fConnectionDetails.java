package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.collections.SortedObject;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogger;
import com.zalvavio.foundation.utils.StringUtils;
import com.zalvavio.foundation.utils.fEnvironment;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * This class defines all the information about a connection
 * url i.e it's protocol (nsp,nsps, etc), it's address, port,
 * cluster settings, ....
 */

public class fConnectionDetails implements SortedObject,fExternalable {
	/**
	 * Read once when the class loads, so later changes to the property have no effect.
	 */
	public static final boolean sAllowBandwidthMonitoring = Boolean.parseBoolean(fSystemConfiguration.getProperty("EnableBandwidthMonitoring", "false"));
	public static boolean sEnableConnectionDebug = fEnvironment.isDebugEnabled("comms");
	public static boolean sEnableReverseDNSLookups = true;

	/**
	 * An enum describing types of protocols we support -
	 * each protocol has an id and a base weight
	 */
	public enum PROTOCOL_IDENTIFIER {
		nsp			(0,100),
		nhp			(1,200),
		nsps		(2,20),
		nhps		(3,80),
		nrsp		(4,10),
		nrsps		(5,12),
		loop		(6,1000),
		amqp		(7,1010),
		raw			(8,1020),
		comet		(9,1040),
		lp			(10,1041),
		mqtt		(11,1042),
		shm			(12, 10000),
		rdma		(13, 20000),
		mlt			(14, 30000),
		stomp		(15, 40000),
		xmpp		(16, 50000),
		lps			(17, 1043),
		comets		(18, 1044),
		ws			(19, 1045),
		wss			(20, 1046);
				

		private static final PROTOCOL_IDENTIFIER[] lookupTable;	
		private final int identifier;
		private final int weight;
		
		static {
			PROTOCOL_IDENTIFIER[] identifiers = PROTOCOL_IDENTIFIER.values();
			// The size must be greater than the largest identifier (20). A constant with
			// identifier 21 or more would fail this class's static initialisation. Identifiers
			// must be unique, or a later constant replaces an earlier one in the table.
			lookupTable = new PROTOCOL_IDENTIFIER[21];
			for (PROTOCOL_IDENTIFIER id : identifiers)
			{
				lookupTable[id.identifier] = id;
			}
		}
		
		/**
		 * Lookup a protocol identifier e.g. 1 would be nhp
		 * @param id Lookup key
		 * @return The enum constant for the id
		 */
		public static PROTOCOL_IDENTIFIER lookup(int id)
		{
			// An id outside 0..20 throws ArrayIndexOutOfBoundsException, not IOException.
			// readExternal passes stream values straight in.
			return lookupTable[id];
		}
		
		/**
		 * Lookup by constant name
		 * @param item lookup
		 * @return enum constant
		 * @throws IOException if the string is not a constant
		 */
		public static PROTOCOL_IDENTIFIER lookup(String item) throws IOException
		{
			try
			{
				// The name is lower-cased, so "NSP" maps to nsp. A null name, such as a URI with
				// no scheme, arrives here as a NullPointerException and is reported as "Unknown
				// protocol".
				return PROTOCOL_IDENTIFIER.valueOf(item.toLowerCase());
			}
			catch (IllegalArgumentException | NullPointerException e)
			{
				throw new IOException("Unknown protocol");
			}
			
		}

		/**
		 * Protocol constructor
		 * @param identifier Protocol numeric code
		 * @param weight the weight associated with it
		 */
		PROTOCOL_IDENTIFIER(int identifier,int weight)
		{
			this.identifier = identifier;
			this.weight = weight;
		}
	}
	
	private PROTOCOL_IDENTIFIER myTransport;
	private String myHost; //host
	private int myPort; //port
	private String myFile; //the file / path component
	private boolean	connect; //Indicates that connect() rather than listen() should be issued to establish the connection.
	/**
	 * Whether this connection can be used for inter realm comms, defaults to false
	 */
	private boolean interRealmComms;
	/**
	 * Whether this connUrl should be advertised in Cluster topology
	 */
	private boolean advertise;
	/**
	 * Whether client connections can be accepted for this connUrl
	 */
	private boolean canClientsConnect;

	public fConnectionDetails()
	{
		
	}
	/**
	 * connection constructor
	 * @param url the url
	 */
	public fConnectionDetails(String url) throws IOException
	{
		parseUrl(url);
	}
	/**
	 * connection constructor
	 * @param protocol the protocol type
	 * @param host the host string
	 * @param port the port
	 * @param file a file
	 */
	public fConnectionDetails (PROTOCOL_IDENTIFIER protocol,String host, int port , String file)
	{
		myTransport = protocol;
		myHost = host;
		myPort = port;
		if (file != null)
			myFile = file;
		else 
			myFile = "";
		connect = false;
	}
	/**
	 * Get the numeric identifier of the protocol type
	 * @return protocol identifier
	 */
	public int getType ()
	{
		return myTransport.identifier;
	}
	/**
	 * Get the driver (protocol) type
	 * @return the protocol type
	 */
	public PROTOCOL_IDENTIFIER getDriverType ()
	{
		return myTransport;
	}
	/**
	 * Get the host for this protocol
	 * @return the host
	 */
	public String getHost ()
	{
		return myHost;
	}
	/**
	 * Get the port for this protocol
	 * @return the port
	 */
	public int getPort ()
	{
		return myPort;
	}
	/**
	 * Get the file associated with the connection
	 * @return the file name
	 */
	public String getFile ()
	{
		return myFile;
	}
	/**
	 * If the connection uri had a c at the end indicating
	 * that we want to connect, then return true
	 * @return true if we want to connect, false if we want to listen
	 */
	public boolean useConnect ()
	{
		return connect;
	}

	/**
	 * Ask whether this connection should be used for inter realm comms
	 * @return true if this can be used for inter realm comms
	 */
	public boolean getAllowForInterRealm() {
		return interRealmComms;
	}

	/**
	 * Set whether this connection should be used for inter realm comms
	 * @param interRealmComms
	 */
	public void setAllowForInterRealm(boolean interRealmComms) {
		this.interRealmComms = interRealmComms;
	}
	/**
	 * Should connUrl be advertised in cluster topology
	 * @return true if it should be advertised
	 */
	public boolean getAdvertise() {
		return advertise;
	}
	/**
	 * Set whether the connUrl should be advertised in cluster topology
	 * @param advertise Boolean where true means it should be advertised
	 */
	public void setAdvertise(boolean advertise) {
		this.advertise = advertise;
	}
	/**
	 * Whether or not this connUrl accepts client connections
	 * @return true if it accepts client connections
	 */
	public boolean getClientConnectFlag() {
		return canClientsConnect;
	}
	/**
	 * Set whether client connections can be made to this connUrl
	 * @param canClientsConnect Boolean where true means client connections can be established	 e.g. false means the connURL is used for inter realm only
	 */
	public void setClientConnectFlag(boolean canClientsConnect) {
		this.canClientsConnect = canClientsConnect;
	}

	@Override
	public String toString ()
	{
		// The trailing "c" marks connect mode, so parseUrl can read the string back. Only nhps
		// recognises it there.
		String proto = myTransport.toString();
		if( connect )
			proto+="c";
		// This repairs a null file as a side effect of toString.
		if( myFile == null )
			myFile="";
		if (myTransport == PROTOCOL_IDENTIFIER.shm)
		{
			return proto + "://" + myHost + myFile;
		}
		else
			return getURL(proto, myHost, myPort, myFile);
	}

	/**
	 * Encode url fields into a valid URL string
	 * @param type the protocol
	 * @param host the ip
	 * @param port the port number
	 * @param file the file component if specified
	 * @return a fully formed url, or a fallback constructed using old method
	 */
	public static String getURL (String type, String host, int port, String file)
	{
		try {
			// The URI constructor quotes illegal characters and leaves out a port of -1. The
			// fallback below writes ":-1" literally.
			return new URI(type, null, host, port, file, null, null).toString();
		} catch (URISyntaxException e) {
			//Fall back to building in old fashion
			fLogger.log.report(3, e);//Log exception
			fLogger.log.report(3, "type :"+type+" myHost: "+host+" myPort: "+port+" myFile: "+file);
			return type + "://" + host + ":" + port + file;
		}
	}
	/**
	 * parse the url, we are expecting url string of the format
	 * 
	 * protocol://host:port
	 * 
	 * Port Defaults:
	 *
	 * nsp			9000
	 * nhp			80
	 * nsps			9443
	 * nhps			443
	 * rdma			9100
	 * loop			-1 // Defaults to -1
	 *
	 * @param url the url to parse
	 * @throws IOException Thrown in the case of Malformed URL
	 */
	private void parseUrl (String url) throws IOException
	{
		URI uri;
		try
		{
			// Backslashes are made forward slashes so a Windows-style shm path can be parsed as a
			// URI.
			if (url.startsWith("shm"))
				url = url.replace("\\", "/");
			uri = URI.create(url);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException("No protocol supplied", e);
		}
		// Only nhps accepts a trailing "c" for connect mode. For example, "nhpsc" gives nhps with
		// connect=true, while "nspc" goes to lookup and fails as an unknown protocol.
		if ((uri.getScheme() != null) &&(uri.getScheme().startsWith( PROTOCOL_IDENTIFIER.nhps.toString()) && (uri.getScheme().endsWith("c"))))
		{
			connect = true;
			myTransport = PROTOCOL_IDENTIFIER.nhps; 
		} else
		{
			connect = false;
			myTransport = PROTOCOL_IDENTIFIER.lookup(uri.getScheme());
		}
		if (myTransport == PROTOCOL_IDENTIFIER.shm)
		{

			try
			{
				myFile = parseSHMPath(url.substring(6)).split("\\?")[0];
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
			myHost = "";
		}
		else
		{
			myHost = uri.getHost();
			if (myHost == null)
				throw new IOException("No host supplied");
			// Brackets around an IPv6 literal are removed. For example, "[::1]" becomes "::1".
			myHost = StringUtils.strip(uri.getHost(), '[', ']');
			// URI reports -1 when the string has no port, so the protocol default is used instead.
			// That default can itself be -1.
			if (uri.getPort() == -1)
			{
				myPort = getDefaultPort(myTransport);
			}
			else
				myPort = uri.getPort();
			myFile = uri.getPath();
			if (myFile == null)
				myFile = "";
			if( uri.getQuery() != null)
			{
				String[] qparams = uri.getQuery().split("&");
				for (String param : qparams)
				{
					// Only the exact parameter "inter=true", in any case, sets the flag. Its
					// absence never clears a flag set earlier through setAllowForInterRealm.
					if (param.equalsIgnoreCase("inter=true"))
					{
						interRealmComms = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * For the given protocol, get the default port number
	 * @param driverType
	 * @return The default port for the protocol or -1 in the case of loop
	 */
	private int getDefaultPort(PROTOCOL_IDENTIFIER driverType)
	{
		switch (driverType)
		{
			case nsp:
				return 9000;
			case nhp:
				return 80;
			case nsps:
				return 9443;
			case nhps:
				return 443;
			case rdma:
				return 9100;
			case loop:
			default:
				return -1;
		}
	}

	/**
	 * Parse the given shared memory path to ensure compatibility on both Linux and Windows
	 * @param path
	 * @return - The correct path for Linux or Windows
	 */
	private String parseSHMPath(String path){
		// "/tmp/x" is returned unchanged. "seg/tmp/x" has no colon and gives "/tmp/x". "C:/dir" is
		// kept as is. A path with no colon and no "/" throws ArrayIndexOutOfBoundsException.
		if (path.startsWith("/")){
			// default use linux shared memory path format
			return path;
		}
		if (!path.contains(":")){
			// drop the leading segment and keep the rest as an absolute path
			String[] windowsPath = path.split("/",2);
			return "/" + windowsPath[1];
		}
		// windows shared memory path format - e.g. C:/foldername
		// check path starts with `[a-zA-Z]:`
		if(Pattern.matches("[a-zA-Z]:.*", path)){
			return path;
		}
		throw new IllegalArgumentException("Invalid path : "+path);
	}
	public boolean equals(long arg0)
	{
		return myTransport.weight == arg0;
	}
	public boolean lessThan(long arg0)
	{
		return myTransport.weight < arg0;
	}
	/**
	 * True when the argument's weight is greater than this one's. Any other argument type also
	 * gives true, because compare returns 1.
	 */
	public boolean lessThan(Object arg0)
	{
		return compare(arg0) > 0;
	}
	public boolean isMatch(Object arg0)
	{
		return compare(arg0) == 0;
	}
	/**
	 * Equality is by protocol weight only, so two details for different hosts or ports on the same
	 * protocol are equal. hashCode uses the same weight to stay consistent.
	 */
	public boolean equals(Object arg0)
	{
		return isMatch(arg0);
	}
	public int hashCode() {
		return myTransport.weight;
	}
	/**
	 * Weight compare - for sorting by weight, it won't
	 * do an accurate comparison.
	 * @param arg1 the object to compare to.
	 * @return the weight difference to arg1, 0 if equal, or 1 for unsupported types.
	 */
	private int compare (Object arg1)
	{
		if (arg1 instanceof fConnectionDetails)
		{
			return ((fConnectionDetails)arg1).getDriverType().weight - myTransport.weight;
		}
		if (arg1 instanceof Integer)
			return ((Integer)arg1).intValue() - myTransport.weight;
		// Any other type never matches.
		return 1;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.base.fExternalable#getSize()
	 */
	public int getSize ()
	{
		// Counts 4 bytes each for identifier, port and weight, plus 4 plus the character count for
		// host and for file, plus 1 for the flag byte. A null host throws NullPointerException.
		int len = 4;
		len += 4;
		len += 4;
		len += 4 + myHost.length();
		len += 4;
		if( myFile != null ) 
			len+=myFile.length();
		len += 1;
		return len;
	}
	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.base.fExternalable#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
	 */
	public void writeExternal (fEventOutputStream aOut_p) throws IOException
	{
		// The field order must match readExternal: identifier, port, weight, host, file, then the
		// flag byte.
		aOut_p.writeInt(myTransport.identifier);
		aOut_p.writeInt(myPort);
		aOut_p.writeInt(myTransport.weight);
		aOut_p.writeString(myHost);
		aOut_p.writeString(myFile);
		// Bit 0x01 is never set.
		byte bitmask=0;
		/*
		0x02 connect rather than listen
		0x04 This connection can be used for inter-realm communications
		0x08 Can be advertised in cluster topology
		0x10 clients can connect to this connection
		* */
		if (connect)
			bitmask += 2;
		if (interRealmComms)
			bitmask +=4;
		if (advertise)
			bitmask +=8;
		if (canClientsConnect)
			bitmask +=16;
		aOut_p.writeByte(bitmask);
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.base.fExternalable#readExternal(com.zalvavio.foundation.io.fEventInputStream)
	 */
	public void readExternal (fEventInputStream aOut_p) throws IOException
	{
		myTransport =PROTOCOL_IDENTIFIER.lookup(aOut_p.readInt());	
		myPort = aOut_p.readInt();
		// The weight is read only to keep the stream aligned. The value in use always comes from
		// the enum constant.
		aOut_p.readInt(); //dont read weight
		myHost = aOut_p.readString();
		myFile = aOut_p.readString();
		if( myFile == null )
			myFile = "";
		byte b = aOut_p.readByte();
		connect = (b & 0x2) != 0;
		interRealmComms = (b & 0x4) != 0;
		advertise = (b & 0x8) != 0;
		canClientsConnect = (b & 0x10) != 0;
	}
}
