/*
 * Classifies a new driver connection by peeking at its first bytes. identify runs its checks in a
 * fixed order and returns the first match, or UNKNOWN if none match. Each check reads into a small
 * buffer and then pushes the bytes back with rollback, so the next check sees the same start of
 * stream. The two interception checks pass the driver to a handler themselves, so a result of
 * INTERCEPTED means the connection has already been handed on.
 */
package com.zalvavio.foundation.drivers;

import com.zalvavio.foundation.drivers.http.HttpHeaderDefinitions;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.intercept.InterceptHandlers;
import com.zalvavio.foundation.intercept.PolicyServerIntercept;
import com.zalvavio.foundation.io.fConnectionInterception;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;

import java.io.IOException;
import java.util.Vector;

/**
 * Reads the first few bytes of a fStream to identify the stream type
 */
public class RawStreamIdentifier
{
	/**
	 * When the login bypass is enabled, no bytes are read and the stream counts as Universal
	 * Messaging. Otherwise the stream's full-buffer mode is saved and cleared while probing, then
	 * restored before each non-interception return.
	 */
	public static StreamType identify(final fDriver driver, 
			boolean allowHTTP, boolean doPolicyServer) throws IOException
	{
		
		final fEventInputStream in =  ((fEventInputStream)driver.getInputStream());
		final fEventOutputStream out = ((fEventOutputStream)driver.getOutputStream());
		
		if (ServerLoginContextFactory.bypassLoginContextEnabled())
			return StreamType.UNIVERSAL_MESSAGING;
		
		boolean readFullBuffer = in.isReadFullBuffer();
		in.setReadFullBuffer(false);
		
		if (checkForNativeUM(in))
		{
			in.setReadFullBuffer(readFullBuffer);
			return StreamType.UNIVERSAL_MESSAGING;
		}
		if (checkForNativeNirvana(in))
		{
			in.setReadFullBuffer(readFullBuffer);
			return StreamType.NIRVANA;
		}

		if (allowHTTP && checkForHTTPHeader(in))
		{
			in.setReadFullBuffer(readFullBuffer);
			return StreamType.HTTP;
		}
		
		// The policy check runs only when requested, and always before the interceptor scan. Both
		// checks restore the read mode themselves before handing the stream on.
		if (doPolicyServer && checkForPolicyRequest(driver, in, out, readFullBuffer))
			return StreamType.INTERCEPTED;

		if (checkForDriverIntercept(driver, in, out, readFullBuffer))
			return StreamType.INTERCEPTED;

		in.setReadFullBuffer(readFullBuffer);
		return StreamType.UNKNOWN;
	}
	
	private static boolean checkForNativeNirvana(fEventInputStream in) throws IOException
	{
		// Peeks a single byte and pushes it back before testing it, so the stream is left
		// unchanged; an empty read never matches.
		byte data[] = new byte[1];
		int dataRead = readInMore(in, data);	
		rollback(in,data,dataRead);
		if (dataRead > 0)
		{
			// Leading byte values that mark a native connection
			if (data[0] == -2 || data[0] == -3 ||
					(data[0] == 0))
				return true;
		}
		return false;
	}
	
	private static boolean checkForNativeUM(fEventInputStream in) throws IOException
	{
		byte data[] = new byte[Constants.UM_HEADER_START.length];
		int dataRead = readInMore(in, data);
				
		// The whole header must have arrived. A shorter read is pushed back as no match, and on a
		// match the header bytes stay consumed.
		if (dataRead >= Constants.UM_HEADER_START.length && 
				HttpHeaderDefinitions.checkCharacterArray(data, 0, Constants.UM_HEADER_START)) {
			return true;
		}

		rollback(in,data,dataRead);
		return false;
	}
	
