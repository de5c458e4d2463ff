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

/**
 * This memory manager is for mapped byte buffers and is optionally a source of information when 
 * debugging.
 */
public class fMappedMemoryManager
{
	/**
	 * Read once at class load. It picks the recording monitor or the no-op one for the life of the
	 * singleton.
	 */
	public static final boolean DEBUG=fEnvironment.isDebugEnabled("FileMapping");
	private final MapMonitor myMonitor;
	public static fMappedMemoryManager getInstance(){return MemoryManagerSingletonHelper.INSTANCE;};
	
	/**
	 * The holder class defers creating the instance until getInstance is first called.
	 */
	private static class MemoryManagerSingletonHelper
	{
		private static final fMappedMemoryManager INSTANCE = new fMappedMemoryManager();
	}
	
	private fMappedMemoryManager()
	{
		if (DEBUG)
		{
			myMonitor=new DebugMapMonitorReporter();
		}
		else
		{
			myMonitor=new NullMapMonitor();
		}
	}
	/**
	 * Does this file have mapped memory
	 * @param name - name of the file
	 * @return true is the file has mapped memory outstanding, false otherwise
	 */
	public boolean isMapped(String name)
	{
		// Always false unless FileMapping debugging is enabled, since the no-op monitor records
		// nothing.
		return myMonitor.isMapped(name);
	}
	
	/**
	 * Report on the mapped files
	 * @param name - the name of the file
	 */
	public void report(String name)
	{
		myMonitor.report(name);
	}
	
	
	
	/**
	 * Unmap the given file
	 * @param name - the name of the file that owns this map (used for logging)	
	 * @param raf - the random access file containing this map
	 * @param mapBuf - the MappedByteBuffer to unmap
	 */
	public void unmap(String name, RandomAccessFile raf, MappedByteBuffer mapBuf)
	{
		if (raf==null||mapBuf==null) return;
		
		try
		{
			// Reflectively calls a method named "unmap" on the channel's runtime class to release
			// the mapping now rather than at garbage collection. Passing null as the target works
			// only because that method is static.
			Class<?> fc = raf.getChannel().getClass();
			Method m = fc.getDeclaredMethod("unmap", new Class[]{MappedByteBuffer.class});
			m.setAccessible(true);
			m.invoke(null, new Object[]{mapBuf});
			// Reached only when the unmap call succeeds. On failure the entry stays recorded and
			// the error is logged.
			myMonitor.remove(name, mapBuf);
		} catch (Exception e)
		{
			if (fConstants.logger.canLog(fLogLevel.ERROR))
				fConstants.logger.error(e);
		}
	}
	
	/**
	 * Map the given file
	 * @param name - the name of the file that owns this map (used for logging)	
	 * @param raf - the random access file containing this map
	 * @param size - the number of bytes to map
	 * @return the MappedByteBuffer
	 */
	public MappedByteBuffer map(String name, RandomAccessFile raf, int size)
	{
		return map(name, raf, 0,size);
	}
	
	public MappedByteBuffer map(String name, RandomAccessFile raf,long pos, int size)
	{
		if (raf==null) return null;
		MappedByteBuffer map=null;
		try
		{
			try
			{
				// Maps bytes pos to pos+size-1. In READ_WRITE mode the file grows if it is shorter
				// than that region.
				map = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, pos, size);
			}catch (IOException ie)
			{
				fConstants.logger.fatal(ie);
				
				// The failure is reported to the application as a file operation failure, and null
				// is returned.
				fBaseApplication.getApplication().fileOperationFailure("Unable to map file Cause:"+ie.getMessage());
			}
		}catch(Exception e)
		{
			if (fConstants.logger.isErrorEnabled())
			{
				fConstants.logger.error(e);
				
				fBaseApplication.getApplication().fileOperationFailure("Unable to map file Cause:"+e.getMessage());
			}
		}
		
