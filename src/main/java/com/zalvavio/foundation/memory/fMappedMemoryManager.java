/*
 * Maps a region of a RandomAccessFile read-write into a MappedByteBuffer and unmaps it by calling,
 * through reflection, a static unmap method on the file channel's class. One lazily created
 * instance picks a monitor once, in its constructor. With FileMapping debugging on, the monitor
 * records each mapping by name and position together with the stack that made it, and it reports
 * what is still mapped. With debugging off, every monitor call does nothing. Entries are added by
 * map and removed by unmap, so isMapped and report only see buffers that went through these
 * methods.
 */
package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class fMappedMemoryManager
{
	/** Debug property for this feature */
	public static final boolean DEBUG = fEnvironment.isDebugEnabled("FileMapping");
	
	/**
	 * Fixed for the instance's lifetime, so switching debugging at runtime has no effect once
	 * getInstance has been called.
	 */
	private final MapMonitor myMonitor; 
	
	public static fMappedMemoryManager getInstance()
	{
		return MemoryManagerSingletonHelper.INSTANCE;
	}

	// Use the initialisation on demand holder pattern
	private static class MemoryManagerSingletonHelper
	{
		/**
		 * The holder class is first initialised by the call to getInstance, so the JVM's class
		 * initialisation makes creation lazy and happen once even across threads.
		 */
		private static final fMappedMemoryManager INSTANCE = new fMappedMemoryManager();
	}

	private fMappedMemoryManager()
	{
		if (DEBUG)
		{
			myMonitor = new DebugMapMonitorReporter();
		}
		else
		{
			myMonitor = new NullMapMonitor();
		}
	}

	public boolean isMapped(String iName)
	{
		return myMonitor.isMapped(iName);
	}

	public void report(String iName)
	{
		myMonitor.report(iName);
	}
	
	private interface MapMonitor
	{
		public abstract void add(String iName, MappedByteBuffer iMap, long iPos);
		public abstract void remove(String iName, MappedByteBuffer iMap);
		public abstract boolean isMapped(String iName);
		public abstract void report(String iName);
	}

	private final class DebugMapMonitorReporter implements MapMonitor
	{
		/**
		 * Keyed by file name in insertion order, and each list holds one entry per recorded
		 * mapping of that file.
		 */
		private final LinkedHashMap<String, List<MapPosContainer>> myMap;
		
		DebugMapMonitorReporter()
		{
			System.err.println("*****      Memory Mapped File Debugging Enabled     *****");
			System.err.println("***** Please ensure this is not a production system *****");
			fConstants.logger.log("*****      Memory Mapped File Debugging Enabled     *****");
			fConstants.logger.log("***** Please ensure this is not a production system *****");
			myMap = new LinkedHashMap<>();
		}

		public synchronized void add(String iName, MappedByteBuffer iMap, long iPos)
		{
			List<MapPosContainer> xList = myMap.get(iName);
			if (xList == null)
			{
				xList = new ArrayList<>();
				myMap.put(iName, xList);
			}
			Iterator<MapPosContainer> xItr = xList.iterator();
			while (xItr.hasNext())
			{
				MapPosContainer xObj = xItr.next();
				// Only an equal start position counts as an overlap. After both stacks are
				// printed, the new entry is still added.
				if (iPos == xObj.pos)
				{
					// We have an overlap
					Exception e = new Exception(Thread.currentThread().getName() + "> Overlapping sequence : " + iName + " Pos:" + iPos);
					e.fillInStackTrace();
					e.printStackTrace(System.err);
					xObj.owner.printStackTrace(System.err);
				}
			}
			MapPosContainer xTmp = new MapPosContainer(iMap,iPos);
			xList.add(xTmp);
			System.err.println(Thread.currentThread().getName() + "Mapping:" + iName + " Pos:" + iPos);
		}

		
		public synchronized void remove(String iName, MappedByteBuffer iMap)
		{
			List<MapPosContainer> xList = myMap.get(iName);
			if (xList != null)
			{
				Iterator<MapPosContainer> xItr = xList.iterator();
				while (xItr.hasNext())
				{
					MapPosContainer xTmp = xItr.next();
					// Matches by reference, not equality, and removes only the first match. An
					// emptied list drops its key so isMapped turns false.
					if (iMap == xTmp.map)
					{
						xItr.remove();
						break;
					}
				}
				if (xList.size() == 0)
				{
					myMap.remove(iName);
				}
			}
		}

		
		public synchronized boolean isMapped(String iName)
		{
			List<MapPosContainer> xList = myMap.get(iName);
			return xList != null && xList.size() != 0;
		}

		
		public synchronized void report(String iName)
		{
			List<MapPosContainer> xList = myMap.get(iName);
			if (xList != null)
			{
				// Lists only the recorded positions. Nothing is logged when the name has no
				// entries.
				StringBuilder xBuild = new StringBuilder("File still has mapped memory regions: " + iName+"\n");
				Iterator<MapPosContainer> xItr = xList.iterator();
				while (xItr.hasNext())
				{
					MapPosContainer xTmp = xItr.next();
					xBuild.append("Buffer ID:").append(xTmp.pos).append("\n");
				}
				fConstants.logger.error(xBuild.toString());
				System.err.println(xBuild.toString());
			}
		}
	}

	private final class MapPosContainer
	{
		final long pos;
		final MappedByteBuffer map;
		final Exception owner;
		
		MapPosContainer(MappedByteBuffer iMap, long iPos)
		{
			pos = iPos;
			map = iMap;
			// Captures the mapping thread's name and stack now, so an overlap found later can
			// print where the first mapping came from.
			owner = new Exception(Thread.currentThread().getName() + "> Original Allocation");
			owner.fillInStackTrace();
		}
	}

	private final class NullMapMonitor implements MapMonitor
	{
	
		
		public void add(String iName, MappedByteBuffer iMap, long iPos)
		{
			// No op 
		}

		
		public void remove(String iName, MappedByteBuffer iMap)
		{
			// No op
		}

		
		public boolean isMapped(String iName)
		{
			// No op
			return false;
		}

		
		public void report(String iName)
		{
			// No op
		}
	}

	public void unmap(String iName, RandomAccessFile iFile, MappedByteBuffer iMap)
	{
		if (iFile == null || iMap == null)
		{
			return;
		}
		try
		{
			{
				// Looked up on the channel's runtime class and invoked with a null receiver, so it
				// must be static. If lookup or invocation throws, the error is logged and the
				// monitor entry stays, so the file is still reported as mapped.
				Method bMap = iFile.getChannel().getClass().getDeclaredMethod("unmap", new Class[]{MappedByteBuffer.class});
				bMap.setAccessible(true);
				bMap.invoke(null, new Object[]{iMap});
				myMonitor.remove(iName, iMap);
			}
		}
		catch (Exception t)
		{
			if (fConstants.logger.canLog(fLogLevel.ERROR))
			{
				fConstants.logger.error(t);
			}
		}
	}

	public MappedByteBuffer map(String iName, RandomAccessFile iFile, int iSize)
	{
		// Maps from offset 0, so the region covers the first iSize bytes.
		return map(iName, iFile, 0, iSize);
	}

	public MappedByteBuffer map(String iName, RandomAccessFile iFile, long iPos, int iSize)
	{
		if (iFile == null)
		{
			return null;
		}
		MappedByteBuffer xTmp = null;
		try
		{
			try
			{
				// READ_WRITE needs a channel opened for reading and writing. A file opened with
				// mode "r" throws NonWritableChannelException, a runtime exception that the outer
				// catch handles.
				xTmp = iFile.getChannel().map(FileChannel.MapMode.READ_WRITE, iPos, iSize);
			}
			catch (IOException e)
			{
				fConstants.logger.fatal(e);
				fBaseApplication.getApplication().fileOperationFailure("Unable to map file " + iName + " Cause: " + e.getCause());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (fConstants.logger.isErrorEnabled())
			{
				fConstants.logger.error(e);
				fBaseApplication.getApplication().fileOperationFailure("Unable to map file " + iName + " Cause: " + e.getCause());
			}
		}
		// Runs even after a failed mapping, so null is recorded under the name and returned to the
		// caller.
		myMonitor.add(iName, xTmp, iPos);
		return xTmp;
	}
}
