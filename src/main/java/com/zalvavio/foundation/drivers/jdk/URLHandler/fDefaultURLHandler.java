package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
*
* A base implemetation of fURLHandler backed by a standard URLConnection
*
*/
public abstract class fDefaultURLHandler implements fURLHandler 
{
	/**
	 * Logs the custom request headers the URL driver sets, when debug is enabled for "HTTPHeaders".
	 */
	public static boolean sEnableHeaderDebug = fEnvironment.isDebugEnabled("HTTPHeaders");

	protected URLConnection con;
	protected InputStream myIs;
	protected OutputStream myOs;
	protected boolean isClosed = false;

	/*
	* Close this handler
	*/
	public void close()
	{
		// close is idempotent; stream close errors are swallowed so closing the input still runs
		// after the output fails.
		if (isClosed)
			return;
		isClosed=true;
		try 
		{
			if (myOs !=null)
				myOs.close();
		} catch (Throwable t) { } 
		try 
		{
			if (myIs !=null)
				myIs.close();
		} catch (Throwable t) { } 
	}

	//---------------------------------------------------------------------------
	/*
	* Sets the read timeout on the connection when it is an HttpURLConnection
	*/
	public void setReadTimeOut(int aTimeOut)
	{
		// Connections that are not HTTP get no read timeout.
		if (con instanceof HttpURLConnection)
			fJDKHelper.setupURLTimeouts((HttpURLConnection)con, aTimeOut);
	}

	//---------------------------------------------------------------------------
	/*
	* Sets a request property
	* @param aKey They key for the property
	* @param aValue The value fot the property
	*/
	public void setRequestProperty(String aKey, String aValue)
	{
		con.setRequestProperty(aKey,aValue);
	}

	//---------------------------------------------------------------------------
	/*
	* gets the value of a header field
	*/
	public String getHeaderField(String aKey)
	{
		return con.getHeaderField(aKey);
	}

	//---------------------------------------------------------------------------
	/*
	* gets the value of a header field
	*/
	public String getHeaderField(int aKey)
	{
		return con.getHeaderField(aKey);
	}

	//---------------------------------------------------------------------------
	/*
	* Sets the inputstream usage
	*/
	public void setDoInput(boolean aState)
	{
		con.setDoInput(aState);
	}

	//---------------------------------------------------------------------------
	/*
	* Sets the outputstream usage
	*/
	public void setDoOutput(boolean aState)
	{
		con.setDoOutput(aState);
	}

	//---------------------------------------------------------------------------
	/*
	* Sets the transport default cache usage
	*/
	public void setDefaultUseCaches(boolean aState)
	{
		con.setDefaultUseCaches(aState);
	}

	//---------------------------------------------------------------------------
	/*
	* Sets the cacheing
	*/
	public void setUseCaches(boolean aState)
	{
		con.setUseCaches(aState);
	}

	//---------------------------------------------------------------------------
	/*
	* gets an outputstream
	*/
	public OutputStream getOutputStream() throws IOException , ConnectException 
	{
		// The stream is opened once and reused, so every caller writes to the same request body.
		if (myOs == null)
			myOs = con.getOutputStream();
		return myOs;
	}
}