		// Runs whether or not mapping succeeded, so a failed attempt is also recorded, with a null
		// buffer.
		myMonitor.add(name, map,pos);
		return map;
	}
	

	private interface MapMonitor
	{
		
		public void add(String name, MappedByteBuffer buf,long pos);
		
		public void remove(String name, MappedByteBuffer buf);
		
		public boolean isMapped(String name);
		
		public void report(String name);
	}
	
	private final class NullMapMonitor implements MapMonitor
	{
		public void add(String name, MappedByteBuffer buf,long pos){}
		
		public void remove(String name, MappedByteBuffer buf){}

		public boolean isMapped(String name)
		{
			return false;
		}
		
		public void report(String name){}
	}
	
	private final class DebugMapMonitorReporter implements MapMonitor
	{
		private final LinkedHashMap<String, List<MapPosContainer>> myMap;
		
		DebugMapMonitorReporter()
		{
			System.err.println("*****      Memory Mapped File Debugging Enabled     *****");
			System.err.println("***** Please ensure this is not a production system *****");
			fConstants.logger.log("*****      Memory Mapped File Debugging Enabled     *****");
			fConstants.logger.log("***** Please ensure this is not a production system *****");
			myMap = new LinkedHashMap<String, List<MapPosContainer>>();
		}
		public synchronized void add(String name, MappedByteBuffer buf, long pos)
		{
			
			List<MapPosContainer> list = myMap.get(name);
			if (list==null)
			{
				list=new ArrayList<MapPosContainer>();
				myMap.put(name,list);
			}
			Exception e;
			for (MapPosContainer pc : list)
			{

				// Two maps count as overlapping only when they start at the same position. Both
				// the current stack and the stack from the earlier mapping are printed.
				if(pos==pc.pos)
				{
					e = new Exception(Thread.currentThread().getName()+"> Overlapping sequence : "+name+" Pos:"+pos);
					e.fillInStackTrace();
					e.printStackTrace(System.err);
					pc.owner.printStackTrace(System.err);
				}
			}
			 list.add(new MapPosContainer(buf,pos));
			System.err.println(Thread.currentThread().getName()+"Mapping:"+name+" Pos:"+pos);
		}

		public synchronized void remove(String name, MappedByteBuffer buf)
		{
			List<MapPosContainer> list = myMap.get(name);
			if (list==null) return;
			Iterator<MapPosContainer> it = list.iterator();
			while(it.hasNext())
			{
				MapPosContainer pc = it.next();
				// Identity comparison finds the exact buffer that was mapped. Only the first match
				// is removed.
				if(buf == pc.map)
				{
					it.remove();
					break;
				}
			}
			// Empty lists are removed so that isMapped and report treat the file as unmapped.
			if (list.size()==0)
			{
				myMap.remove(name);
			}
		}

		public synchronized boolean isMapped(String name)
		{
			List<MapPosContainer> list = myMap.get(name);
			if (list==null||list.size()==0) return false;
			return true;
		}
		public synchronized void report(String name)
		{
			List<MapPosContainer> list = myMap.get(name);
			if (list!=null)
			{
				StringBuilder b = new StringBuilder("File still has mapped memory regions: "+name+"\n");
				for (MapPosContainer pc : list)
				{
					// The start position serves as the buffer identifier.
					b.append("Buffer ID:").append(pc.pos).append("\n");
				}
				
				fConstants.logger.error(b.toString());
				System.err.println(b.toString());
			}
		}
	}
	
	private final class MapPosContainer
	{
		final long pos;
		final MappedByteBuffer map;
		final Exception owner;
		
		MapPosContainer(MappedByteBuffer map, long pos)
		{
			this.pos=pos;
			this.map=map;
			// Captures the mapping thread's stack so an overlap report can show where the earlier
			// map was made.
			this.owner = new Exception(Thread.currentThread().getName()+"> Original Allocation");
			owner.fillInStackTrace();
		}
	}
}
