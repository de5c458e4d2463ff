package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.utils.fEnvironment;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File-backed event store. Event positions live in the inmem index. Event bodies may be cached in
 * their holders when caching is allowed.
 */
public abstract class fBufferedEventManager extends fEventManager {
	protected fMemoryMappedBuffer myMappedBuffer;
	
	protected boolean cacheReloadedEvents;					// Set this to true if ReBuild reloaded events should be cached into memory
	
	protected RandomAccessFile myFileIn;					// The stream of Objects
	protected fEventInputStream myInputStream;					// This stream is positioned to read the next object
	protected BufferedRandomAccessFileReader myBufferedInput;
	protected FileOutputStream myFileOut;					// File Out stream
	protected fEventOutputStream myOutputStream;				// The buffered stream written to
	
	private long myCacheHit;								// The cache hit count
	private long myCacheMiss;								// the cache miss count
	protected long myStorageSpace;							// The storage space of the stream
	protected long myFreeSpace;								// The amount of freespace in the stream (output)
	protected boolean hasCachedEvents;						// Does the stream have cached events
	protected boolean allowCaching;							// If caching is allowed of events
	protected String myFileName;							// The base filename
	protected long myFileOutPtr;							// The position the stream is at
	private boolean isCorrupted;
	private final String myLogHeader;// To stop a string concat

	public fBufferedEventManager (int logIndex, fBaseEventFactory factory, String fileName, boolean allowCaching, boolean unique, fIndexManagement indexManagement ) {
		super ( fPersistentConstants.getPageSize(), factory,unique,indexManagement );
		this.allowCaching = allowCaching;
		myFileIn = null;
		myFileOut = null;
		myOutputStream = null;
		myInputStream = null;
		myCacheHit = 0;
		myCacheMiss = 0;
		hasCachedEvents = false;
		myFileName = fileName;
		myFileOutPtr = 0;
		myFreeSpace = 0L;
		myStorageSpace = 0L;
		// logIndex must be a valid index into sMyNames; the header is built once and reused by
		// every log call.
		myLogHeader = fPersistentConstants.sMyNames[logIndex] + "-Store> " + getName() + " : ";
		isCorrupted = false;
		
	}
	
	@Override
	public void performSync() throws IOException {
		// force(false) flushes file content only, not metadata.
		myFileOut.getChannel().force(false);
		myFileIn.getChannel().force(false);
	}

	public boolean isCorrupted(){
		return isCorrupted;
	}
	protected void setCorrupted(boolean isCorrupted){
		this.isCorrupted = isCorrupted;
	}
	
	
	protected void reset()
	{
		// Leaves the store empty while keeping the 8-byte header at offset 0. That header holds
		// the last id as a native long (see updateMappedId).
		inmem.removeAllElements();
		try
		{
			final boolean closeAndReOpen_reMap ;
			if(fEnvironment.isWindows() && myMappedBuffer != null){// on windows the mapped buffer is closed before truncating and remapped afterwards
				closeAndReOpen_reMap = true;
			} else {
				closeAndReOpen_reMap = false;
			}

			myFileOut.close();
			if(closeAndReOpen_reMap){
				myMappedBuffer.close();
			}

			myFileIn.setLength(8);
			if(closeAndReOpen_reMap)
			{
				//re-open/remap in windows
				myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
			}
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem",true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut,fPersistentConstants.getBufferSize()),myFactory,false);
			// The next write starts right after the 8-byte header.
			myFileOutPtr = 8;
			myFreeSpace = 0;
			myStorageSpace = 0;
		} catch (Exception ex) {
			// A failure part way through is only logged. Steps already done, such as closing
			// myFileOut, stay done.
			log(fLogLevel.ERROR,ex);
		}
	}
	
	protected synchronized void closeAllIO()
	{
		// Each stream closes in its own try, so one failure does not leave the others open. Output
		// is flushed before its file is closed.
		IOClosed = true;
		try { 
			if ( myOutputStream != null ){ 
				myOutputStream.flush(); 
				myOutputStream.close(); 
				myOutputStream = null;
			}
		} catch ( Throwable t) {
		}
		try {
			if ( myFileOut != null )
			{
				myFileOut.close();		// Close the stream
				myFileOut = null;
			}
		} catch ( Throwable t) {
		}
		try {
			if ( myInputStream != null ) {
				myInputStream.close();
				myInputStream = null;
			}
		} catch ( Throwable t) {
		}
		try {
			if ( myFileIn != null )
			{
				// Data and metadata are forced to disk only when the sync flag is set.
				if(getSyncManager().getSyncFlag()){
					myFileIn.getChannel().force(true);// flush data and metadata towards file
				}
				myFileIn.close();			// Close the stream
				myFileIn = null;
			}
		}        
		catch ( Throwable t) {
			
		}
	}
	

