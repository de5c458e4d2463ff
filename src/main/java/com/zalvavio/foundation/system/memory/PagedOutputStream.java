package com.zalvavio.foundation.system.memory;

import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.OutputStream;

/**
 * An event output stream that writes into a chain of memory pages instead of an OutputStream;
 * each record written is taken off as its first page.
 */
public abstract class PagedOutputStream extends fEventOutputStream
{
	public PagedOutputStream(OutputStream os)
	{
		// os may be null; the page streams pass null and write into pages instead.
		super(os);
	}

	/**
	 * Hands over the pages written since the last call, by their first page, and starts a new
	 * chain.
	 */
	public abstract fPage getRecord();
}
