package com.zalvavio.foundation.drivers.jdk.URLHandler;

import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.vm.VMHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
*
* An implemetation of fURLHandler for JVMs whose URL connections are not HttpURLConnections
*
*/
public class fDefaultMSURLHandler extends fDefaultURLHandler 
{
	/*
	* Constructor.  Opens a connection to the specified URL
	* @param aURL The url to read/write to
	*/
	public fDefaultMSURLHandler(URL aURL, SSLSocketFactory aSSLSocketFactory) throws IOException
	{
		// THe MSJVM does not support flushing of streams.  This also means
		// that it could block even on a non blocking connection so we must
		// have an extra thread sit in the middle of the input and output
		con = aURL.openConnection();
		// A supplied SSL factory must be usable, so a non-HTTPS connection fails instead of
		// silently ignoring it.
		if (aSSLSocketFactory != null)
		{
			if (con instanceof HttpsURLConnection)
				((HttpsURLConnection)con).setSSLSocketFactory(aSSLSocketFactory);
			else
				throw new IOException("Unable to honour setting the defined SSL socket factory");
		}
	}

	//---------------------------------------------------------------------------
	/*
	* starts a Flush
	*/
	public void startFlush() 
	{ }

	//---------------------------------------------------------------------------
	/*
	* ends a flush
	*/
	public void endFlush() 
	{ }

	//---------------------------------------------------------------------------
	/*
	* gets an input stream for reading
	*/
	public InputStream getInputStream() throws IOException
	{
		// The pump thread is created once per handler and reused on later calls.
		if (myIs==null)
			myIs = new fURLInputStream(con.getInputStream());
		return myIs;
	}

	//---------------------------------------------------------------------------
	/*
	* Envokes a connection to the URL
	*/
	public void connect() throws IOException
	{
		con.connect();
	}

	//---------------------------------------------------------------------------
	/*
	* Returns the response from the HTTP server
	*/
	public fHTTPResponse isResponseOK() throws IOException
	{
		// Reading the input stream forces the request, so header field 0 (the status line) is
		// available afterwards.
		InputStream is = con.getInputStream();

		String response = con.getHeaderField(0);
		fHTTPResponse myResponse = new fHTTPResponse(response);
		is.close();

		return myResponse;
	}

	//---------------------------------------------------------------------------
	/*
	* Aborts the url connection
	*/
	public void abort() 
	{
	}

	//---------------------------------------------------------------------------
	/*
	* closes the connectuon
	*/
	public void close() 
	{
		super.close();
	}

	//---------------------------------------------------------------------------
	// Sets the connect time-out on the connection
	public void setConnectTimeOut(int aTimeOut)
	{
		con.setConnectTimeout(aTimeOut);
	}

	/**
	* Pumps the underlying input stream through a pipe on a separate thread
	*/
	public class fURLInputStream extends InputStream implements Runnable
	{
		private InputStream myBaseInputStream;
		private PipedOutputStream mySink;
		private PipedInputStream myIs;
		private boolean canRun=true;
		Thread myThread;

		//---------------------------------------------------------------------------
		public fURLInputStream(InputStream aIS) throws IOException 
		{
			myBaseInputStream = aIS;
			mySink = new PipedOutputStream();
			myIs = new PipedInputStream(mySink);
			myThread = VMHelper.allocateThread(this);
			myThread.setDaemon(true);
			myThread.start();
		}

		//---------------------------------------------------------------------------
		public int read(byte[] array) throws IOException{
			return this.read(array,0,array.length);
		}

		//---------------------------------------------------------------------------
		public int read(byte[] array, int off, int len) throws IOException
		{
			return myIs.read(array,off,len);
		}

		//---------------------------------------------------------------------------
		public int read() throws IOException
		{
			return myIs.read();
		}

		//---------------------------------------------------------------------------
		public void close() throws IOException
		{
			// canRun guards the pipe shutdown so a second close only closes the outer handler
			// again.
			if (canRun)
			{
				canRun=false;
				mySink.close();
				// The pump thread leaves the reading end open so buffered data can still be read.
				if (myThread != Thread.currentThread())
					myIs.close();
				// The pump thread can call close on itself on end of stream or error, and must not
				// interrupt itself then.
				if (myThread.isAlive() && myThread != Thread.currentThread())
				{
					myThread.setName("Awaiting close from read");
					myThread.interrupt();
				}
			}
			fDefaultMSURLHandler.this.close();
		}

		//---------------------------------------------------------------------------
		public void run()
		{
			/*
			The JRE Ms JVM cannot influence the timeout for the url connectio reader
			so, we are forced to mimic it here
			*/
			byte [] buffer = new byte[1024];
			int readIn=0;
			int i=0;
			try
			{
				while(canRun)
				{
					try
					{
						// Poll for available data, waiting up to two 100mS intervals
						int toRead=0;
						int accum=0;
						// Waits until at least 4 bytes are available or two 100 ms sleeps have
						// passed, so at most about 200 ms per pass before reading.
						while (toRead<4 && accum<2 && canRun)
						{
							toRead = myBaseInputStream.available();
							if (toRead<4)
							{
								accum++;
								Thread.sleep(100);
							}
						}
						// Caps the read at the 1024-byte buffer; when fewer than 4 bytes showed
						// up, the read may block until data or end of stream.
						if (toRead > buffer.length)
							toRead = buffer.length;
						if (toRead < 1)
							toRead = 1;
						if (canRun)
						{
							readIn = myBaseInputStream.read(buffer,0,toRead);
							if (readIn != -1) // Not end of stream
							{
								mySink.write(buffer,0,readIn);
								// Flushing wakes a reader blocked in the piped input stream.
								mySink.flush();
							}
							else
								close();
						}
					}
					catch (Exception io)
					{
						// Any failure ends the pump and closes both the pipe and the connection
						// stream.
						fConstants.logger.trace(io);
						canRun = false;
						try
						{
							close();
							myBaseInputStream.close();
						} catch (Exception ioo) { }
					}
				}
			}
			catch (Throwable t) // Catch a couple of random socket exceptions in the JVM
			{
				fConstants.logger.trace(t);
				try {
					close();
				} catch (IOException ioo) { }
			} 
		} 
	} 
}
