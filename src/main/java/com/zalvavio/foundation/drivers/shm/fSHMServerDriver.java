/*
 * Server side that accepts shared-memory clients in a base directory. The constructor claims the
 * directory through a lock file held under an OS file lock, then recreates the connectRequest map
 * in the idle state and calls start. performAccept runs the server half of the handshake: wait for
 * the slot to leave idle, then wait for the client's non-zero id. Next it picks a fresh
 * NirvanaMemoryMapN name, writes name, length and buffer size, and echoes the id with confirm. It
 * then waits for the client to set idle before building the fSHMDriver for that file pair. Both
 * timeout paths reset the slot to idle so the next client can try.
 */
package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.drivers.configuration.fSharedMemoryConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.login.server.AbstractServerLoginContext;
import com.zalvavio.foundation.security.login.server.ServerLoginContextFactory;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fUtilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.LockSupport;

public class fSHMServerDriver extends fServerDriver
{
    private final MemoryMap myMemoryMap;
    private final MappedByteBuffer myMap;
    private final FileOutputStream fos;
    private final FileLock lockChannel;
    private final File lockFile;
    private final File myMemoryMapPath;
    private final DirectBufferAccess myBufferAccess;
    private final fSharedMemoryConfig myConfig;
    private final AbstractServerLoginContext myContext = ServerLoginContextFactory.getContext(this.getProtocolIdentifier());
    /**
     * Per-instance counter behind connection file names, so names run NirvanaMemoryMap1, 2 and so
     * on.
     */
    private long myCurrentId;
    private final int myBufferSize;

    public fSHMServerDriver(String aName, fSharedMemoryConfig aConfig,fAcceptHandler aHandler) throws IOException
    {
        super(aName,aHandler,aConfig,fConnectionDetails.PROTOCOL_IDENTIFIER.shm,false);
        this.myConfig=aConfig;
        
        //only absolute base directories are accepted
        String theDir = fixDirectory(this.myConfig.getBaseDirectory());
        this.myConfig.setBaseDirectory(theDir);
        myMemoryMapPath=new File(this.myConfig.getBaseDirectory());
        lockFile = new File(this.myConfig.getBaseDirectory()+File.separator+"umSHMDriver.lck");
        if(!myMemoryMapPath.exists())
        {
            myMemoryMapPath.mkdirs();
        }
        else if (lockFile.exists())
        {
        	// A lock file that no other server holds a lock on is treated as left over from an
        	// earlier run.
        	if (isLockHeld(lockFile) || !lockFile.delete())
        	{
        		throw new IOException("SHM folder " + myConfig.getBaseDirectory() + " already in use, unable to start driver.");
        	}
        }
        
        // lock blocks until granted; the lock is held for the driver's lifetime and released in
        // close.
        fos = new FileOutputStream(lockFile);
        lockChannel = fos.getChannel().lock();
        
        // A connectRequest left from an earlier run is removed so the map starts from a fresh
        // file.
        File connectRequestFile = new File(aConfig.getBaseDirectory()+"/connectRequest");
        if(connectRequestFile.exists())
        {
            if(!connectRequestFile.delete())
            {
                fConstants.logger.warn("SHM> Unable to delete connect request file : "+connectRequestFile.getName() );                
            }
        }
        

        myMemoryMap = new MemoryMap(aConfig.getBaseDirectory()+"/connectRequest",SHMConstants.sAcceptFileSize);
        //now clear out all the values
        myMemoryMap.clearAll();
        myMap = myMemoryMap.getMap();
        myMap.order(ByteOrder.nativeOrder());
        myBufferAccess = new DirectBufferAccess(myMap);
        myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
        myBufferAccess.putLongVolatile(SHMConstants.sRandomId, 0);
        // This long store zeroes 8 bytes at 16, clearing both the name-length int and the
        // buffer-size int.
        myBufferAccess.putLongVolatile(SHMConstants.sNameLenPos, 0);
        myMemoryMap.flush();
        myCurrentId=0;
        // A zero auth timeout becomes 30000; it is the handshake deadline in performAccept,
        // counted in fTimer ticks.
        if (myConfig.getAuthTimeOut() == 0)
        {
        	myConfig.setAuthTimeOut(30000);
        }
        fConstants.logger.info("SHM> Created SHM Server driver bound to directory : "+myMemoryMapPath);
        // Rounded because the client and the pipe writer reject buffer sizes that are not powers
        // of two.
        myBufferSize = fUtilities.findNextPowerOfTwo(aConfig.getBufferSize());
        start();
    }

    public boolean validate(fDriver aDriver) throws IOException
    {
        //no validation
        return true;
    }

    @Override
    public void close() throws IOException
    {
        super.close();
        myBufferAccess.close();
        try
        {
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            //if we get interrupted whatever, just continue closing
        }
        myMemoryMap.close();
        // The lock is released and its stream closed before the lock file is deleted, and
        // connectRequest is removed as well.
        lockChannel.release();
        fos.close();
        lockFile.delete();
        File connectRequestFile = new File(myConfig.getBaseDirectory()+"/connectRequest");
        if(connectRequestFile.exists())
        {
            if(!connectRequestFile.delete())
            {
                fConstants.logger.info("SHM> Unable to remove the connectRequest file");
            }
        }
    }

    @Override
    public synchronized void remove(fDriver aDriver)
    {
        super.remove(aDriver);
        // Only fSHMDriver instances are expected; the connection's base file path is queued with
        // FileCareTaker.
        fSHMDriver inst = (fSHMDriver) aDriver;
        FileCareTaker.getsInstance().pushForDelete(inst.getFileName());
    }

