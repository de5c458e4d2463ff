/*
 * Maps numeric authentication identifiers to named modes. lookup scans every constant and returns
 * UNKNOWN when no identifier matches.
 */
package com.zalvavio.foundation.security.login;

public enum AuthenticationMode 
{
	UNKNOWN(0),
	NONE(1),
	/**
	 * No constant has identifier 2, so lookup(2) returns UNKNOWN.
	 */
	SASL(3),
	DIFFIE_HELLMAN_EXCHANGE(4);

	private final int identifier;
	public static AuthenticationMode lookup(int id) {
		for (AuthenticationMode cm : AuthenticationMode.values())
		{
			if(cm.modeIdentifier() == id) return cm;
		}
		return UNKNOWN;
	}
	private AuthenticationMode(int identifier) 
	{
		this.identifier= identifier;
	}
	public int modeIdentifier()
	{
		return identifier;
	}
}
