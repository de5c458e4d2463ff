/*
 * Checked exception thrown when no certificate exists under a requested realm alias.
 */
package com.zalvavio.foundation.security.publickeycyrptography;

public class UnknownRealmCertificate extends Exception
{
	public UnknownRealmCertificate (String msg)
	{
		super(msg);
	}
}