	protected void updateMappedId(long id)throws IOException{
		// Both paths write the id at offset 0. The mapped buffer is used only when it exists and
		// the store is active.
		if(myMappedBuffer == null || !isActive)
		{
			myFileIn.seek(0);
			myFileIn.write(writeNativeLong(id)); // write lastId to file
		}
		else
		{
			myMappedBuffer.position(0);
			myMappedBuffer.put(writeNativeLong(id));
		}
	}
	
	@Override
	public String getName() {
		return myFileName + ".mem";
	}
	
	@Override
	public float getCacheHitRatio() {
		float total;
		// Returns 0 unless there has been at least one hit and one miss.
		if ( ( myCacheMiss == 0 ) || (myCacheHit == 0 ) ) return 0F;
		
		// Float arithmetic avoids integer division, e.g. 30 hits and 10 misses gives 30/40*100 =
		// 75.
		total = myCacheMiss+myCacheHit;
		return ( myCacheHit / total) * 100;
	}
	
	@Override
	public long getPercentFree() {
		// Integer result, truncated. E.g. storage 1000 and free 250 gives 100 - 750*100/1000 = 25.
		// Zero storage gives 0.
		if ( myStorageSpace != 0 )
			return 100 - ( (myStorageSpace-myFreeSpace)*100)/myStorageSpace;
		else
			return 0;
	}
	@Override
	public long size() {
		return inmem.size();
	}
	
	@Override
	public long getUsage() {
		return myStorageSpace;
	}
	@Override
	public long usedSpace() {
		return myStorageSpace;
	}
	
	
	/**
	 * get a single event from the file, uses the Holder to get the position of the
	 * event
	 * @param eh event holder
	 * @return fBaseEvent the event, or null if it could not be read
	 */
	protected synchronized fBaseEvent getEvent(fBaseEventHolder eh ) {
		// Synchronized because every read moves the shared myBufferedInput position.
		try{
			if ( eh.getEvent() != null ) {
				myCacheHit++;
				return eh.getEvent();
			}
			
			myCacheMiss++;
			
			myBufferedInput.seek(eh.getPos()+12);
			return processRead(myInputStream, eh);
		} catch (Exception ex){
			log(fLogLevel.ERROR,ex);
			// On a read failure the holder's cached event is cleared and null is returned.
			eh.setEvent(null);	
		}
		return null;
	}
	
	private fBaseEvent processRead( fEventInputStream st, fBaseEventHolder eh ) throws IOException {
		fBaseEvent ret = st.readEvent();
		byte[] data = ret.getData();
		// Only events with no data, or with data under the cacheable size, are cached. Each cached
		// event is added to memory usage.
		if ( allowCaching && (data == null || data.length < fPersistentConstants.getMaxCacheableSize()) ) {
			incrementMemoryUsage(ret);
			eh.setEvent(ret);
			hasCachedEvents = true;
		}
		return ret;
	}
	
	@Override
	public synchronized void performMaintenance() {
		performMaintenance(null, null, null);
	}

	@Override
	public synchronized void performMaintenance(fMaintenanceListener listener) {
		performMaintenance(null, listener, null);
	}

	@Override
	public synchronized void performMaintenance(fEventModifier modifier) {
		performMaintenance(null, null, modifier);
	}

	@Override
	public synchronized void performMaintenance(String name) {
		performMaintenance(name, null, null);
	}

	@Override
	public synchronized void performMaintenance(String name, fMaintenanceListener listener, fEventModifier modifier) {
		try {
			myBufferedInput.reset();//just reset seek pos
		} catch (IOException ex) {
			checkIOException(ex);
			log(fLogLevel.ERROR, ex);
		} 
	}
	
	protected void log ( fLogLevel level, String s ) {
		// The level check skips the string concatenation when the level is off.
		if ( fConstants.logger.canLog(level)) {
			fConstants.logger.report(level, myLogHeader+s);
		}
	}
	
	protected void log ( fLogLevel level, Throwable e ) {
		// Exceptions are always reported, whatever the level.
		fConstants.logger.report(level, myLogHeader+" Exception Follows:" );
		fConstants.logger.report(level,e);
	}
	
	protected void report(String s) {
			fConstants.logger.log("Validation : "+s);
	}
}