    /**
     * The first loop repeats while the slot stays idle after each sTimeOutPoll wait, checking for
     * close between waits.
     */
    @Override
    public fDriver performAccept() throws IOException
    {
        //if we have been closed then kill the accept call
        
        while (SHMConstants.idle==myBufferAccess.spinWhileEqual(SHMConstants.sCommandPos, SHMConstants.idle, SHMConstants.sTimeOutPoll))
        {
            if (this.isClosed())
            {
                throw new IOException("SHM Server Driver: Driver Closed");
            }
        }
        // This deadline starts once a request is seen and covers both the id wait and the wait for
        // the client's reply.
        long endtime=fTimer.getTicks()+this.myConfig.getAuthTimeOut();
        fConstants.logger.info("Detected incoming client connection on : "+myMemoryMapPath);

        long id = myBufferAccess.getLongVolatile(SHMConstants.sRandomId);
        // The client writes active before its id, so 0 here means the id has not arrived yet.
        while(false==this.isClosed()&&id==0&&endtime>fTimer.getTicks())
        {
    		LockSupport.parkNanos(1);
            id = myBufferAccess.getLongVolatile(SHMConstants.sRandomId);
        }
        if(this.isClosed())
        {
            throw new IOException("SHM Driver closed during accept call");
        }
        if(id==0)
        {
            //tell the client to clear the command block
            myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
            throw new IOException("SHM> Server timed out waiting for remote ID to be sent");
        }
        // Incremented before the handshake finishes, so a failed handshake still uses up a number.
        myCurrentId++;
        String file = "/" + SHMConstants.SHM_BASE_MAP_FILE_NAME + myCurrentId;
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Creating new memory map files for communication : " + myMemoryMapPath + file);
        }
        // Files left with the same name from earlier runs are deleted; failure is only logged.
        File outFile = new File(myMemoryMapPath, file + fSHMDriver.OUT_EXT);
        if (outFile.exists())
        {
            if (!outFile.delete())
            {
                fConstants.logger.warn("SHM> Unable to delete base file " + outFile.getName());
            }
        }
        File inFile= new File(myMemoryMapPath, file + fSHMDriver.IN_EXT);
        if (inFile.exists())
        {
            if (!inFile.delete())
            {
                fConstants.logger.warn("SHM> > Unable to delete base file " + inFile.getName());
            }
        }

        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Sending file name to incoming client");
        }
        // Name, length and buffer size are all written before the volatile id and confirm stores,
        // so a client seeing confirm can read them.
        myMap.position(SHMConstants.sNamePos);        
        myMap.put(fStringByteConverter.convert(file));
        myMap.position(SHMConstants.sNameLenPos);
        myMap.putInt(file.length());
        myMap.putInt(myBufferSize);
        //echo the client's random id back and signal confirmation
        myBufferAccess.putLongVolatile(SHMConstants.sRandomId, id);

        myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.confirm);
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Waiting for confirmation");
        }
        // The client moves the command off confirm, to idle, after copying the name or after
        // rejecting it.
        while ((myBufferAccess.getLongVolatile(SHMConstants.sCommandPos) == SHMConstants.confirm) && (false==this.isClosed()) && endtime>fTimer.getTicks())
        {
    		LockSupport.parkNanos(1);
        }  
        
        if (this.isClosed())
        {
            throw new IOException("SHM Driver closed during accept call " + inFile.getName());
        }
        //clear the random id ready for the next client
        myBufferAccess.putOrderedLong(SHMConstants.sRandomId, 0);
        // Still at confirm means the client never answered before the deadline.
        if((myBufferAccess.getLongVolatile(SHMConstants.sCommandPos) == SHMConstants.confirm))
        {
            //tell the client to clear the command block
            myBufferAccess.putLongVolatile(SHMConstants.sCommandPos, SHMConstants.idle);
            throw new IOException("SHM> Server timed out waiting for handshake completion");           
        }
        if (SHMConstants.sDebug)
        {
            fDriver.log("SHM> Completed connection handshake with client");
        }
        // Its constructor builds the swapped stream pair and waits for the client's reader to
        // attach.
        return new fSHMDriver(myMemoryMapPath, file, myBufferSize,myContext);
    }

    @Override
    public String getName()
    {
        return "Shared Memory Driver";
    }

    /**
     * Opens in append mode so the file is not truncated. A null tryLock means another process
     * holds the lock, and OverlappingFileLockException means this JVM does. try-with-resources
     * releases any lock obtained.
     */
    private static boolean isLockHeld(File aFile) throws IOException
    {
    	try (FileOutputStream theStream = new FileOutputStream(aFile, true);
    	     FileLock theLock = theStream.getChannel().tryLock())
    	{
    		return theLock == null;
    	}
    	catch (OverlappingFileLockException e)
    	{
    		return true;
    	}
    }

    /**
     * Paths starting with / pass unchanged; otherwise the path must begin with a filesystem root.
     * For example, C:\data passes with root C:\, while data/shm matches no root and throws.
     */
    private String fixDirectory(String aDir) throws IOException
    {
    	//an absolute path is needed to create the files, so anything
    	//not starting at a file system root is rejected
    	if (aDir.startsWith("/"))
    	{
    		return aDir;
    	}
    	Path theInputPath = Paths.get(aDir);
    	File[] theDrives = File.listRoots();
    	for (File theDrive : theDrives)
    	{
    		Path theRootPath = Paths.get(theDrive.getAbsolutePath());
    		if(theInputPath.startsWith(theRootPath))
    		{
    			return theInputPath.toString();
    		}
    	}
    	throw new IOException("Invalid path : "+aDir);
    }
}
