package com.zalvavio.foundation.utils;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * A simple XML helper interface
 */
@Deprecated
public interface xmlHelperImpl
{
	/**
	 * get the document contained in this object
	 * 
	 * @return the document contained in this object
	 */
	public Document getDoc();
	/**
	 * set the doc
	 * 
	 * @param d
	 *            the document
	 */
	public void setDoc(Document d);
	/**
	 * encode this document
	 * 
	 * @return the encoded doc
	 */
	public byte[] encode();
	/**
	 * decode the provided document and use it as the base
	 * 
	 * @param b
	 *            the byte to decode
	 */
	public void decode(byte[] b);
	/**
	 * dumps the doc to the output stream
	 * 
	 * @param os The output stream to use
     */
	public void dumpDoc(OutputStream os);
	/**
	 * dumps the doc
	 */
	public void dumpDoc();
	/**
	 * @return the document's name
	 */
	public String getDocumentName();
}
