/*
 * Client and server ends of a shared-memory connection, each built on two memory-mapped files used
 * as one-way pipes. The public constructor runs the client handshake over the server's
 * connectRequest file. It waits for idle, claims the slot as active with a random id, then waits
 * for confirm with that id echoed. After that it reads the per-connection file name and buffer
 * size. The package-private constructor takes a name the server already chose. Both paths call
 * setupStreams with the in and out extensions swapped, so each side's input file is the other's
 * output file. Each driver also registers with SHMDriverTimeOutMonitor and a JVM shutdown hook,
 * which close undoes.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;

public class fSHMDriver extends fDriver
{


	private MemoryMappedInputStream memoryMappedInputStream;

	private File myFile = null;
	private long myTimeout = SHMConstants.sTimeOutPoll;
    private MemoryMap serverConnectMap;
    private DirectBufferAccess dba;
    private volatile boolean isClosed;
    private final CloseExitHandler myCloseHandler;
    
	static final String OUT_EXT = "_srv_out";
	static final String IN_EXT = "_srv_in";

    public fSHMDriver(String aFileName, fLoginContext aContext) throws IOException
    {
        super(aContext);
        try
        {
            connectToServer(aFileName);
            SHMDriverTimeOutMonitor.getInstance().add(this);
            setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.shm);
            myCloseHandler = new CloseExitHandler();
        }
        finally
        {
        	// The connectRequest map is only needed for the handshake, so it is released here on
        	// success and failure alike.
        	if(serverConnectMap!=null)
        	{
	            try
	            {
	            	serverConnectMap.close();
	            }
				catch (Exception ex)
	            {
	                // no op
	            }
        	}
        	if(dba!=null)
        	{
		        dba.close();
        	}
        }
    }
	
	fSHMDriver(File baseDirectory, String fileName, int bufferSize,fLoginContext aContext) throws IOException
	{
		super(aContext);
		setupStreams(baseDirectory, fileName, OUT_EXT, IN_EXT,bufferSize);
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.shm);
		SHMDriverTimeOutMonitor.getInstance().add(this);
		myCloseHandler = new CloseExitHandler();
	}

	@Override
	public boolean isIPC()
	{
		return true;
	}

	/**
	 * Every wait shares one deadline of twice sTimeOutPoll fTimer ticks, measured from the start
	 * of the call.
	 */
	private void connectToServer(String aFileName) throws IOException
    {
	    if (SHMConstants.sDebug)
	    {
	        fDriver.log("SHM> Connecting to server on path : " + aFileName);
	    }
	    File baseDirectory = new File(aFileName);
	    String connectRequestPath=aFileName+"/"+"connectRequest";
	    serverConnectMap = new MemoryMap(connectRequestPath, SHMConstants.sAcceptFileSize);
        MappedByteBuffer mappedByteBuffer = serverConnectMap.getMap();
        mappedByteBuffer.order(ByteOrder.nativeOrder());
        dba = new DirectBufferAccess(mappedByteBuffer);

        Random r = new Random(System.nanoTime());
        boolean connected = false;
        long endtime=fTimer.getTicks()+SHMConstants.sTimeOutPoll*2;
        
        // When the confirm carries a different id, the loop goes round again to wait for idle and
        // claim the slot anew, until the deadline.
        while (!isClosed && false==connected)
        {
	        while(dba.getLongVolatile(SHMConstants.sCommandPos)!=SHMConstants.idle&&endtime>fTimer.getTicks())
	        {
	    		LockSupport.parkNanos(1);
	        }   
        
	        if(dba.getLongVolatile(SHMConstants.sCommandPos)!=SHMConstants.idle)
	        {
	            throw new IOException("SHM> Client timed out waiting for server to respond on "+connectRequestPath);
	        }
	        if (SHMConstants.sDebug)
	        {
	            fDriver.log("SHM> Setting flag to active : " + aFileName);
	        }
	        // Active is written before the id; the server treats an id of 0 as not yet sent and
	        // keeps waiting.
	        dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.active);
	        long value = r.nextLong();
	        // Zero is redrawn because the server reads 0 as no id.
	        while (value == 0)
	        {
	        	value = r.nextLong();	     
	        }
	        dba.putOrderedLong(SHMConstants.sRandomId, value);
	
	        while(dba.getLongVolatile(SHMConstants.sCommandPos)!=SHMConstants.confirm&&endtime>fTimer.getTicks())
	        {
	    		LockSupport.parkNanos(1);
	        }          
	        if(dba.getLongVolatile(SHMConstants.sCommandPos)!=SHMConstants.confirm)
	        {
	            throw new IOException("SHM> Client timed out waiting for server to respond");
	        }
	        connected=(dba.getLongVolatile(SHMConstants.sRandomId)==value);
	        if(connected==false&&endtime<fTimer.getTicks())
	        {
	            throw new IOException("SHM> Client timed out waiting for server to respond on "+connectRequestPath);
	        }
        }
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Server confirmed connection, reading in specific file");
        }

        // Reads the name length at 16 and the buffer size at 20, both in native order.
        mappedByteBuffer.position(SHMConstants.sNameLenPos);
        int nameLen = mappedByteBuffer.getInt();
        int bufferSize = mappedByteBuffer.getInt();
        // The name must fit between offset 24 and the end of the 8192-byte map, so at most 8168
        // bytes. Rejections reset the slot to idle so the server is not left waiting.
        if (nameLen <= 0 || nameLen > mappedByteBuffer.capacity() - SHMConstants.sNamePos)
        {
            dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.idle);
            throw new IOException("SHM> Invalid file name length received from server on " + connectRequestPath + " : " + nameLen);
        }
        if (bufferSize <= 0 || Integer.bitCount(bufferSize) != 1)
        {
            dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.idle);
            throw new IOException("SHM> Invalid buffer size received from server on " + connectRequestPath + " : " + bufferSize);
        }
        
        byte[] localBuf = new byte[nameLen];
        mappedByteBuffer.position(SHMConstants.sNamePos);
        mappedByteBuffer.get(localBuf);
        // Idle tells the server the name was taken; the server waits for the command to leave
        // confirm.
        dba.putOrderedLong(SHMConstants.sCommandPos, SHMConstants.idle);


        String filename = fStringByteConverter.convert(localBuf);
        File canonicalBase = baseDirectory.getCanonicalFile();
        File canonicalTarget = new File(baseDirectory, filename).getCanonicalFile();
        // The target must resolve strictly inside the base directory. A name like
        // /NirvanaMemoryMap1 passes, while one canonicalising to the base itself or above it, such
        // as /../x, is rejected.
        if (canonicalTarget.equals(canonicalBase) || !canonicalTarget.toPath().startsWith(canonicalBase.toPath()))
        {
            throw new IOException("SHM> Invalid file name received from server on " + connectRequestPath);
        }
        
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Creating streams on " + baseDirectory+filename);
        }

        setupStreams(baseDirectory, filename, fSHMDriver.IN_EXT, fSHMDriver.OUT_EXT,bufferSize);
    }
	
	/**
	 * myID becomes the full base path. Both files are created if absent; an existing file is only
	 * logged. The output stream is built first so that, after the input stream opens, this side
	 * can wait up to sTimeOutPoll for the peer's reader. On any failure both streams are closed
	 * and the original exception is rethrown.
	 */
	private void setupStreams(File baseDirectory, String fileName, String aInExt, String aOutExt,int bufferSize) throws IOException
	{
		myFile = new File(baseDirectory.getAbsolutePath(), fileName);
		myID = myFile.getPath();
		
		File outFile = new File(baseDirectory, fileName + aOutExt);
		File inFile = new File(baseDirectory, fileName + aInExt);
	    if (!inFile.createNewFile())
	    {
	        fConstants.logger.info("Shared Memory Driver> Unable to create base file " + inFile.getName()+" - exists="+inFile.exists());
	    }
	    if (!outFile.createNewFile())
	    {
	        fConstants.logger.info("Shared Memory Driver> Unable to create base file " + outFile.getName()+" - exists="+outFile.exists());
	    }	
	    MemoryMappedOutputStream mmos = new MemoryMappedOutputStream(outFile, bufferSize,this);
		setOutputStream(mmos);		
		try
		{
			memoryMappedInputStream = new MemoryMappedInputStream(inFile, bufferSize, this,SHMConstants.sTimeOutPoll);
			setInputStream(memoryMappedInputStream);
			mmos.waitForReader(SHMConstants.sTimeOutPoll);
		}
		catch (IOException | RuntimeException e)
		{
			try
			{
				mmos.close();
			}
			catch (Exception ignore)
			{
			}
			if (memoryMappedInputStream != null)
			{
				try
				{
					memoryMappedInputStream.close();
				}
				catch (Exception ignore)
				{
				}
			}
			throw e;
		}
	}
	
	@Override
	public void close() throws IOException
	{
	    // The monitor entry and the shutdown hook are removed first, so neither triggers a second
	    // close while the streams shut.
	    isClosed=true;
	    SHMDriverTimeOutMonitor.getInstance().remove(this);
	    myCloseHandler.shutdown();
		super.close();
        getOutputStream().close();
        getInputStream().close();
		if(serverConnectMap!=null)
		{
		    serverConnectMap.close();
		}
		if(dba!=null)
		{
		    dba.close();
		}
	}
	
	/**
	 * Delegates to the input stream; used by SHMDriverTimeOutMonitor.
	 */
	boolean hasTimedOut()
	{
		return memoryMappedInputStream.hasTimedOut();
	}
	
	
	public String getFileName()
	{
		return myFile.getPath();
	}

	@Override
	public fSubject getSubject()
	{
        // With no subject set, a new anonymous subject is returned on each call.
        if(this.mySubject==null)
        {
        	return new fSubject("anonymous@localhost");
        }
		return this.mySubject;
	}

	@Override
	public void setSubject(fSubject aSubject)
	{
		mySubject = aSubject;
	}
	
	@Override
	public void setTimeout(int aTimeOut)
	{
	    myTimeout=aTimeOut;
	}

	@Override
	public int getTimeout()
	{
		return (int)myTimeout;
	}

	@Override
	public String getId()
	{
		return myID;
	}
	
	@Override
	public String getLocalId()
	{
		return myID;
	}

	@Override
	public int getLocalPort()
	{
		return 0;
	}

	@Override
	public boolean supportAsyncReading()
	{
		return false;
	}

	@Override
	public boolean supportAsyncWriting()
	{
		return false;
	}

	/**
	 * Builds an shm URL from the connection file's parent directory, returning null if
	 * fConnectionDetails throws.
	 */
	@Override
	public fConnectionDetails getConnectionDetails()
	{
		try
		{
			return new fConnectionDetails("shm://" + myFile.getParent());
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isSecure()
	{
		return false;
	}

	@Override
	public boolean isRequireClientAuth()
	{
		return false;
	}
	
    /**
     * Registered as a JVM shutdown hook on construction, so a driver still open at exit gets
     * closed.
     */
    private class CloseExitHandler extends Thread
    {
        CloseExitHandler()
        {
            super();
            Runtime.getRuntime().addShutdownHook(this);
        }

        /**
         * removeShutdownHook throws once the JVM is already shutting down, which is why its
         * failures are swallowed.
         */
        protected void shutdown()
        {
        	try
        	{
            Runtime.getRuntime().removeShutdownHook(this);
        	}
        	catch (Throwable t)
        	{
        	}
        }

        public void run()
        {
        	try
        	{
                fSHMDriver.this.close();
        	}
        	catch (Exception ignore)
        	{
        	}
        }
    }

}
