/*
 * Holds one DOM document, which is made empty, parsed from a file or bytes, or handed in, and is
 * written back out as indented XML by encode and dumpDoc. Every parse goes through newBuilder, so
 * all of them share the same restricted parser settings.
 */
package com.zalvavio.foundation.utils;

import com.zalvavio.foundation.fConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The xmlHelperImpl that xmlHelper delegates to, on the JDK's DOM parser and transformer. A
 * document that cannot be read or written is logged and left as it was.
 */
@Deprecated
public class genericxmlHelperImpl implements xmlHelperImpl
{
	/**
	 * Stays null when the no-argument or file constructor fails to build or parse.
	 */
	private Document myDoc;
	private String myName;

	/**
	 * Starts with a new empty document
	 */
	public genericxmlHelperImpl()
	{
		try
		{
			myDoc = newBuilder().newDocument();
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	/**
	 * Parses the file; its name becomes the document name
	 */
	public genericxmlHelperImpl(File f)
	{
		myName = f.getName();
		try
		{
			myDoc = newBuilder().parse(f);
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	/**
	 * Keeps the given document as is; myName stays null, so getDocumentName returns null.
	 */
	public genericxmlHelperImpl(Document doc)
	{
		myDoc = doc;
	}

	private static DocumentBuilder newBuilder() throws Exception
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Secure processing plus the three disabled features stop the parser from loading external
		// entities or external DTDs, so a parse reads only the given input.
		dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		return dbf.newDocumentBuilder();
	}

	public Document getDoc()
	{
		return myDoc;
	}

	public void setDoc(Document d)
	{
		myDoc = d;
	}

	public byte[] encode()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// dumpDoc logs instead of throwing, so a failed transform returns whatever was written so
		// far, possibly an empty array.
		dumpDoc(bos);
		return bos.toByteArray();
	}

	public void decode(byte[] b)
	{
		try
		{
			myDoc = newBuilder().parse(new ByteArrayInputStream(b));
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	public void dumpDoc(OutputStream os)
	{
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Indentation adds whitespace, so the output bytes can differ from the parsed input
			// even for an unchanged document.
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.transform(new DOMSource(myDoc), new StreamResult(os));
		}
		catch (Exception e)
		{
			fConstants.logger.error(e);
		}
	}

	public void dumpDoc()
	{
		dumpDoc(System.out);
	}

	public String getDocumentName()
	{
		return myName;
	}
}
