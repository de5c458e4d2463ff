/*
 * Root type of the client's checked exceptions, with one string key constant per error kind.
 * Subclasses pass a message, a numeric code from nExceptionFactory and one of these keys to a
 * constructor, optionally with a cause, and callers read the code back with getID.
 */
package com.zalvavio.nirvana.client;

/**
 * Base of every checked client exception. Each carries the numeric error code that
 * com.zalvavio.nirvana.base.nExceptionFactory uses for it; the key a subclass passes names the error.
 */
public class nBaseClientException extends Exception
{
	/**
	 * Each key's value is the same text as its constant name, so a subclass passes the constant as
	 * the key argument.
	 */
	public static final String nChannelNotFound = "nChannelNotFound";
	public static final String nUnknownRealm = "nUnknownRealm";
	public static final String nChannelAlreadyExists = "nChannelAlreadyExists";
	public static final String nRealmAlreadyBound = "nRealmAlreadyBound";
	public static final String nRealmNotReachable = "nRealmNotReachable";
	public static final String nRealmNotFound = "nRealmNotFound";
	public static final String nUserAlreadySubscribed = "nUserAlreadySubscribed";
	public static final String nSelectorParser = "nSelectorParser";
	public static final String nUserNotSubscribed = "nUserNotSubscribed";
	public static final String nExceededLimit = "nExceededLimit";
	public static final String nTransactionNoSuchTXID = "nTransactionNoSuchTXID";
	public static final String nNameSpaceConflict = "nNameSpaceConflict";
	public static final String nDuplicateJoin = "nDuplicateJoin";
	public static final String nNamedBound = "nNamedBound";
	public static final String nNameDoesNotExist = "nNameDoesNotExist";
	public static final String nRealmInUse = "nRealmInUse";
	public static final String nIllegalChanMode = "nIllegalChanMode";
	public static final String nIllegalArgument = "nIllegalArgument";
	public static final String sessionPaused = "sessionPaused";
	public static final String sessionNotConnected = "sessionNotConnected";
	public static final String nSecurity = "nSecurity";
	public static final String nUnexpected = "nUnexpected";
	public static final String nRequestTimedOut = "nRequestTimedOut";
	public static final String nSessionAlreadyInitialised = "nSessionAlreadyInitialised";
	public static final String nIllegalState = "nIllegalState";
	public static final String nTransaction = "nTransaction";
	public static final String nTransactionIncomplete = "nTransactionIncomplete";
	public static final String nMaxBufferSizeExceeded = "nMaxBufferSizeExceeded";
	public static final String nStoreDeleted = "nStoreDeleted";
	public static final String nPublishPaused = "nPublishPaused";
	public static final String nMasterRedirect = "nMasterRedirect";

	/**
	 * The code is final, set once in a constructor, and getID returns it unchanged.
	 */
	private final int myErrorNo;

	public nBaseClientException(String msg, int errorNo, String key)
	{
		super(msg);
		myErrorNo = errorNo;
	}

	/**
	 * The cause goes to Exception, so getCause and the printed stack trace include it.
	 */
	public nBaseClientException(String msg, int errorNo, String key, Throwable cause)
	{
		super(msg, cause);
		myErrorNo = errorNo;
	}

	/**
	 * @return the error code, as listed in nExceptionFactory
	 */
	public int getID()
	{
		return myErrorNo;
	}
}
