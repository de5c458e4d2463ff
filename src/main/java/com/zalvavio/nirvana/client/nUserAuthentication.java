/*
 * Wraps an fHTTPAuthentication that performs the login, either against a URL with a user name and
 * password or from an existing URLConnection. It exposes the outcome: validity, token, groups,
 * permissions, description and home id. Only the user name given at construction is held locally,
 * and every other accessor asks the wrapped object.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.utils.fHTTPAuthentication;

import java.io.IOException;
import java.net.URLConnection;
import java.util.BitSet;

public class nUserAuthentication {
	private String myUser;
	private fHTTPAuthentication myAuth;
	
	/**
	 * Values for authType, passed unchanged to fHTTPAuthentication; the three-argument constructor
	 * passes BASIC.
	 */
	public static final int BASIC = 0;
	public static final int DIGEST = 1;
	public static final int FORM = 2;
	
	/**
	 * myUser stays null here, so getUsername returns null for objects built this way.
	 */
	public nUserAuthentication(URLConnection http) throws IOException
	{
		this.myAuth = new fHTTPAuthentication(http);
	}
	
	public nUserAuthentication(String user, String passwd, String authurl) throws IOException
	{
		// logoutAfter defaults to false.
		this(user, passwd, authurl, BASIC, false);
	}
	
	public nUserAuthentication(String user, String passwd, String authurl, int authType) throws IOException
	{
		this(user, passwd, authurl, authType, false);
	}
	
	public nUserAuthentication(String user, String passwd, String authurl, int authType, boolean logoutAfter ) throws IOException
	{
		this.myUser = user;
		myAuth = new fHTTPAuthentication(authurl, user, passwd, logoutAfter, authType);
	}
	
	public boolean isValid() { return this.myAuth.isValid(); }
	public String getUsername() { return this.myUser; }
	public String getAuthUser() { return this.myAuth.getAuthUser(); }
	public String getToken() { return this.myAuth.getToken(); }
	public String[] getGroupName() { return this.myAuth.getGroupName(); }
	public String[] getGroupDescription() { return this.myAuth.getGroupDesc(); }
	public int[] getGroupId() { return this.myAuth.getGroupId(); }
	public BitSet getPermissions() { return this.myAuth.getPermissions(); }
	public String getDescription() { return this.myAuth.getDescription(); }
	public String getHomeId() { return this.myAuth.getHomeId(); }
	
	public static void main(String[] args)
	{
		try {
			// Expects user, password, authentication URL and an integer auth type, in that order;
			// too few arguments or a non-numeric type end in the Throwable catch below, which
			// prints the stack trace.
			nUserAuthentication auth = new nUserAuthentication(args[0], args[1], args[2], Integer.parseInt(args[3]), true);
			if ( auth.isValid() )
			{
				System.out.println("Username  : "+auth.getUsername());
				System.out.println("Desc      : "+auth.getDescription());
				System.out.println("Token     : "+auth.getToken());
			} else {
				System.out.println("Invalid username/password");
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
