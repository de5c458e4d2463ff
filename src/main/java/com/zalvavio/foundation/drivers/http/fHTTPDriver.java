package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.security.fSubject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Interface for HTTP drivers.
 * 
 */
public interface fHTTPDriver
{
	
	/**
	 * Send OK headers
	 * 
	 * @param header HTTP header for driver
	 * @param closing flag showing whether the underlying connection should be closed
	 */
	public void sendOKHeaders(fHTTPHeader header, boolean closing);

	/**
	 * Send the OK Header
	 * 
	 * @param header HTTP header for driver
	 */
	public void sendInitOKHeaders(fHTTPHeader header);

	/**
	 * Send failure headers
	 */
	public void sendNotOKHeaders();
	
	/**
	 * Get the output stream for this driver
	 * 
	 * @return The output stream
	 * @throws IOException
	 */
	public OutputStream getOutputStream() throws IOException;

	/**
	 * Close the current driver
	 * 
	 * @throws IOException
	 * @throws fException
	 */
	public void close() throws IOException, fException;

	/**
	 * Get the id of this driver
	 * 
	 * @return The id
	 */
	public String getId();

	/**
	 * The subject attached to this driver
	 * 
	 * @return The subject
	 */
	public fSubject getSubject();

	/**
	 * The lower level driver used for comms
	 * 
	 * @return The lower driver
	 */
	public fDriver getLowerDriver();

	/**
	 * Check whether multiple requests are supported or not
	 * 
	 * @return true/false
	 */
	public boolean supportMultipleRequests();

	/**
	 * Get the HTTP version of this driver
	 * 
	 * @return The version "1.0" "1.1" etc.
	 */
	public String getVersion();

	/**
	 * Allocate this driver to a requestor
	 */
	public void allocate();
	
	/**
	 * Deallocate this driver
	 */
	public void deallocate();

	/**
	 * Is the driver allocated to anyone
	 * 
	 * @return true/false whether the driver is currently allocated
	 */
	public boolean isAllocated();

	/**
	 * Is the underlying connection secure or not
	 * 
	 * @return true/false depending on whether or not the content is encrypted
	 */
	public boolean isSecure();

}
