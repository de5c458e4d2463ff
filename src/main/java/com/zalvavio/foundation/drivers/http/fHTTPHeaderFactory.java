/*
 * Builds the configured custom header lines that apply to a given user agent string; the HTTP 1.1
 * driver writes them into its init response headers.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.drivers.configuration.fCustomHeader;

import java.util.ArrayList;

public class fHTTPHeaderFactory 
{
	private final ArrayList<fCustomHeader> myHeaders;
	
	public fHTTPHeaderFactory(ArrayList<fCustomHeader> headers)
	{
		myHeaders = headers;
	}
	
	public String getHeaders(String ua)
	{
		if(myHeaders.size() == 0)
		{
			return null;
		}
		StringBuffer b = new StringBuffer();
		for(fCustomHeader h : myHeaders)
		{
			boolean ok = false;
			if((h.getMyUserAgents() == null)||
					(h.getMyUserAgents().length()==0))
			{
				//No user agent defined, apply to all agents
				ok = true;
			}
			else
			{
				// Only the configured agent is lowercased; ua is matched by substring as given.
				if(ua.contains(h.getMyUserAgents().toLowerCase()))
				{
					ok = true;
				}
			}
			if(ok)
			{
				//Applies to our agent
				b.append(h.getMyKey()).append(": ").append(h.getMyValue()).append("\r\n");
			}					
		}
		// Returns null rather than an empty string when no header applies.
		if(b.length() > 0)
		{
			return b.toString();
		}
		return null;
	}
	
	public int getSize()
	{
		return myHeaders.size();
	}
}
