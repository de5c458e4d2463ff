/*
 * Holds an HTTP status line's version, code and text, either parsed from the raw line or set field
 * by field.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.util.StringTokenizer;

public class fHTTPResponse
{
	public static final int HTTP_OK = 200;
	public static final int HTTP_RESET=205;

	private String myVersion;
	private int myResponse;
	private String myDescription;

	public fHTTPResponse()
	{
	}

	public fHTTPResponse(String aResponse)
	{
		StringTokenizer st = new StringTokenizer(aResponse, " ");
		// Expects a fixed layout: for "HTTP/1.1 200 OK" the version is "1.1", the code is 200 and
		// the description is "OK", since index 13 is just past "HTTP/1.1 200 ".
		myVersion = st.nextToken().substring(5).trim();
		String status = st.nextToken();
		myResponse = Integer.parseInt(status);
		myDescription = aResponse.substring(13);
	}

	public String getVersion()
	{
		return myVersion;
	}

	public int getResponse()
	{
		return myResponse;
	}

	public String getDescription()
	{
		return myDescription;
	}

	public void setVersion(String aVersion)
	{
		myVersion=aVersion;
	}

	public void setResponse(int aResponse)
	{
		myResponse=aResponse;
	}

	public void setDescription(String aDescription)
	{
		myDescription=aDescription;
	}
}
