package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the client login contexts: holds the user name and the extra principals, and builds the
 * subject the client claims ("user@local host name", then each extra principal).
 */
public abstract class AbstractClientLoginContext implements fLoginContext
{
	protected final String myUsername;
	protected final String[] myPrincipals;

	public AbstractClientLoginContext(String username, String[] principals)
	{
		myUsername = username;
		myPrincipals = principals;
	}

	/**
	 * Builds the subject of this login and gives it to the driver.
	 */
	protected fSubject updateSubject(fDriver driver)
	{
		// The user principal is always first. A null myPrincipals adds nothing more.
		List<fPrincipal> principals = new ArrayList<fPrincipal>();
		principals.add(new fPrincipal(myUsername + "@" + getLocalHostName()));
		if (myPrincipals != null)
		{
			for (String principal : myPrincipals)
			{
				principals.add(new fPrincipal(principal));
			}
		}
		fSubject subject = new fSubject(principals, false);
		driver.setSubject(subject);
		return subject;
	}

	/**
	 * Any failure resolving the local name falls back to "localhost", so building the subject
	 * never fails on name resolution.
	 */
	private static String getLocalHostName()
	{
		try
		{
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			return "localhost";
		}
	}
}
