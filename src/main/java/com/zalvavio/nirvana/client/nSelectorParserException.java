/*
 * Signals an error while parsing a selector string; both constructors share the same codes, and
 * the text form appends its argument after a colon.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.nExceptionFactory;

/**
 * Thrown when a selector string contains errors
 * 
 */
public class nSelectorParserException extends nBaseClientException
{

	public nSelectorParserException()
	{
		super("Selector string parser error", nExceptionFactory.nSelectorParser,nBaseClientException.nSelectorParser);
	}

	public nSelectorParserException(String string)
	{
		super("Selector string parser error:" + string, nExceptionFactory.nSelectorParser,nBaseClientException.nSelectorParser);
	}
}
