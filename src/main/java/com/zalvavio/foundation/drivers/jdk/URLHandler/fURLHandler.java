package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

/**
*
* The interface for all URL handlers.  A url handler is responsible for managing
* a single URL connection.
*
*/
public interface fURLHandler 
{
	/**
	* Closes the connection
	*/
	void close();
	
	//---------------------------------------------------------------------------
	/**
	* Sets a read timeout on the connection
	* @param aTimeOut The timeout in milliseconds
	*/
	void setReadTimeOut(int aTimeOut);

	//---------------------------------------------------------------------------
	/**
	* Sets a connection timeout on the connection
	* @param aTimeOut The timeout in milliseconds
	*/
	void setConnectTimeOut(int aTimeOut);

	//---------------------------------------------------------------------------
	/**
	* Sets the request property on the http header
	* @param aKey The key or field to set in the header
	* @param aValue The value for that key
	*/
	void setRequestProperty(String aKey, String aValue);
	
	//---------------------------------------------------------------------------
	/**
	* Gets the value for a header field
	* @param aKey The header field to query
	*/
	String getHeaderField(String aKey);

	//---------------------------------------------------------------------------
	/**
	* Gets the value for a header field
	* @param aKey The position of the header field to query
	*/
	String getHeaderField(int aKey);

	//---------------------------------------------------------------------------
	/**
	* Gets the input stream that this handler is handling
	*/
	InputStream getInputStream() throws IOException ;
	
	//---------------------------------------------------------------------------
	/**
	* Notificaiotn that a flush is starting 
	*/
	void startFlush();

	//---------------------------------------------------------------------------
	/**
	* Notification that a flushing has completed
	*/
	void endFlush();

	//---------------------------------------------------------------------------
	/**
	* Sets the connection status for input
	* @param aState does this connection do input
	*/
	void setDoInput(boolean aState);
	
	//---------------------------------------------------------------------------
	/**
	* Sets the connection status for output
	* @param aState does this connection do ouput
	*/
	void setDoOutput(boolean aState);

	//---------------------------------------------------------------------------
	/**
	* Sets the connection default caching
	* @param aState Should we do default caching
	*/
	void setDefaultUseCaches(boolean aState);

	//---------------------------------------------------------------------------
	/**
	* Sets the connection caching
	* @param aState Should we cache requests
	*/
	void setUseCaches(boolean aState);

	//---------------------------------------------------------------------------
	/**
	* Gets the output stream that this handler is handling
	*/
	OutputStream getOutputStream() throws IOException , ConnectException; 

	//---------------------------------------------------------------------------
	/**
	* Envokes a connection
	*/
	void connect() throws IOException;

	//---------------------------------------------------------------------------
	/**
	* Determines if a response is OK
	*/
	fHTTPResponse isResponseOK() throws IOException;

	//---------------------------------------------------------------------------
	/**
	* attempts to abort the connection
	*/
	void abort();
}