	private static boolean checkForHTTPHeader(fEventInputStream in) throws IOException
	{
		// The buffer is sized by the OPTIONS verb, so a verb is recognised only if all of its
		// bytes were read into that buffer.
		byte data[]  = new byte[HttpHeaderDefinitions.RequestMethods.options.getVerbBytes().length];
		int dataRead = readInMore(in, data);

		rollback(in,data,dataRead);
		for (HttpHeaderDefinitions.RequestMethods r : HttpHeaderDefinitions.RequestMethods.values())
		{
			if (r == HttpHeaderDefinitions.RequestMethods.unknown)
				continue;
			
			if (dataRead >= r.getVerbBytes().length && 
					HttpHeaderDefinitions.checkCharacterArray(data, 0, r.getVerbBytes()))
				return true;
		}

		return false;		
	}
	
	private static boolean checkForPolicyRequest(fDriver driver, fEventInputStream in, fEventOutputStream out, boolean readFullBuffer) 
		throws IOException	
	{
		byte data[] = new byte[PolicyServerIntercept.sPolicyRequest.length];
		int dataRead = readInMore(in, data);
		rollback(in,data,dataRead);
		
		// On a full match the request goes to the configured policy handler; if none is set, the
		// driver is closed. True is returned in both cases.
		if (dataRead >= PolicyServerIntercept.sPolicyRequest.length && 
				HttpHeaderDefinitions.checkCharacterArray(data, 0, PolicyServerIntercept.sPolicyRequest))
		{
			in.setReadFullBuffer(readFullBuffer);
			if (PolicyServerIntercept.myPolicyHandler != null)
			{
				fConstants.logger.info("Web policy request received for " + driver.getId());
				PolicyServerIntercept.myPolicyHandler.handlePolicyRequest(driver,in, out);				
			}
			else
			{
				fConstants.logger.info("Web policy request received for "
						+ driver.getId() + " but no policy server configured");
				try {
					driver.close();
				}
				catch (IOException e) {
				}
			}
			return true;
		}
		
		return false;
	}

	private static boolean checkForDriverIntercept(fDriver driver, fEventInputStream in, fEventOutputStream out, boolean readFullBuffer) 
		throws IOException
	{							
		Vector<fConnectionInterception> interceptorHandlers = InterceptHandlers.myInterceptors;
		
		if (interceptorHandlers.isEmpty())
			return false;
		
		// read the bytes we need then
		byte data[] = new byte[InterceptHandlers.myInterceptorDetectionSize];
		int dataRead = readInMore(in, data);
		rollback(in,data,dataRead);
		
		for(int i = 0; i < interceptorHandlers.size(); i++)
		{
			fConnectionInterception connectionInterceptorHandler = interceptorHandlers.elementAt(i);
			// A handler matches only if its header, starting at its offset, lies wholly inside the
			// bytes read. For example, offset 4 with a 3-byte header needs at least 7 bytes. The
			// first match in list order wins.
			if((connectionInterceptorHandler.getStreamOffset() + connectionInterceptorHandler.getUniqueHeader().length) <= dataRead)								
			{
				if (HttpHeaderDefinitions.checkCharacterArray(data, connectionInterceptorHandler.getStreamOffset(),
						connectionInterceptorHandler.getUniqueHeader()))
				{
					fConstants.logger.info("Found connection for interceptor " + connectionInterceptorHandler.getName());
					if (connectionInterceptorHandler.isRestricted())
					{
						fConstants.logger.error("License does not permit connection of protocol " 
								+ connectionInterceptorHandler.getName() + "version: " + connectionInterceptorHandler.getVersion());
						driver.close();
					}
					else
					{
						in.setReadFullBuffer(readFullBuffer);
						// The data array holds the same bytes that rollback already returned to
						// the stream.
						connectionInterceptorHandler.acceptDriver(driver,in, out, data);							
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static int readInMore(fEventInputStream in, byte b[]) throws IOException
	{
		return in.read(b,0,b.length);
	}
	
	private static void rollback(fEventInputStream in, byte b[], int dataRead )
	{
		// Only a positive count is pushed back, so an empty read leaves the stream as it was.
		if (dataRead > 0)
			in.rollback(b,0,dataRead);
	}
}
