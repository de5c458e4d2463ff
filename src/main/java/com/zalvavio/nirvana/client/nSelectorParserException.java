package com.zalvavio.nirvana.client;

/**
 * Thrown when a selector string contains errors
 * 
 */
public class nSelectorParserException extends nBaseClientException
{

	public nSelectorParserException()
	{
		// Code 7 pairs with the nSelectorParser type constant.
		super("Selector string parser error", 7,nBaseClientException.nSelectorParser);
	}

	public nSelectorParserException(String string)
	{
		super("Selector string parser error:" + string, 7,nBaseClientException.nSelectorParser);
	}
}
