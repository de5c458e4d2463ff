package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.UrlProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings a nSession is created with: the realm URLs to connect to and the connection
 * options. Each array entry is a realm URL; entries written as "(url,url)" groups make a
 * horizontal scalability session with one connection list per group (see UrlProcessor).
 */
public class nSessionAttributes
{
	/**
	 * One list of fail-over connections per horizontal scalability node.
	 */
	private final List<List<fConnectionDetails>> myConnections;
	/**
	 * Set by an "hsReleaseVersion" parameter of a horizontal scalability URL, else null.
	 */
	private final ReleaseIdentifiers myLowestSupportedRelease;
	/**
	 * Keeps insertion order and drops duplicates as judged by fCustomHTTPRequestHeader.equals. It
	 * starts empty and is filled only through getCustomHTTPHeadersRef.
	 */
	private final LinkedHashSet<fCustomHTTPRequestHeader> myCustomHTTPHeaders = new LinkedHashSet<fCustomHTTPRequestHeader>();

	/**
	 * Every group from processURL becomes one fail-over list, in the same order. The first group
	 * that cannot be turned into connections fails the whole constructor, and that group is named
	 * in the message.
	 */
	public nSessionAttributes(String[] urls) throws nIllegalArgumentException
	{
		UrlProcessor.RNameList rnames = UrlProcessor.processURL(urls);
		myConnections = new ArrayList<List<fConnectionDetails>>();
		for (List<String> group : rnames.getRNames())
		{
			try
			{
				myConnections.add(UrlProcessor.createConnectionList(group));
			}
			catch (IOException e)
			{
				throw new nIllegalArgumentException("Invalid url supplied : " + group, e);
			}
		}
		// Only reached once every group has been parsed.
		myLowestSupportedRelease = rnames.getHsReleaseVersion();
	}

	public List<List<fConnectionDetails>> getConnections()
	{
		// Returns the live list, not a copy, so changes made by the caller change the connections
		// the session uses.
		return myConnections;
	}

	/**
	 * @return the live set of extra HTTP headers sent on nhp/nhps connections
	 */
	public Set<fCustomHTTPRequestHeader> getCustomHTTPHeadersRef()
	{
		return myCustomHTTPHeaders;
	}

	/**
	 * This getter and the ones below it return fixed values: null for each string and array, 0
	 * retries and false for every flag.
	 */
	public String getHTTPURLParameter()
	{
		return null;
	}

	public String getName()
	{
		return null;
	}

	public String[] getEnabledCiphers()
	{
		return null;
	}

	public String getKeyStorePath()
	{
		return null;
	}

	public String getKeyStorePass()
	{
		return null;
	}

	public String getKeyStoreCert()
	{
		return null;
	}

	public String getTrustStorePath()
	{
		return null;
	}

	public String getTrustStorePass()
	{
		return null;
	}

	public String getSSLProtocol()
	{
		return null;
	}

	/**
	 * @return the wait between reconnect attempts in ms, the JVM-wide setting of nConstants
	 */
	public long getReconnectInterval()
	{
		return com.zalvavio.nirvana.base.nConstants.getReconnectInterval();
	}

	public boolean getReconnectImmediately()
	{
		return com.zalvavio.nirvana.base.nConstants.getReconnectImmediately();
	}

	/**
	 * @return how many more times init() tries to connect after a failed attempt; 0 gives up
	 * after the first, -1 never gives up
	 */
	public long getInitialConnectionRetryCount()
	{
		return 0;
	}

	public boolean isFollowTheMaster()
	{
		return false;
	}

	public boolean isDisableReconnect()
	{
		return false;
	}

	public boolean isRequestUnthrottledConnection()
	{
		return false;
	}

	public boolean isSessionThreadsDaemon()
	{
		return false;
	}

	public boolean isAdviseAsynchronousEventListenersOfStoreDelete()
	{
		return false;
	}

	public ReleaseIdentifiers getLowestSupportedRelease()
	{
		return myLowestSupportedRelease;
	}

	@Override
	public String toString()
	{
		// Built from the parsed connection lists, so the text can differ from the URL strings
		// passed in.
		return UrlProcessor.getClientProvidedUrlListValue(myConnections);
	}
}
