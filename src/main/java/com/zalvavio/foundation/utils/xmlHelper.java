package com.zalvavio.foundation.utils;

import java.io.File;
import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * A simple XML helper class that delegates to genericxmlHelperImpl
 */
@Deprecated
public class xmlHelper implements xmlHelperImpl
{
    /**
     * Set once by a constructor and never replaced; setDoc and decode change the wrapped helper's
     * state, not this field.
     */
    private final xmlHelperImpl myxmlHelper;
	/**
	 * blank constructor
	 */
	public xmlHelper()
	{
		myxmlHelper = new genericxmlHelperImpl();
	}
	/**
	 * constructor that parses the xml document
	 * 
	 * @param f
	 *            the file to parse
	 */
	public xmlHelper(File f)
	{
		myxmlHelper = new genericxmlHelperImpl(f);
	}
	/**
	 * constructor uses the dom doc provided as the base
	 * 
	 * @param doc
	 *            the doc to use
	 */
	public xmlHelper(Document doc)
	{
		myxmlHelper = new genericxmlHelperImpl(doc);
	}
	/**
	 * get the document contained in this object
	 * 
	 * @return the document contained in this object
	 */
	@Override
	public Document getDoc()
	{
		return myxmlHelper.getDoc();
	}
	/**
	 * set the doc
	 * 
	 * @param d
	 *            the document
	 */
	@Override
	public void setDoc(Document d)
	{
		myxmlHelper.setDoc(d);
	}
	/**
	 * encode this document
	 * 
	 * @return the encoded doc
	 */
	@Override
	public byte[] encode()
	{
		return myxmlHelper.encode();
	}
	/**
	 * decode the provided document and use it as the base
	 * 
	 * @param b
	 *            the byte to decode
	 */
	@Override
	public void decode(byte[] b)
	{
		myxmlHelper.decode(b);
	}
	/**
	 * dumps the doc to the output stream
	 * 
	 * @param os
	 *            the output stream to use
	 */
	@Override
	public void dumpDoc(OutputStream os)
	{
	    myxmlHelper.dumpDoc(os);
	}
	/**
	 * dumps the doc
	 */
	@Override
	public void dumpDoc()
	{
	    myxmlHelper.dumpDoc();
	}

    /**
     * Added alongside the other delegating methods, returning the wrapped helper's name unchanged.
     */
    @Override
    public String getDocumentName()
    {
        return myxmlHelper.getDocumentName();
    }
}
