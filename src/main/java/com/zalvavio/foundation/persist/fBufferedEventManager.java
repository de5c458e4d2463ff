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
 * The fBufferedEventManager provides event manager functionality
 * using a buffered disk I/O mechanism. If caching is allowed, events
 * read from disk below the maximum cacheable size are held in memory
 * to improve retrieval performance.
 */
abstract public class fBufferedEventManager extends fEventManager {
   protected fMemoryMappedBuffer myMappedBuffer;

	protected boolean cacheReloadedEvents;

	protected RandomAccessFile myFileIn;
	protected fEventInputStream myInputStream;

	protected BufferedRandomAccessFileReader myBufferedInput;

	protected FileOutputStream myFileOut;
	protected fEventOutputStream myOutputStream;

	private long myCacheHit;
	private long myCacheMiss;

	protected long myStorageSpace;
	protected long myFreeSpace;

	protected boolean hasCachedEvents;
	protected boolean allowCaching;

	protected String myFileName;
	protected long myFileOutPtr;

	private boolean isCorrupted;
	private final String myLogHeader;

	/**
	 * Creates the buffered event manager
	 * 
	 * @param pIndex
	 *            the index of the file store
	 * @param pFactory
	 *            an implementation of <code>fBaseEventFactory</code>
	 * @param pFilename
	 *            the name of the file to be used
	 * @param pAllowCaching
	 *            if true, events will be cached
	 */
	public fBufferedEventManager(int pIndex, fBaseEventFactory pFactory, String pFilename, boolean pAllowCaching, boolean sync, fIndexManagement indexManager) {
		super(fPersistentConstants.getPageSize(), pFactory, sync, indexManager);
		allowCaching = pAllowCaching;

		myFileIn = null;
		myFileOut = null;
		myOutputStream = null;
		myInputStream = null;
		myCacheHit = 0;
		myCacheMiss = 0;
		hasCachedEvents = false;
		myFileName = pFilename;
		myFileOutPtr = 0;
		myFreeSpace = myStorageSpace = 0;
		// getName() reads myFileName, so it must be assigned first. pIndex must be a valid index
		// into sMyNames.
		myLogHeader = fPersistentConstants.sMyNames[pIndex] + "-Store> " + getName() + " : ";
		isCorrupted = false;
	}

	/**
	 * Convenience method, sync the IO
	 * 
	 * @throws IOException
	 */
	public void performSync() throws IOException {
		// Both streams must still be open. After closeAllIO they are null.
		myFileOut.getChannel().force(false);
		myFileIn.getChannel().force(false);
	}

	/**
	 * Is this a corrupted file?
	 * 
	 */
	public boolean isCorrupted() {
		return isCorrupted;
	}

	protected void setCorrupted(boolean isCorrupted) {
		this.isCorrupted = isCorrupted;
	}

