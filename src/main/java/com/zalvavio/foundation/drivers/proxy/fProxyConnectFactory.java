/*
 * Opens an HTTP CONNECT tunnel through a proxy and returns the socket once the proxy answers 200.
 * On a 407 it reads the Proxy-Authenticate header and gets a helper for that scheme from
 * fAuthFactory. It then retries recursively with a Proxy-Authorization header, on the same socket
 * when the previous helper allows reuse or on a new socket otherwise.
 */
package com.zalvavio.foundation.drivers.proxy;

import com.zalvavio.foundation.collections.Hashtable;
import com.zalvavio.foundation.drivers.jdk.fProxyInfo;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

/**
 * Helper factory class used to establish a connection via a HTTP proxy server.
 */
public class fProxyConnectFactory
{
	/**
	 * Create a socket to connect through a proxy server
	 * @param proxy the proxy server info
	 * @param url the destination URL to connect to
	 * @return a socket to use
	 * @throws IOException
	 */
	public static Socket getProxySocket(fProxyInfo proxy,URL url) throws IOException
	{
		return getProxySocket(proxy, url, null);
	}
	
	private static Socket getProxySocket(fProxyInfo proxy,URL url, fAuthHelper helper) throws IOException
	{
		return getProxySocket(proxy, url, new Socket(proxy.getHost(),proxy.getPort()),helper);
	}

	private static Socket getProxySocket(fProxyInfo proxy, URL url,Socket socket, fAuthHelper helper) throws IOException
	{
		int port = url.getPort();
		
		// With no explicit port, https URLs use 443 and everything else uses 80.
		if(port==-1)
		{
			if(url.getProtocol().equalsIgnoreCase("https"))
			{
				port = 443;
			}else
			{
				port = 80;										
			}
		}
				
		String connect  = "CONNECT "+url.getHost()+":"+port+" HTTP/1.0\r\n";
		connect += "Proxy-Connection: Keep-Alive\r\n";
		connect += "Content-Length: 0\r\n";
		connect += "Host: "+url.getHost()+"\r\n";
		connect += "Pragma: no-cache\r\n";
		if(helper != null)
		{
			connect += "Proxy-Authorization: " + helper.getAuthString()+"\r\n";
		}
		connect += "\r\n";
		OutputStream o = socket.getOutputStream();
		o.write(fStringByteConverter.convert(connect));
		o.flush();
		
		InputStream in = socket.getInputStream();
		// Each read after the request waits at most 20 seconds.
		socket.setSoTimeout(20000);
		
		String line = readLine(in);
		if(line.contains(" 200 "))
		{
			//Connected ok, skip remainder of returned header info
			boolean loop = true;
			while(loop)
			{
				String s = readLine(in);
				if(s.length()==0) loop = false;
			}
			return socket;
		}else if(line.contains(" 407 "))
		{
			// A 407 after a non-chained helper means its credentials were rejected, so the attempt
			// ends instead of retrying.
			if(helper == null || helper.isChained())
			{
				Hashtable myResponseHeaders = new Hashtable();
				boolean loop = true;
				while(loop)
				{
					String s = readLine(in);
					if(s.length()==0) 
					{
						loop = false;
						continue;
					}
					int idx = s.indexOf(":");
					if(idx != -1)
					{
						String k = s.substring(0,idx).trim();
						String v = s.substring(idx+1).trim();
						if(v.equalsIgnoreCase("ntlm"))
						{
							v = v.toLowerCase();
						}
						// Only one Proxy-Authenticate is kept: the first one wins unless a later
						// one is exactly NTLM, which replaces it. For example, Basic followed by
						// NTLM leaves ntlm.
						if(k.equalsIgnoreCase("Proxy-Authenticate") && myResponseHeaders.get("Proxy-Authenticate") != null)
						{
							if(!v.equalsIgnoreCase("ntlm"))
							{
								continue;
							}
							myResponseHeaders.remove("Proxy-Authenticate");
						}
						myResponseHeaders.put(k, v);
					}
				}
				
				boolean close = true;
				if(helper != null)
				{
					close = !helper.reuseSocket();
				}
				
				if(close)
				{
					socket.close();
					socket = null;
				}
				String authLine = (String)myResponseHeaders.get("Proxy-Authenticate");
				if(authLine != null)
				{
					try
					{
						fAuthHelper auth = fAuthFactory.getInstance().getAuthHelper(authLine, proxy);
						if(helper != null && helper.reuseSocket())
						{
							//Same connection so reuse socket
							return getProxySocket(proxy, url, socket, auth);
						}else
						{
							//Entirely new connection required
							return getProxySocket(proxy,url,auth);
						}
					}catch(Throwable t)
					{
						// Any failure, including an unsupported scheme from fAuthFactory, surfaces
						// as an IOException carrying the original message.
						throw new IOException(t.getMessage());
					}
				}
			}else
			{
				throw new IOException("Proxy authentication failed");
			}
		}else
		{
			socket.close();
			socket=null;
		}
		throw new IOException("Unable to construct a tunnel via the proxy : "+line);
	}

	/**
	 * Reads one header line byte by byte and returns it without its CRLF. For example, "HTTP/1.0
	 * 200 OK\r\n" gives "HTTP/1.0 200 OK", and a bare "\r\n" gives the empty string that ends the
	 * header loops. Lines longer than 1000 bytes, and end of stream, throw.
	 */
	private static String readLine(InputStream in) throws IOException
	{		
		boolean eol =false;	
		boolean eol2 =false;
		byte buf[] = new byte[1000];
		int c;
		int n = 0;
		
		while(!eol)
		{
			try
			{
				if((c=in.read()) == -1)
				{
					throw new IOException("End of file");
				}
				if(c==10)
				{
					if(n>0 && buf[n-1]==13)
					{
						return fStringByteConverter.convert(buf,0,n-1);
					}												
				}
				if(n >= buf.length)
				{
					throw new IOException("Proxy response line too long");
				}
				buf[n++]=(byte)c;
				// A bare LF does not end the line; only a second bare LF with nothing but CRs
				// between them does, and its final byte is then dropped.
				if(c == '\n')
				{
					if(eol2)
					{
						eol = true;
					}else
					{
						eol2 = true;
					}
				}else if(c == '\r')
				{
				}else
				{
					eol2=false;
				}									
			} catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
		return fStringByteConverter.convert(buf,0,n-1);
	}
}
