package com.zalvavio.foundation.drivers.proxy;

/**
 * <p> Simple call back interface that can be registered to ask for the users credentials to authenticate to a proxy
 */
public interface fUserAuthenticationRequest
{
	/**
	 * Ask the user to enter the credentials which will be used for proxy authentication
	 * @param scheme the scheme that will be used for authentication
	 * @return the users credentials in the format username:password
	 */
	public String getUsernameCredentials(String scheme);	
}