	/**
	 * Reset the event manager, removing all stored events.
	 */
	protected void reset() {
		inmem.removeAllElements();
		try {
			boolean mapped = false;
			// On Windows a file with a live mapping cannot be truncated, so the mapping is closed
			// around setLength and re-created afterwards.
			if (fEnvironment.isWindows() && (myMappedBuffer != null)) {
				mapped = true;
			}
			myFileOut.close();
			
			if (mapped) {
				myMappedBuffer.close();
			}
			// The file is cut to 8 bytes, not 0, because the first 8 bytes hold the id written by
			// updateMappedId. Appended writes then resume at offset 8.
			myFileIn.setLength(8);
			if (mapped) {
				myMappedBuffer = new fMemoryMappedBuffer(myFileName,myFileIn);
			}
			// Opened in append mode so new events go after the 8-byte header.
			myFileOut = fFile.openFileOutputStream(myFileName + ".mem",true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut,fPersistentConstants.getBufferSize()),myFactory,false);
			myFileOutPtr = 8L;
			myFreeSpace = 0;
			myStorageSpace = 0;
		} catch (Exception pEx) {
			log(fLogLevel.ERROR, pEx); 
		}
	}

	/**
	 * Close all the file streams.
	 */
	protected synchronized void closeAllIO() {
		// Each stream is closed in its own try block so one failure does not stop the rest. Output
		// is flushed before its file is closed.
		IOClosed = true;
		try {
			if (myOutputStream != null) {
				myOutputStream.flush();
				myOutputStream.close();
				myOutputStream = null;
			}
		} catch (Throwable e) {
			log(fLogLevel.ERROR, e);
		}
		;
		try {
			if (myFileOut != null) {
				myFileOut.close();
				myFileOut = null;
			}
		} catch (Throwable e) {
		}
		;
		try {
			if (myInputStream != null) {
				myInputStream.close();
				myInputStream = null;
			}
		} catch (Throwable e) {
		}
		;
		try {
			if (myFileIn != null) {
				// Data and metadata are forced to disk only when the sync flag is set.
				if (getSyncManager().getSyncFlag())
					myFileIn.getChannel().force(true);
				myFileIn.close();
				myFileIn = null;
			}
		} catch (Throwable e) {
		}
		;
	}

	protected void updateMappedId(long pId) throws IOException {
		// The mapping is used only while the manager is active. Otherwise the id is written
		// through the file at offset 0.
		if ((myMappedBuffer != null) && (isActive)) {
			myMappedBuffer.position(0);
			myMappedBuffer.put(writeNativeLong(pId));
		} else {
			myFileIn.seek(0);
			myFileIn.write(writeNativeLong(pId));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getName() {
		return myFileName + ".mem";
	}

	/**
	 * {@inheritDoc}
	 */
	public float getCacheHitRatio() {
		// Returns 0 unless there are both hits and misses, so all hits with no misses also reports
		// 0. For example, 30 hits and 10 misses give 75.0.
		if ((myCacheMiss != 0) && (myCacheHit != 0)) {
			float mTotal = myCacheMiss + myCacheHit;
			return (((float) myCacheHit / mTotal) * 100);
		} else
			return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public long getPercentFree() {
		// Integer percentage. For example, storage 1000 and free 250 give 100 - 75 = 25. No
		// storage returns 0.
		if (myStorageSpace != 0)
			return 100 - (((100 * (myStorageSpace - myFreeSpace)) / myStorageSpace));
		else
			return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	public long size() {
		return inmem.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public long usedSpace() {
		return myStorageSpace;
	}

	/**
	 * Provides the event for the holder provided, from either cache or disk
	 * 
	 * @param pHolder
	 *            the holder of the event to retrieve
	 * @return the event, or null if it could not be read
	 */
	protected synchronized fBaseEvent getEvent(fBaseEventHolder pHolder) {
		// A holder that already carries an event counts as a hit. Otherwise the event is read from
		// disk and counted as a miss. On any failure the holder's event is cleared and null is
		// returned.
		try {
			if (pHolder.getEvent() != null) {
				++myCacheHit;
				return pHolder.getEvent();
			} else {
				++myCacheMiss;
				// Skips 12 bytes at the holder's position before reading the event.
				myBufferedInput.seek(pHolder.getPos() + 12);
				return processRead(myInputStream, pHolder);
			}
		} catch (Exception ex) {
			log(fLogLevel.ERROR, ex); 
			pHolder.setEvent(null);
		}
		return null;
	}

	private fBaseEvent processRead(fEventInputStream pStream, final fBaseEventHolder pHolder) throws IOException {
		final fBaseEvent pEvent = pStream.readEvent();

		byte[] d = pEvent.getData();

		// Events are kept only when caching is allowed and the data is absent or below the maximum
		// cacheable size. The memory use is counted before the event is attached.
		if (allowCaching && ((d == null) || (d.length < fPersistentConstants.getMaxCacheableSize()))) {
			incrementMemoryUsage(pEvent);
			pHolder.setEvent(pEvent);
			hasCachedEvents = true;
		}

		return pEvent;
	}

	/**
	 * Perform maintenance on the event manager
	 */
	public synchronized void performMaintenance() {
		performMaintenance(null, null, null);
	}

	/**
	 * Perform maintenance on the event manager, providing a maintenance status
	 * listener
	 */
	public synchronized void performMaintenance(fMaintenanceListener listener) {
		performMaintenance(null, listener, null);
	}

	/**
	 * Perform maintenance on the event manager, modifying the events using the
	 * fEventModifier provided.
	 */
	public synchronized void performMaintenance(fEventModifier evtModifier) {
		performMaintenance(null, null, evtModifier);
	}

	/**
	 * Perform maintenance on the event manager, passing the given file name
	 * 
	 * @param lastFilename
	 *            the file name passed on to the maintenance
	 */
	public synchronized void performMaintenance(String lastFilename) {
		performMaintenance(lastFilename, null, null);
	}

	/**
	 * Perform maintenance on the event manager. Resets the buffered input
	 * reader.
	 */
	public synchronized void performMaintenance(String lastFilename, fMaintenanceListener listener, fEventModifier pModifier) {
		try {
			// Only resets the buffered reader. The file name, listener and modifier are not used
			// here.
			myBufferedInput.reset();
		} catch (IOException ex1) {
			checkIOException(ex1);
			log(fLogLevel.ERROR, ex1);
		}
	}

	
	protected void log(fLogLevel level, String message) {
		// Builds the message only if the level is enabled. The Throwable variant always reports.
		if ( fConstants.logger.canLog(level)) {
			fConstants.logger.report(level, myLogHeader + message);
		}
	}

	protected void log(fLogLevel level, Throwable e) {
		fConstants.logger.report(level, myLogHeader + " Exception Follows:");
		fConstants.logger.report(level, e);
	}
	
	protected void report(String msg){
		fConstants.logger.log("Validation : " + msg);
	}
}
