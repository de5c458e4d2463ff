/*
 * Authenticates a user against an HTTP endpoint and keeps what the reply says about them. For the
 * basic and digest types the constructor sends a Basic Authorization header and checks the status
 * line and the AUTHUSER cookie. For the form type it posts a login form and keeps a session cookie
 * as the token. A third constructor reads an already opened connection instead. Each path fills
 * the shared fields from the userDesc, userPerms, groupName, groupDesc, groupId and homeId
 * headers, and the getters hand those fields out; getCookie and loadPerms do the cookie and
 * permission parsing for all paths.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.fConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.BitSet;
import java.util.List;
import java.util.StringTokenizer;

public class fHTTPAuthentication
{
	private String myURL;
	/**
	 * Base64 of "username:password", built in the constructor and sent only by check() as the
	 * Authorization header.
	 */
	private String myBasicCredentials;
	private String myUsername;
	/**
	 * Value of the AUTHUSER cookie from check(); it must equal myUsername for the login to count
	 * as valid.
	 */
	private String myAuthUser;
	private int[]  myGroupId;
	private String[] myGroupName;
	private String myHomeId;
	private String[] myGroupDesc;
	/**
	 * Session cookie value after a form login, or the "token" header when check() ran with a token
	 * request; otherwise null.
	 */
	private String myToken;
	/**
	 * Holds one set bit per permission number listed in the userPerms header.
	 */
	private BitSet myPerms;
	private String myDesc;
	/**
	 * Starts false; set(URLConnection) only ever assigns false, so an instance built from a
	 * connection reports false.
	 */
	private boolean isValid;
	
	/**
	 * Type codes 0 to 2; the constructor's range check depends on BASIC being lowest and FORM
	 * highest.
	 */
	public static final int BASIC=0; 
	public static final int DIGEST=1;
	public static final int FORM=2;

	public fHTTPAuthentication(String aUrl, String aUsername, String aPassword, int authType) throws IOException
	{
		// Same as the full constructor with no token requested.
		this(aUrl,aUsername,aPassword,false, authType);
	}
	public fHTTPAuthentication(String aUrl, String aUsername, String aPassword, boolean aToken, int authType) throws IOException
	{
		// Rejects any code outside 0..2, for example 3 or -1, before any field is set.
		if (authType>FORM || authType<BASIC) throw new IOException("Unknown authentication type, must be basic, digest or form");
		myURL=aUrl;
		myUsername=aUsername;
		// Encoded for every type, although only check() uses it.
		myBasicCredentials=Base64.encode(fStringByteConverter.convert(myUsername+":"+aPassword));
		myPerms=new BitSet(64);
		myToken=null;
		// DIGEST takes the same path as BASIC, so both send a Basic Authorization header.
		if (authType==BASIC || authType==DIGEST) 
		{
			check(aToken);
		}
		else
		{
			try
			{
				performServletLogin(aUsername, aPassword, aUrl);
			}
			catch(Exception e)
			{
				// Any failure in the form login, including a missing session cookie or a
				// non-numeric group id, reaches the caller as an IOException with the original as
				// its cause.
				IOException ioe = new IOException("Error during cloud authentication. Details: " + e.getMessage());
				ioe.initCause(e);
				throw ioe;
			}
		}

	}
	
	public fHTTPAuthentication(URLConnection aConnection) throws IOException
	{
		// Must exist before set() runs, because loadPerms writes into it.
		myPerms=new BitSet(64);
		set(aConnection);
	}

	public boolean isValid() 
	{
		return isValid;
	}
	
	/**
	 * Retries with the lowercased key when the exact key gives null, e.g. "userDesc" then
	 * "userdesc".
	 */
	private String getHeaderField(URLConnection connection, String key)
	{
		if (connection.getHeaderField(key)==null)
		{
			return connection.getHeaderField(key.toLowerCase());
		}
		return connection.getHeaderField(key);
	}
	
	// Form-encodes a request parameter value; null is passed through unchanged
	private static String formEncode(String value) throws UnsupportedEncodingException
	{
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}
	
	/**
	 * Posts the credentials as a form, takes the configured session cookie as myToken and reads
	 * the auth headers from the same reply; throws when the cookie is absent.
	 */
	protected void performServletLogin(String aUsername, String aPassword, String cUrl) throws Exception
	{
		
		// Allow for configuration of parameter names
		String usernameParamName = fSystemConfiguration.getProperty("USERNAME_PARAMETER_NAME", "login");
		String passwordParamName = fSystemConfiguration.getProperty("PASSWORD_PARAMETER_NAME", "password");
		String cookieName = fSystemConfiguration.getProperty("COOKIE_NAME", "mcsessionid");
		boolean followRedirects = false;
		// Stays false unless FOLLOW_REDIRECTS is set; any value other than "true" (ignoring case)
		// also gives false.
		if (fSystemConfiguration.getProperty("FOLLOW_REDIRECTS")!=null) followRedirects = Boolean.parseBoolean(fSystemConfiguration.getProperty("FOLLOW_REDIRECTS"));
		String successRedirect = "index.html";
		
		URL url =  new URL(cUrl);
		URLConnection connection = url.openConnection(); 

		HttpURLConnection httpConnection;
		// Check if we have to authenticate the proxy
		String proxyAuthString = fEnvironment.getProxyAuthString();
		if (proxyAuthString != null && proxyAuthString.trim().length() > 0)
		{
			connection.setRequestProperty( "Proxy-Authorization", "Basic " + proxyAuthString );
		}
		try
		{
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			// A URL whose connection is not HTTP fails here with a ClassCastException.
			httpConnection = (HttpURLConnection)connection;
	
			//Read from the server
			httpConnection.setReadTimeout(30000);
			httpConnection.setAllowUserInteraction(false);
			
			// With redirects off, the cookie and headers read below come from the login reply
			// itself, not from a redirect target.
			httpConnection.setInstanceFollowRedirects(followRedirects);
			
			// Send the login credentials
	        OutputStream os = httpConnection.getOutputStream();
	        PrintWriter out = new PrintWriter(os);
	        
	        // Use parameter names retrieved from system configuration
		    out.write(usernameParamName + "=" + formEncode(aUsername) + "&" + passwordParamName + "=" + formEncode(aPassword) + "&success_redirect=" + successRedirect);
			
			out.flush();
			out.close();	
			
			// Get the session cookie that we want to pass to the next request
			myToken = getCookie(cookieName, connection);
			
			if (myToken==null) 
			{
				String message = "Login request not valid for auth user " + aUsername + " [" + aUsername + "]";
				throw new Exception(message);
			}
			
			// Retrieve the other expected 'auth' headers if available
			
			isValid = true;
			myDesc = getHeaderField(connection, "userDesc");
			// userPerms is optional here, unlike in check() and set().
			if (getHeaderField(connection, "userPerms")!=null) loadPerms(myPerms, getHeaderField(connection, "userPerms"));
			
			String groupName = getHeaderField(connection, "groupName");
			
			if (groupName!=null)
			{
				StringTokenizer st = new StringTokenizer(groupName, ",");
				myGroupName = new String[st.countTokens()];
	
				int counter = 0;
				while (st.hasMoreElements())
					myGroupName[counter++] = st.nextToken();
					
				// groupDesc is read only when groupName is present, so otherwise both arrays stay
				// null.
				groupName = getHeaderField(connection, "groupDesc");
				st = new StringTokenizer(groupName, ",");
				myGroupDesc = new String[st.countTokens()];
	
				counter = 0;
				while (st.hasMoreElements())
					myGroupDesc[counter++] = st.nextToken();			
	
			}
			
			groupName = getHeaderField(connection, "groupId");
			if (groupName!=null)
			{
				StringTokenizer st = new StringTokenizer(groupName, ",");
				myGroupId = new int[st.countTokens()];
	
				int counter = 0;
				while (st.hasMoreElements())
					myGroupId[counter++] = Integer.parseInt(st.nextToken());				
			}
			
			myHomeId = getHeaderField(connection, "homeId");
	
			try
			{
				// Closing the response body releases the connection; failures, such as on an error
				// status, are ignored.
				connection.getInputStream().close();
			}
			catch (IOException e2)
			{
			}
	
			// One final test to get to the redirect location directly
			String homeLocation = getHeaderField(connection, "Location");
			if (homeLocation!=null && followRedirects) 
			{
				URL url2 = new URL(homeLocation);
				URLConnection connection2 = url2.openConnection(); 
				if (proxyAuthString != null && proxyAuthString.trim().length() > 0)
				{
					connection2.setRequestProperty( "Proxy-Authorization", "Basic " + proxyAuthString );
				}
				connection2.setRequestProperty("Cookie",  getHeaderField(httpConnection, "Set-Cookie"));

				HttpURLConnection httpConnection2 = (HttpURLConnection)connection2;
				httpConnection2.setInstanceFollowRedirects(false);
				httpConnection2.setUseCaches(false);	
				
			}
		}
		catch (Exception e)
		{
			throw e;
		}

	}
	
	
	/**
	 * Sends a request with Basic credentials to myURL, with "?Token=true" appended when a token is
	 * wanted, and marks the instance valid only if the status line contains "OK" and the AUTHUSER
	 * cookie equals the username.
	 */
	private void check(boolean aToken) throws IOException
	{	
		URL url = null;
		
		if (aToken)
		{
			url = new URL(myURL+"?Token=true");
		}
		else
		{
			url = new URL(myURL);
		}
		
		URLConnection connection = url.openConnection(); 
		String proxyAuthString = fEnvironment.getProxyAuthString();
		connection.setRequestProperty( "Proxy-Authorization", "Basic " + proxyAuthString );
		
		connection.setRequestProperty( "Authorization", "Basic " + myBasicCredentials );

		try
		{

			// For HTTP, an error status makes this throw, which the catch below turns into
			// isValid=false.
			InputStream ins = connection.getInputStream();
			byte[] readData = new byte[1024];
			
			try
			{
				while(ins.read(readData) != -1);
				
			}
			catch (IOException e)
			{
			}
			// Field 0 is the status line, e.g. "HTTP/1.1 200 OK"; the check below only looks for
			// "OK" anywhere in it.
			String responseCode = connection.getHeaderField(0);
			myAuthUser = getCookie("AUTHUSER", connection);
			if (responseCode.indexOf("OK")==-1)
			{
				isValid = false;
				return;
			}
			// A missing AUTHUSER cookie gives null here, and the exception lands in the catch,
			// leaving the instance invalid.
			if (!myAuthUser.equals(myUsername)) 
			{
				isValid = false;
				return;
			}
			isValid = true;
			
			if (aToken) myToken = connection.getHeaderField("token");
			myDesc = connection.getHeaderField("userDesc");
			// Here userPerms, groupName, groupDesc and groupId are all required; a missing one
			// throws after isValid was set true, and the catch then resets it to false.
			loadPerms(myPerms, connection.getHeaderField("userPerms"));
			
			String groupName = connection.getHeaderField("groupName");
			StringTokenizer st = new StringTokenizer(groupName, ",");
			myGroupName = new String[st.countTokens()];

			int counter = 0;
			while (st.hasMoreElements())
				myGroupName[counter++] = st.nextToken();
				
			groupName = connection.getHeaderField("groupDesc");
			st = new StringTokenizer(groupName, ",");
			myGroupDesc = new String[st.countTokens()];

			counter = 0;
			while (st.hasMoreElements())
				myGroupDesc[counter++] = st.nextToken();
			
			groupName = connection.getHeaderField("groupId");
			st = new StringTokenizer(groupName, ",");
			myGroupId = new int[st.countTokens()];

			counter = 0;
			while (st.hasMoreElements())
				myGroupId[counter++] = Integer.parseInt(st.nextToken());
			
			myHomeId = connection.getHeaderField("homeId");

			try
			{
				ins.close();
			}
			catch (IOException e2)
			{
			}

			return;
		}
		catch (Exception e)
		{
			fConstants.logger.debug(e);
		}
		// Reached only through the catch, since both success and rejection return earlier.
		isValid = false;
	}
	
	/**
	 * Reads the auth headers from a connection the caller has set up, without sending credentials;
	 * absent group headers give empty arrays rather than null.
	 */
	private void set(URLConnection aConnection) throws IOException
	{
		try
		{
			// Asking for the status line makes the connection receive the reply before the named
			// headers are read.
			aConnection.getHeaderField(0);
			myDesc = aConnection.getHeaderField("userDesc");
			// A missing userPerms header makes loadPerms throw, so the catch marks the instance
			// invalid.
			loadPerms(myPerms, aConnection.getHeaderField("userPerms"));
			
			String tmpGroupName = "";
			if (aConnection.getHeaderField("groupName")!=null)
			{
				tmpGroupName = aConnection.getHeaderField("groupName");
			}
			StringTokenizer st = new StringTokenizer(tmpGroupName, ",");
			myGroupName = new String[st.countTokens()];

			int counter = 0;
			while (st.hasMoreElements())
				myGroupName[counter++] = st.nextToken();
				
			tmpGroupName = "";
			if (aConnection.getHeaderField("groupDesc")!=null)
			{
				tmpGroupName = aConnection.getHeaderField("groupDesc");
			}
			st = new StringTokenizer(tmpGroupName, ",");
			myGroupDesc = new String[st.countTokens()];

			counter = 0;
			while (st.hasMoreElements())
				myGroupDesc[counter++] = st.nextToken();
			
			
			tmpGroupName = "";
			if (aConnection.getHeaderField("groupId")!=null)
			{
				tmpGroupName = aConnection.getHeaderField("groupId");
			}
			st = new StringTokenizer(tmpGroupName, ",");
			myGroupId = new int[st.countTokens()];

			counter = 0;
			while (st.hasMoreElements())
				myGroupId[counter++] = Integer.parseInt(st.nextToken());
			
			myHomeId = aConnection.getHeaderField("homeId");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			isValid = false;
		}
	}
	
	/**
	 * The getters return the stored arrays and BitSet themselves, so changes made by callers show
	 * up in this instance.
	 */
	public int[] getGroupId()
	{
		return myGroupId;
	}

	public String[] getGroupName()
	{
		return myGroupName;
	}
	public String getHomeId()
	{
		return myHomeId;
	}

	public String[] getGroupDesc()
	{
		return myGroupDesc;
	}

	public BitSet getPermissions()
	{
		return myPerms;
	}

	public String getDescription()
	{
		return myDesc;
	}
	
	public String getToken()
	{
		return myToken;
	}
	
	public String getAuthUser()
	{
		return myAuthUser;
	}
	
	/**
	 * Looks through every Set-Cookie value and cuts each one at ";"; the first piece containing
	 * aCookieName returns the text after its first "=". For example, "AUTHUSER=bob; Path=/" gives
	 * "bob". Returns null when nothing matches.
	 */
	public String getCookie(String aCookieName, URLConnection aConnection)
	{
		Object[] headerFieldNames = aConnection.getHeaderFields().keySet().toArray();
		Object[] headerFieldValues = aConnection.getHeaderFields().values().toArray();
		
		String authUser = null;
        for (int j = 0; j < headerFieldNames.length; j++) 
        {
           try
           {
	           // The status line's null key throws here; the empty catch skips it and moves on to
	           // the next header.
	           if(((String)headerFieldNames[j]).equalsIgnoreCase("Set-Cookie"))
	           {
	        	   
	        	   Object[] cookieJar = ((List)(headerFieldValues[j])).toArray();
	        	   
	        	   for(int i = 0; i < cookieJar.length; i++) 
	        	   { 
		        	   String cookieName = (String)cookieJar[i];
		        	   int idx = cookieName.indexOf(";");
		        	   // A match is any piece that contains the name, not an exact name
		        	   // comparison.
		        	   if(idx == -1 && cookieName.indexOf(aCookieName) != -1) 
		        	   {
		        		   authUser = cookieName.substring(cookieName.indexOf("=") + 1);
		        		   return authUser;
		        	   }
		        	   while(idx != -1)
		        	   {
		        		   String doesEndCookieHaveCorrectCookie = cookieName.substring(0, idx);
		        		   if(doesEndCookieHaveCorrectCookie.indexOf(aCookieName) != -1) 
		        		   {
		        			   authUser = doesEndCookieHaveCorrectCookie.substring(doesEndCookieHaveCorrectCookie.indexOf("=") + 1);
		        			   return authUser;
		        		   } 
		        		   
		        		   // Skips the ";" and the character after it, expecting "; " between
		        		   // pieces, so "a=1; b=2" continues with "b=2".
		        		   cookieName = cookieName.substring(idx + 2);

		            	   idx = cookieName.indexOf(";");
		            	   if(idx == -1 && cookieName.indexOf(aCookieName) != -1) 
		            	   {
		        			   authUser = cookieName.substring(cookieName.indexOf("=") + 1);
		        			   return authUser;
		            	   }
		        	   }
	        	   } 
	           }
           } 
           catch(Exception e)
           {
           }
        } 
		
		return(authUser);
	}
	
    /**
     * Sets one bit per comma-separated number and ignores anything outside the braces, e.g. "{1,
     * 3,5}" sets bits 1, 3 and 5; a null, non-numeric or negative entry throws.
     */
    protected static void loadPerms(BitSet aPerms, String aStr)
    {
		int idx = aStr.indexOf("{");
		if (idx!=-1) aStr = aStr.substring(idx+1);
		idx = aStr.indexOf("}");
		if (idx!=-1) aStr = aStr.substring(0, idx);
		StringTokenizer st = new StringTokenizer(aStr,",");
		while(st.hasMoreElements()) aPerms.set(Integer.parseInt(((String)st.nextElement()).trim()));
	}

}
