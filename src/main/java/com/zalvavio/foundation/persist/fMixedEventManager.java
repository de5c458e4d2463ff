/*
 * Keeps a keyed event store: persistent events are appended as tagged records to a ".mem" file,
 * non-persistent ones exist only in memory, and every live event has a holder in the key-ordered
 * list inmem. Construction calls init, which either replays an existing file through loader and
 * restoreEvent or starts a new file with an 8-byte last-key header; putEvent then appends through
 * writeEvent and adds the holder to inmem and, when the event has its own TTL, to the TTL manager.
 * Removing an event overwrites only its record's tag with the purge marker and counts its bytes as
 * free space; performMaintenance copies live events into a "_new" file, swaps it in and reopens
 * the streams through reInit. Expiry is shared between checkTTL, getEvent and getEvents, which
 * move expired holders to myExpiredEvents, and maintainCache, which drains that list. Cached event
 * bodies are counted against the memory manager through addToCache and clearCacheEvent, and
 * releaseStoreSpace drops stale ones.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fRuntime;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fStreamFactory;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.memory.fMemoryExceptionHandler;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.event.fMixedEventHolder;
import com.zalvavio.foundation.persist.streamHelpers.BufferedRandomAccessFileReader;
import com.zalvavio.foundation.persist.tasks.fMixedEventTTLManager;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class fMixedEventManager extends fBufferedEventManager
{

	/**
	 * Tag written before each persistent event record; restoreEvent and validate switch on it to
	 * tell live records from other kinds.
	 */
	private static final int sEventData = 0xf00df00d;
	/**
	 * Tag that removeEvent writes over a live record's data tag; on reload such records are parsed
	 * only to measure them and are counted as free space.
	 */
	private static final int sEventPurge = 0xbaadf00d;
	/**
	 * Tag for a record holding just a long key; restoreEvent uses that value only to raise the
	 * last key, and validate counts it as a place holder.
	 */
	private static final int sEventHolder = 0x0fd00fd0;

	// Marker written over the header of a purged event
	private static final byte[] myPurged = writeNativeInt(sEventPurge);

	/**
	 * TTL tracker bound to this manager: holders with a nonzero event TTL are added on write and
	 * reload, removed in removeEvent, and maintainCache passes it the keys it just dropped.
	 */
	private final fMixedEventTTLManager myTTLManager;

	/**
	 * Holders found expired by getEvent or getEvents leave inmem at once but wait here;
	 * maintainCache later clears their keys, sends delete notices and drops their cached bodies,
	 * and close and performMaintenance empty it.
	 */
	private final ArrayList<fMixedEventHolder> myExpiredEvents;

	/**
	 * Forwards every attribute of the store-attributes bundle to the full constructor.
	 */
	public fMixedEventManager(fStoreAttributes attrs)
	{
		this(attrs.getFileName(), attrs.getEventFactory(), attrs.getInitialID(), attrs.getIndexManagement(),
				attrs.getTtl(), attrs.getCapacity(), attrs.isSyncWrites(), attrs.isAllowCaching(), attrs.isCacheOnReload());
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname File name
	 * @param factory Object factory
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory)
	{
		// Defaults to initial id -1, no index management, TTL and capacity 0, and unsynced writes.
		this(fname, factory, -1L, null, 0, 0, false);
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname File name
	 * @param factory Object factory
	 * @param management
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory, fIndexManagement management)
	{
		// Same defaults as the two-argument constructor, with the given index management.
		this(fname, factory, -1L, management, 0, 0, false);
	}

	/**
	 * Constructs an event manager
	 * 
	 * @param fname file name
	 * @param factory object factory
	 * @param initialId initial id
	 */
	protected fMixedEventManager(String fname, fBaseEventFactory factory, long initialId)
	{
		// Used by performMaintenance to build the temporary "_new" store seeded with the current
		// last key; caching comes from the persistent constants and cache-on-reload is off.
		this(fname, factory, initialId, null, 0, 0, false, fPersistentConstants.getAllowCaching(), false, false);
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname
	 *            File name
	 * @param factory
	 *            Object factory
	 * @param initialId
	 * @param management
	 * @param myTTL
	 * @param myCapacity
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory, long initialId, fIndexManagement management,
			long myTTL, long myCapacity)
	{
		this(fname, factory, initialId, management, myTTL, myCapacity, false);
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname
	 *            File name
	 * @param factory
	 *            Object factory
	 * @param initialId
	 * @param management
	 * @param myTTL
	 * @param myCapacity
	 * @param syncWrites
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory, long initialId, fIndexManagement management,
			long myTTL, long myCapacity, boolean syncWrites)
	{
		this(fname, factory, initialId, management, myTTL, myCapacity, syncWrites, fPersistentConstants.getAllowCaching(),
				false);
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname
	 *            File name
	 * @param factory
	 *            Object factory
	 * @param initialId
	 * @param management
	 * @param myTTL
	 * @param myCapacity
	 * @param syncWrites
	 * @param allowCaching
	 * @param cacheOnReload
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory, long initialId, fIndexManagement management,
			long myTTL, long myCapacity, boolean syncWrites, boolean allowCaching, boolean cacheOnReload)
	{
		this(fname, factory, initialId, management, myTTL, myCapacity, syncWrites, allowCaching, cacheOnReload, true);
	}

	/**
	 * Event manager constructor
	 * 
	 * @param fname
	 *            File name
	 * @param factory
	 *            Object factory
	 * @param initialId
	 * @param management
	 * @param myTTL
	 * @param myCapacity
	 * @param syncWrites
	 * @param allowCaching
	 * @param cacheOnReload
	 */
	public fMixedEventManager(String fname, fBaseEventFactory factory, long initialId, fIndexManagement management,
			long myTTL, long myCapacity, boolean syncWrites, boolean allowCaching, boolean cacheOnReload, boolean relaod)
	{
		super(0, factory, fname, allowCaching, syncWrites, management);
		// Sets the starting last key in memory only; for an existing file loader overwrites it
		// from the file header, and for a new file init writes it as that header.
		setLastEIDMemoryOnly(initialId);
		this.myTTL = myTTL;
		this.myCapacity = myCapacity;
		cacheReloadedEvents = cacheOnReload;
		// The TTL manager and the expired list must exist before init runs, because loader's
		// restoreEvent adds reloaded holders to the TTL manager.
		myTTLManager = new fMixedEventTTLManager(this);
		myExpiredEvents = new ArrayList<fMixedEventHolder>();
		init();
		// Built after init because it needs myFileIn, which init opens.
		myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
	}

	/**
	 * Called to initialise all local storage
	 */
	protected void init()
	{
		// Registered with the memory manager first; if the output file cannot be opened below, the
		// registration is undone.
		fMemoryManager.getInstance().addMemoryUser(this);

		boolean newstore;

		// All data lives in myFileName plus ".mem"; both space counters start at zero and are
		// rebuilt by the reload.
		File f = new File(myFileName + ".mem");
		myStorageSpace = 0;
		myFreeSpace = 0;

		newstore = true;
		// For an existing file, the random-access handle is opened and the records are replayed;
		// if this throws, the error is logged and newstore stays true.
		if (fFile.exists(f))
		{
			try
			{
				openFileIn(f);
				loader();
				log(fLogLevel.INFO, "File free space ratio = " + (getPercentFree()) + "%");
				newstore = false;
			}
			catch (Exception ex)
			{
				log(fLogLevel.FATAL, ex);
			}
		}
		else
		{
			try
			{
				makeDirectories(f);
				openFileIn(f);
			}
			catch (Exception ex)
			{
				log(fLogLevel.FATAL, ex);
			}
		}
		try
		{
			openFileOut(myFileName + ".mem");
			// A new file starts with an 8-byte last-key header, so the first record sits at
			// absolute offset 8; myFileOutPtr holds absolute file offsets that become holder
			// positions.
			if (newstore)
			{
				myOutputStream.writeLong(getLastKey());
				myOutputStream.flush();
				myFileOutPtr = 8;
			}
			else
			{
				// For a reloaded file the next record goes at the current file length.
				myFileOutPtr = f.length();
			}
		}
		catch (Exception ex)
		{
			// Without an output stream the store cannot write, so it is taken off the memory
			// manager's list.
			fMemoryManager.getInstance().delMemoryUser(this);
			log(fLogLevel.FATAL, "Unable to open data file for write.. ");
			log(fLogLevel.FATAL, ex);
		}
	}

	/**
	 * Reopens input and output on the current myFileName after performMaintenance has closed them,
	 * trying each open up to 10 times with a 200 ms pause and reporting a disk-space error to the
	 * application on the tenth failure. openFileIn and openFileOut act only while their file
	 * fields are null.
	 */
	protected void reInit()
	{
		File f;

		f = new File(myFileName + ".mem");
		for (int i = 0; i < 10; i++)
		{
			try
			{
				openFileIn(f);
				log(fLogLevel.DEBUG, "File free space ratio = " + (getPercentFree()) + "%");
				break;
			}
			catch (Exception ex)
			{
				if (i + 1 == 10)
				{
					fBaseApplication.getApplication().diskSpaceError(
							"MIXED: Unable to open data file for write for event store" + myFileName + ".mem, due to error "
									+ ex.getMessage());
				}
				else
				{
					log(fLogLevel.FATAL, "Unable to open data file for write.. Retrying");
					log(fLogLevel.FATAL, ex);
				}
			}
			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
		}

		for (int i = 0; i < 10; i++)
		{
			try
			{
				openFileOut(myFileName + ".mem");
				break;
			}
			catch (Exception ex)
			{
				if (i + 1 == 10)
				{
					fBaseApplication.getApplication().diskSpaceError(
							"MIXED: Unable to open data file for write for event store" + myFileName + ".mem, due to error "
									+ ex.getMessage());
				}
				else
				{
					log(fLogLevel.FATAL, "Unable to open data file for write.. Retrying");
					log(fLogLevel.FATAL, ex);
				}
			}

			try
			{
				Thread.sleep(200);
			}
			catch (InterruptedException e)
			{
			}
		}
		// The mapped buffer is rebuilt against the newly opened myFileIn.
		myMappedBuffer = new fMemoryMappedBuffer(myFileName, myFileIn);
		IOClosed = false;
	}

	/**
	 * Used to recreate the fileout and outstream.
	 */
	private void openFileOut(String fname) throws IOException
	{
		// Does nothing if an output file is already open; otherwise myFileOutPtr starts at the
		// channel size, the offset where the next record will be placed.
		if (myFileOut == null)
		{
			myFileOut = fFile.openFileOutputStream(fname, true);
			myOutputStream = new fEventOutputStream(new BufferedOutputStream(myFileOut,
					fPersistentConstants.getBufferSize()), myFactory, false);
			myFileOutPtr = myFileOut.getChannel().size();
		}
	}

	/**
	 * Used to recreate the filein and instream.
	 */
	private void openFileIn(File f) throws IOException
	{
		// Read-write handle: the same handle reads records back, overwrites tags with the purge
		// marker and truncates the file after a failed write.
		if (myFileIn == null)
		{
			myFileIn = fFile.openRandomAccessFile(f, "rw");
			myBufferedInput = new BufferedRandomAccessFileReader(myFileIn, fPersistentConstants.getBufferSize());
			myInputStream = fStreamFactory.createInputStream(myBufferedInput, myFactory, false);
			myInputStream.setMaxBufferSize(-1);
		}
	}

	/**
	 * Closes and destroys the event store
	 * 
	 * @param delete true if the file is to be removed, false otherwise
	 */
	public synchronized void destroy(boolean delete)
	{
		// Streams are closed before the file is deleted; the superclass destroy runs last.
		close();
		if (delete)
		{
			if (fFile.delete(new File(myFileName + ".mem")))
				log(fLogLevel.LOG, "File has been deleted");
			else
				log(fLogLevel.LOG, "File has failed to be deleted");
		}
		super.destroy(delete);
	}

	/**
	 * Closes all streams
	 */
	public synchronized void close()
	{
		// Besides the superclass close, unmaps the buffer, closes the streams, empties inmem and
		// the expired queue and leaves the memory manager; the file itself stays.
		super.close();
		if (myMappedBuffer != null)
		{
			myMappedBuffer.close();
		}
		closeAllIO();
		inmem.removeAllElements();
		myExpiredEvents.clear();
		fMemoryManager.getInstance().delMemoryUser(this);
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#eventHolderSizeEstimate()
	 */
	protected long eventHolderSizeEstimate()
	{
		// Fixed estimate of 56 bytes per holder, returned to the superclass.
		return 56;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#eventCanOverrideTTL()
	 */
	public boolean eventCanOverrideTTL()
	{
		// Events may carry their own TTL, which writeEvent and readEventFromFile prefer over the
		// store TTL myTTL.
		return true;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#containsEvent(long)
	 */
	public synchronized boolean containsEvent(long id)
	{
		// Looks only at inmem, so a holder already moved to myExpiredEvents counts as absent.
		if (inmem.get(id) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#supportSyncOps()
	 */
	public boolean supportSyncOps()
	{
		return true;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#purgeEvents(long, long)
	 */
	public synchronized int purgeEvents(long min, long max)
	{
		// Sends deletion notices by default.
		return purgeEvents(min, max, true);
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#purgeEvents(long, long, boolean);
	 */
	public synchronized int purgeEvents(long min, long max, boolean notifyDeletion)
	{
		long t1 = 0, t3 = 0;
		if (fPersistentConstants.sDebug)
		{
			t1 = System.currentTimeMillis();
		}
		int loopCount, rc;
		rc = 0;

		loopCount = 0;

		// Clamps the request to the stored key range: with stored keys 10..50, a request 0..30
		// gives dMin 10 and dMax 30, while 60..70 gives dMax 50 below dMin 60 and returns 0.
		long dMin = getFirstStoredKey();
		long dMax = getLastStoredKey();
		if (min > dMin)
			dMin = min;
		if (max < dMax)
			dMax = max;

		if (dMax < dMin)
		{
			if (fPersistentConstants.sDebug)
			{
				t3 = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + min + ", " + max + ", "
						+ notifyDeletion + " count=" + rc + " took " + (t3 - t1) + "ms");
			}
			return rc;
		}

		fMixedEventHolder thisItem = null;

		// Finds the first holder at or after dMin: an exact get, else the index from
		// findNextNearest, else dMin steps by one; after 100 tries it logs the state and returns
		// the count so far.
		while (thisItem == null)
		{
			if (dMin > dMax)
				break;

			if (!isActive)
				break;

			if (loopCount > 100)
			{
				log(fLogLevel.ERROR, "PurgeEvents : Problem locating event to purge, still in loop, details follow....");
				log(fLogLevel.ERROR, "PurgeEvents : min[" + dMin + "] max[" + dMax + "] startKey[" + min + "] endKey[" + max
						+ "] getMax[" + getLastStoredKey() + "] getMin[" + getFirstStoredKey() + "] isNull[True]"
						+ " isActive[" + isActive + "]");
				if (fPersistentConstants.sDebug)
				{
					t3 = System.currentTimeMillis();
					fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + min + ", " + max + ", "
							+ notifyDeletion + " count=" + rc + " took " + (t3 - t1) + "ms");
				}
				return rc;
			}
			loopCount++;
			thisItem = (fMixedEventHolder) inmem.get(dMin);
			if (thisItem == null)
			{
				try
				{
					int idx = inmem.findNextNearest(dMin);
					if (idx > 0 && idx < inmem.size())
					{
						thisItem = (fMixedEventHolder) inmem.elementAt(idx);
					}
				}
				catch (Exception na)
				{
				}
				if (thisItem != null)
				{
					dMin = thisItem.getKey();
				}
				else
				{
					dMin++;
				}
			}
		}

		if (thisItem != null)
		{
			// startPos is the first index to remove; holders are handled in place inside the loop
			// and only leave inmem as one block afterwards, so positions stay valid while walking.
			int startPos = inmem.findLocation(thisItem.getKey());
			int pos = startPos;

			// Shortcut when the file has grown past sMaxFileSize and the range covers every stored
			// key: if there is no index manager, or it has no interest, or a dead event listener
			// exists, the whole store is reset and its former holder count returned.
			if (myFileOutPtr > fPersistentConstants.sMaxFileSize && dMin == getFirstStoredKey() && dMax == getLastStoredKey()
					&& (myIndexManager == null || (!myIndexManager.hasInterest() || myDeadEventListener != null)))
			{
				// reset the store
				rc = inmem.size();
				reset();
				clearAllKeys();
				return rc;
			}

			// Walks forward by position while dMin, which follows the current key, stays within
			// dMax; each step sends delete interest, clears the key, drops the cached body and
			// stamps the purge marker through removeEvent.
			while (dMin <= dMax)
			{
				if (inmem.size() < pos)
					break;
				if (!isActive)
					break;

				if (hasDeleteInterest())
				{
					super.del(getEvent(thisItem), notifyDeletion);
				}
				try
				{
					rc++;
					if (thisItem != null)
					{
						clearKey(thisItem.getKey());
					}
					clearCacheEvent(thisItem);
					removeEvent(thisItem);
					pos++;
					// Reaching the end of inmem leaves pos equal to the list size, so pos - 1 is
					// the last handled index.
					if (pos == inmem.size())
					{
						thisItem = null;
						break;
					}
					thisItem = (fMixedEventHolder) inmem.elementAt(pos);
					if (thisItem != null)
					{
						dMin = thisItem.getKey();
					}
				}
				catch (Exception ex)
				{
					log(fLogLevel.LOG, "Exception in purgeEvents, min = " + dMin + " max = " + dMax);
					log(fLogLevel.LOG, ex);
					// An exception ends the walk; holders handled before it are still removed in
					// the block below.
					dMin = dMax + 1;
				}
			}

			// pos is one past the last handled holder; e.g. startPos 3 with three holders handled
			// gives pos 6, so indexes 3 through 5 are removed. When the manager is inactive the
			// block stays in inmem.
			if (isActive)
			{
				pos--;
				inmem.removeBlock(startPos, pos);
			}
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents called" + min + ", " + max + ", "
					+ notifyDeletion + " count=" + rc + " took " + (t3 - t1) + "ms");
		}
		return rc;

	}

	/**
	 * Purges all events from the event store which are stored against a filter
	 * 
	 * @param min
	 *            The minimum event id
	 * @param max
	 *            The maximum event id
	 * @param filter
	 *            Filter to tests events against
	 * @return The number of events purged
	 */
	public synchronized int purgeEvents(long min, long max, fFilter filter)
	{
		long t1 = 0, t3 = 0;
		if (fPersistentConstants.sDebug)
		{
			t1 = System.currentTimeMillis();
		}
		int rc;
		rc = 0;

		// Same range clamp and first-holder search as the unfiltered purge, without the 100-try
		// cap.
		long dMin = getFirstStoredKey();
		long dMax = getLastStoredKey();
		if (min > dMin)
			dMin = min;
		if (max < dMax)
			dMax = max;

		if (dMax < dMin)
		{
			if (fPersistentConstants.sDebug)
			{
				t3 = System.currentTimeMillis();
				fConstants.logger
						.log("EventManager > [" + getName() + "] purgeEvents with filter called" + min + ", " + max + ", count="
								+ rc + " took " + (t3 - t1) + "ms");
			}
			return rc;
		}

		fMixedEventHolder thisItem = null;

		while (thisItem == null)
		{
			if (dMin > dMax)
				break;

			if (!isActive)
				break;

			thisItem = (fMixedEventHolder) inmem.get(dMin);
			if (thisItem == null)
			{
				try
				{
					int idx = inmem.findNextNearest(dMin);
					if (idx > 0 && idx < inmem.size())
					{
						thisItem = (fMixedEventHolder) inmem.elementAt(idx);
					}
				}
				catch (Exception na)
				{
				}
				if (thisItem != null)
				{
					dMin = thisItem.getKey();
				}
				else
				{
					dMin++;
				}
			}
		}

		if (thisItem != null)
		{
			int pos = inmem.findLocation(thisItem.getKey());

			while (dMin <= dMax)
			{

				if (inmem.size() < pos)
					break;

				if (!isActive)
					break;

				// The body is loaded to test it; a null body or a filter miss keeps the holder,
				// and a null filter matches every loaded body.
				fBaseEvent event = getEvent(thisItem);

				boolean del = false;
				if (event != null)
				{
					if (filter == null || filter.isMatch(event))
					{
						del = true;
					}
				}

				if (del)
				{
					// Deletion is passed to the superclass only when an index manager has interest
					// or a dead event listener exists.
					if ((myIndexManager != null && myIndexManager.hasInterest()) || myDeadEventListener != null)
					{
						super.del(getEvent(thisItem));
					}
					clearKey(thisItem.getKey());
					try
					{
						clearCacheEvent(thisItem);
						removeEvent(thisItem);
						// A removed holder leaves inmem at once, so pos stays put and the next
						// holder slides into it.
						inmem.removeAt(pos);
						rc++;
					}
					catch (Exception ex)
					{
						log(fLogLevel.LOG, "Exception in purge Events, min = " + dMin + " max = " + dMax);
						log(fLogLevel.LOG, ex);
						dMin = dMax + 1;
					}
				}
				else
				{
					// Kept holders move pos forward.
					pos++;
				}

				// Once pos runs past the list, dMin is pushed beyond dMax to end the walk.
				if (pos < inmem.size())
				{
					thisItem = (fMixedEventHolder) inmem.elementAt(pos);
					if (thisItem != null)
					{
						dMin = thisItem.getKey();
					}
				}
				else
				{
					dMin = dMax + 1;
				}
			}
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with filter called" + min + ", " + max
					+ ", count=" + rc + " took " + (t3 - t1) + "ms");
		}
		return rc;

	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#purgeEvents(long)
	 */
	public synchronized int purgeEvents(long key)
	{
		long t1 = 0, t3 = 0;
		if (fPersistentConstants.sDebug)
		{
			t1 = System.currentTimeMillis();
		}
		// Deletion notice goes first, because removeEventByKey looks the event up by key through
		// getEvent, which needs the holder still in inmem.
		removeEventByKey(key);
		fMixedEventHolder holder = (fMixedEventHolder) inmem.remove(key);
		// Returns 1 when the key was present and 0 otherwise.
		if (holder != null)
		{
			clearKey(holder.getKey());
			clearCacheEvent(holder);
			removeEvent(holder);
			return 1;
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] purgeEvents with mixedstore called took " + (t3 - t1)
					+ "ms");
		}
		return 0;
	}

	/**
	 * Remove a single event from the mixed store
	 * 
	 * @param holder
	 *            The event holder
	 * @return The number of events purged from the store
	 */
	public synchronized int purgeEvents(fMixedEventHolder holder)
	{
		// Removes a holder chosen by the caller; it does not call removeEvent, so the record's tag
		// in the file and the TTL manager are left as they are, while a persistent holder's size
		// is still added to myFreeSpace.
		removeEventByKey(holder.getKey());
		clearCacheEvent(holder);
		clearKey(holder.getKey());
		inmem.remove(holder.getKey());
		if (holder.isPersistentEvent())
		{
			myFreeSpace += holder.getSize();
		}
		return 1;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#checkCapacity(long)
	 */
	public synchronized void checkCapacity(long capacity)
	{
		// Acts only when auto purge is on and inmem holds more than capacity holders; the oldest
		// holders at the front go as one block, e.g. size 120 and capacity 100 remove indexes 0
		// through 19, leaving 100.
		if (inmem.size() > capacity && myEnableAutoPurge)
		{
			Object[] block = inmem.removeBlock(0, (int) (inmem.size() - capacity - 1));
			if (block != null)
			{
				// min and max span the removed keys for the auto-delete listener; if the manager
				// turns inactive mid-loop, max is cut back to the last key handled.
				long min = ((fMixedEventHolder) block[0]).getKey();
				long max = ((fMixedEventHolder) block[block.length - 1]).getKey();
				for (int i = 0; i < block.length; i++)
				{
					fMixedEventHolder item = (fMixedEventHolder) block[i];
					if (hasDeleteInterest())
					{
						super.del(getEvent(item), false);
					}
					clearKey(item.getKey());
					clearCacheEvent(item);
					removeEvent(item);
					block[i] = null;
					if (!isActive)
					{
						max = item.getKey();
						break;
					}
				}
				if (autoDelListener != null)
				{
					autoDelListener.eventsDeletedByManagementTask(min, max);
				}
			}
			else
			{
				log(fLogLevel.INFO, "We received a null block from the vector: Size = " + capacity + " vectorSize = "
						+ inmem.size());
			}
		}
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#checkTTL(long)
	 */
	public synchronized long checkTTL(long date)
	{
		// Compares holder TTLs with fTimer.getTicks(): finds the first holder whose nonzero TTL
		// has passed, extends over the expired holders that follow it, and purges that key run
		// without deletion notices. E.g. TTLs 0, 5, 7, 20 at tick 10 give startpos 1 and pos 3
		// then 2, so indexes 1 and 2 are purged; later expired runs wait for the next call.
		long t1 = fTimer.nanoTime();
		long rc = 0;

		if (inmem.size() > 0 && myEnableAutoPurge)
		{
			int pos = 0;
			int startpos = -1;

			long ctime = fTimer.getTicks();
			for (int i = 0; i < inmem.size(); i++)
			{
				fMixedEventHolder h = (fMixedEventHolder) inmem.elementAt(i);
				if (h.getTTL() != 0 && h.getTTL() < ctime)
				{
					startpos = i;
					break;
				}
			}
			if (startpos != -1)
			{
				pos = startpos;
				for (int i = pos; i < inmem.size(); i++)
				{
					fMixedEventHolder h = (fMixedEventHolder) inmem.elementAt(i);
					if (h.getTTL() != 0 && h.getTTL() <= ctime)
					{
						pos++;
					}
					else
					{
						break;
					}
				}
				pos--;
				if (startpos <= pos)
				{
					long min = ((fMixedEventHolder) inmem.elementAt(startpos)).getKey();
					long max = ((fMixedEventHolder) inmem.elementAt(pos)).getKey();
					// Returns the number of holders purged.
					rc = purgeEvents(min, max, false);
					if (autoDelListener != null)
					{
						autoDelListener.eventsDeletedByManagementTask(min, max);
					}
				}
			}
		}
		if (fConstants.logger.isDebugEnabled())
		{
			fConstants.logger.debug(" TTl check for " + getName() + " took " + ((fTimer.nanoTime() - t1) / 1000000));
		}
		return rc;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#getEventTimeStored(long)
	 */
	public synchronized long getEventTimeStored(long evtId) throws fException
	{
		// Returns the tick time set at write or reload; a key absent from inmem throws fException.
		fMixedEventHolder evnt = (fMixedEventHolder) inmem.get(evtId);
		if (evnt != null)
			return evnt.getTime();
		throw new fException("getEventTimeStored: Event does not exist");
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#getPreviousKey(long)
	 */
	public long getPreviousKey(long evtKey)
	{
		// Key of the holder just before evtKey's position, or -1 when that position is 0.
		int idx = inmem.findLocation(evtKey);
		idx--;
		if (idx > -1)
		{
			fMixedEventHolder evnt = (fMixedEventHolder) inmem.elementAt(idx);
			return evnt.getKey();
		}
		return -1;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#getEvent(long)
	 */
	public synchronized fBaseEvent getEvent(long key)
	{
		fBaseEvent rc = null;
		// A holder is served if its TTL is still ahead, is 0, or auto purge is off; a cached body
		// is returned only when caching is allowed, and its cache time is refreshed so
		// releaseStoreSpace keeps it. Otherwise the body comes from getEvent(holder).
		fMixedEventHolder evnt = (fMixedEventHolder) inmem.get(key);
        if (evnt != null)
        {
            long ctime = fTimer.getTicks();
            if (evnt.getTTL() > ctime || evnt.getTTL() == 0 || !myEnableAutoPurge)
            {
                if (evnt.getEvent() != null && allowCaching)
                {
                    evnt.setCacheTime(ctime);
                    rc = evnt.getEvent();
                }
                else
                {
                    rc = getEvent(evnt);
                }
            }
            else
            {
                // An expired holder is queued for maintainCache, dropped from inmem now, and null
                // is returned; its key and deletion notice are handled later by maintainCache.
                try
                {
                    myExpiredEvents.add(evnt);
                }
                catch (Exception e)
                {
                    log(fLogLevel.INFO, e);
                }
                inmem.remove(evnt);
            }
        }
        return rc;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#getEvents(long, Object[])
	 */
	public synchronized int getEvents(long startKey, Object[] buff)
	{
		// Fills buff in key order from startKey and returns how many slots were filled; a startKey
		// past the last stored key returns 0.
		long dMin = getFirstStoredKey();
		long dMax = getLastStoredKey();
		if (startKey > dMin)
			dMin = startKey;

		if (startKey > dMax)
			return 0;

		long ctime = fTimer.getTicks();
		fMixedEventHolder holder, thisItem = null;
		holder = null;

		while (thisItem == null)
		{
			if (dMin > dMax)
				break;
			if (!isActive)
				break;
			try
			{
				// findNextNearest gives the first holder at or after dMin; an index at or past the
				// list size ends the search.
				int idx = inmem.findNextNearest(dMin);
				if (idx < inmem.size())
				{
					thisItem = (fMixedEventHolder) inmem.elementAt(idx);
				}
				else
				{
					dMin = dMax + 1;
				}
			}
			catch (Exception ex)
			{
				log(fLogLevel.LOG, "Failed to getEvents[] " + startKey);
				log(fLogLevel.LOG, ex);
			}
			if (thisItem != null)
			{
				dMin = thisItem.getKey();
			}
			else
			{
				dMin++;
			}
		}

		holder = thisItem;
		int pos = 0, rc = 0;
		int len = buff.length;

		long size = 0;

		if (holder != null)
		{
			pos = inmem.findLocation(holder.getKey());

			while (pos < inmem.size() && rc < len)
			{
				if (!isActive)
					break;

				// Expired holders met on the way are queued, removed from inmem and, when
				// persistent, counted as free space, without moving pos.
				if (holder.getTTL() <= ctime && holder.getTTL() != 0 && myEnableAutoPurge)
				{
                    try
                    {
                        myExpiredEvents.add(holder);
                    }
                    catch (Exception e)
                    {
                        log(fLogLevel.INFO, e);
                    }
                    inmem.removeAt(pos);
                    if (holder.isPersistentEvent()) {
                        myFreeSpace += holder.getSize();
                    }
				}
				else
				{
					buff[rc] = getEvent(holder);
					// A null body takes no slot.
					if (buff[rc] != null)
					{
						rc++;
						size += holder.getSize();
						// Stops once the summed holder sizes exceed 10 * 1024 * 1024 = 10485760
						// bytes, even if buff has room left.
						if (size > 10 * 1024 * 1024)
						{
							break;
						}
					}
					pos++;
				}

                // holder is reloaded only while pos is inside the list; otherwise the loop
                // condition ends the walk.
                if (pos < inmem.size())
                {
                    holder = (fMixedEventHolder) inmem.elementAt(pos);
                }
			}
		}
		return rc;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#maintainCache(long)
	 */
	@Override
	public synchronized long maintainCache(long age)
	{
		long t1 = 0, t3 = 0;
		// Taken before the queue is drained, for the debug log.
		int expCount = myExpiredEvents.size();
		if (fPersistentConstants.sDebug)
		{
			t1 = System.currentTimeMillis();
		}

	    try
	    {
        	long ttlPurged = -1;
        	if (myEnableAutoPurge)
        	{
        		List<Long> removedEvents = new ArrayList<Long>();
        		if (myExpiredEvents.size() > 0)
        		{
        			// Expired holders are handled in key order, so removedEvents reaches the
        			// listener ascending.
        			myExpiredEvents.sort(Comparator.comparingLong(f -> f.getKey()));
        			fMixedEventHolder holder;
        			for (int i = 0; i < myExpiredEvents.size(); i++)
        			{
        				holder = myExpiredEvents.get(i);
        				clearKey(holder.getKey());
        				removedEvents.add(holder.getKey());
        				if (hasDeleteInterest())
        				{
        					// The body for delete listeners comes from the cache if present, else
        					// through getEvent(holder).
        					fBaseEvent evt = null;
        					if (holder.getEvent() != null)
        					{
        						evt = holder.getEvent();
        					}
        					else
        					{
        						evt = getEvent(holder);
        					}
        					if (evt != null)
        					{
        						super.del(evt, false);
        					}
        				}
        				clearCacheEvent(holder);
        			}
        		}
        		// The queue is emptied and its capacity trimmed.
        		myExpiredEvents.clear();
        		myExpiredEvents.trimToSize();
        		if (fPersistentConstants.sDebug)
        		{
        			t3 = System.currentTimeMillis();
        			fConstants.logger.log("EventManager > [" + getName() + "] maintainCache called cacheAge=" + age
        					+ " expiredEvents=" + expCount + " took " + (t3 - t1) + " ms");
        		}
        		// The TTL manager then maintains its own state with the removed keys and its
        		// result is returned; -1 is returned when auto purge is off or anything throws.
        		ttlPurged = myTTLManager.maintainStore(removedEvents);
        		if (autoDelListener != null && !removedEvents.isEmpty())
        		{
        			autoDelListener.eventsDeletedByManagementTask(removedEvents);
        		}
        	}
        	return ttlPurged;
        }
        catch (Throwable e)
        {
            log(fLogLevel.ERROR, "Problem in maintaining cache");
            log(fLogLevel.ERROR, e);
        }
        return -1;
    }

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#putEvent(com.zalvavio.foundation.io.fBaseEvent)
	 */
	public synchronized boolean putEvent(fBaseEvent event)
	{
		boolean rc = true;
		try
		{
			// Written first so the holder carries its file position before it enters inmem.
			fMixedEventHolder holder = writeEvent(event);
			try
			{
				inmem.add(holder);

				// The last key only moves forward, and only in memory.
				if (getLastKey() < event.getKey())
				{
					setLastEIDMemoryOnly(event.getKey());
				}
			}
			catch (Exception ex)
			{
				// inmem.add threw, which this treats as a duplicate key: the old holder is purged
				// by key and the new one added in its place.
				fConstants.logger.info("Replacing event " + event.getKey());
				fMixedEventHolder fBaseEventHolder = (fMixedEventHolder) inmem.get(event.getKey());
				if (fBaseEventHolder != null)
				{
					purgeEvents(fBaseEventHolder.getKey());
				}
				inmem.add(holder);
			}
			// Only events with their own nonzero TTL go to the TTL manager; the store-wide myTTL
			// acts through the holder TTL checked by getEvent, getEvents and checkTTL.
			if (event.getTTL() != 0)
			{
				myTTLManager.add(holder);
			}
			super.add(event);
		}
		catch (Exception ex)
		{
			// Any failure, including a disk write error from writeEvent, is logged and reported as
			// false.
			log(fLogLevel.FATAL, ex);
			rc = false;
		}
		return rc;
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#performMaintenance(String, fMaintenanceListener, fEventModifier)
	 */
	public void performMaintenance(String name, fMaintenanceListener listener, fEventModifier modifier)
	{

		long t1 = 0, t3 = 0;
		long o_filesize = -1;
		long o_free = -1;
		long o_used = -1;
		long o_inmem = -1;
		// Superclass maintenance and maintainCache(0) run first, so queued expired holders are
		// settled before copying.
		super.performMaintenance(name, listener, modifier);
		long eventsMoved = 0;
		maintainCache(0);
		File f = new File(myFileName + ".mem");

		long fileSize = f.length();
		if (fPersistentConstants.sDebug)
		{
			o_filesize = fileSize;
			o_free = getPercentFree();
			o_used = getMemoryUsage();
			o_inmem = inmem.size();

			t1 = System.currentTimeMillis();
		}

		String fn = myFileName;
		// A non-null name moves the store to that base file name.
		if (name != null)
			fn = name;

		log(fLogLevel.DEBUG, "Starting to perform maintenance, Free Space = " + getPercentFree());
		long t2 = 0;
		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		f = new File(fn + "_new");
		if (fFile.exists(f))
		{
			if (!fFile.delete(f))
			{
				log(fLogLevel.ERROR, "Unable to delete temp file for maintainence ");
			}
		}
		// The temporary store is seeded with the current last key, which its init writes as the
		// new file's header; caching is turned off in both stores for the copy.
		fMixedEventManager mStore = new fMixedEventManager(fn + "_new", myFactory, getLastKey());
		boolean old_allowCaching = allowCaching;
		mStore.allowCaching = false;
		allowCaching = false;

		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance create new man took " + (t3 - t2)
					+ "ms");
		}
		fBaseEvent event;

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		long ntime = System.currentTimeMillis() + 2000;
		// Each holder's body is loaded and pinned on it, counted in memory usage if it was not
		// already cached, optionally replaced by the modifier's result, then written into mStore
		// through writeEvent(holder), which repoints the same holder at its new offset.
		for (int i = 0; i < inmem.size(); i++)
		{
			boolean hasEvent = false;
			fMixedEventHolder holder = (fMixedEventHolder) inmem.elementAt(i);
			hasEvent = holder.hasEvent();
			event = getEvent(holder);

			holder.setEvent(event);

			if (!hasEvent)
			{
				incrementMemoryUsage(event);
			}

			if (holder.getEvent() != null)
			{
				try
				{
					if (modifier != null)
					{
						holder.setEvent(modifier.modify(holder.getEvent()));
					}
					mStore.writeEvent(holder);
					eventsMoved++;
				}
				catch (IOException ex)
				{
					checkIOException(ex);
				}
			}
			// Persistent bodies are released after the copy; non-persistent ones stay, since
			// memory holds their only copy.
			if (holder.isPersistentEvent())
				clearCacheEvent(holder);
			// The listener gets the index reached about every 2 seconds.
			if (listener != null && ntime < System.currentTimeMillis())
			{
				listener.status(this, i);
				ntime = System.currentTimeMillis() + 2000;
			}
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance actual move took " + (t3 - t2) + "ms");
		}
		try
		{
			if (fPersistentConstants.sDebug)
			{
				t2 = System.currentTimeMillis();
			}
			// Flushes the copied records before the temporary store is closed.
			mStore.myOutputStream.flush();
			if (fPersistentConstants.sDebug)
			{
				t3 = System.currentTimeMillis();
				fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.outputstream.flush took "
						+ (t3 - t2) + "ms");
			}
		}
		catch (IOException ex)
		{
			checkIOException(ex);
			log(fLogLevel.FATAL, ex);
		}

		// Space counters are taken from the copy, which holds only the records just written.
		myStorageSpace = mStore.myStorageSpace;
		myFreeSpace = mStore.myFreeSpace;

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
			mStore.close();
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance newManager.close took " + (t3 - t2)
					+ "ms");
		}

		allowCaching = old_allowCaching;

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		// The mapped buffer and all streams of the old file are closed before that file is deleted
		// and replaced.
		if (myMappedBuffer != null)
		{
			myMappedBuffer.close();
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance unmap took " + (t3 - t2) + "ms");
		}

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		closeAllIO();
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] performMaintenance closeAllIO took " + (t3 - t2) + "ms");
		}

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] enableBuffering took " + (t3 - t2) + "ms");
		}

		String memName = fn + "_new" + ".mem";
		File oldFile = new File(myFileName + ".mem");
		f = new File(memName);

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}
		if (fFile.exists(oldFile))
		{
			int num = 0;
			// Deletion is retried up to 10 more times at 500 ms intervals; a final failure is only
			// logged.
			while (!oldFile.delete() && num < 10)
			{
				num++;
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}
			if (num >= 10)
			{
				fConstants.logger.error("Unable to delete existing store after 10 attempts");
			}
		}
		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] delete old file took " + (t3 - t2) + "ms");
		}

		// The new file is renamed to the base name plus ".mem".
		if (!fFile.rename(f, new File(fn + ".mem")))
		{
			log(fLogLevel.ERROR, "Unable to rename the new file");
			// The holders already point into the new file, so the store goes on with it.
			fn = fn + "_new";
		}
		// From here myFileName is the base name that reInit reopens.
		myFileName = fn;

		if (fPersistentConstants.sDebug)
		{
			t2 = System.currentTimeMillis();
		}

		reInit();

		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			fConstants.logger.log("EventManager > [" + getName() + "] reinit took " + (t3 - t2) + "ms");
		}
        // The expired queue is emptied again.
        myExpiredEvents.clear();
        myExpiredEvents.trimToSize();
		log(fLogLevel.DEBUG, "fMixedEventManager : Finished performing maintenance, Moved Events = " + eventsMoved);

		if (fPersistentConstants.sDebug)
		{
			t3 = System.currentTimeMillis();
			f = new File(myFileName + ".mem");
			fConstants.logger
					.log("EventManager > [" + getName() + "] performMaintenance called prevfileSize= " + o_filesize
							+ " newfileSize=" + f.length() + " percentFree=" + o_free + " used=" + o_used + " inmem size="
							+ o_inmem + " Moved Events = " + eventsMoved + " took " + (t3 - t1) + "ms");
		}
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#updateEvent(com.zalvavio.foundation.io.fBaseEvent)
	 */
	public synchronized void updateEvent(fBaseEvent event) throws fException
	{
		try
		{
			// Replaces an event in place: the old record gets the purge marker and its size is
			// counted free, a new record is appended, and the same holder takes the new position,
			// size and body, so inmem order is unchanged.
			int pos = inmem.findLocation(event.getKey());
			fMixedEventHolder evnt;

			evnt = (fMixedEventHolder) inmem.elementAt(pos);
			removeEvent(evnt);

			fMixedEventHolder h = writeEvent(event);
			decrementMemoryUsage(event);

			evnt.setEvent(event);
			// Cache time 0 lets the next releaseStoreSpace pass drop this body.
			evnt.setCacheTime(0);
			evnt.setPos(h.getPos());
			evnt.setSize(h.getSize());
		}
		catch (Exception ex)
		{
			// Any failure, including a key missing from inmem, is reported as event not found.
			throw new fException("Event not found in store");
		}
	}

	/**
	 * Marks a persistent event as purged in the file and removes it from the TTL manager
	 */
	private void removeEvent(fMixedEventHolder holder)
	{
		if (holder.isPersistentEvent())
		{
			try
			{
				// Overwrites the record's first four bytes, its data tag, at the holder's absolute
				// offset; the rest stays, so a reload can still parse past the record.
				myFileIn.seek(holder.getPos());
				myFileIn.write(myPurged);
				myFreeSpace += holder.getSize();
			}
			catch (Exception ex)
			{
				log(fLogLevel.LOG, "Failed to remove event: pos=" + holder.getPos());
				log(fLogLevel.ERROR, ex);
			}
		}
		try
		{
			// TTL removal runs for every holder, persistent or not; a failure is only logged.
			myTTLManager.remove(holder);
		}
		catch (Exception ex)
		{
			log(fLogLevel.LOG, "Failed to remove event from TTL manager " + ex);
			log(fLogLevel.ERROR, ex);
		}
	}

	/**
	 * fBufferedEventManager#getEvent(fBaseEventHolder)
	 */
	private fBaseEvent getEvent(fMixedEventHolder holder)
	{
		// Non-persistent holders have only their in-memory body; persistent ones are handed to the
		// superclass getEvent.
		if (!holder.isPersistentEvent())
		{
			return holder.getEvent();
		}
		else
		{
			return super.getEvent(holder);
		}
	}

	/**
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#updateEventId()
	 */
	public synchronized void updateEventId() throws IOException
	{
		// Writes the current last key through updateMappedId.
		updateMappedId(getLastKey());
	}

	/**
	 * Writes a new event to the store and creates its holder
	 * 
	 * @param event
	 * @throws IOException
	 */
	private fMixedEventHolder writeEvent(fBaseEvent event) throws IOException
	{
		// t1 is a tick value; it becomes the holder time and the base for its TTL.
		long t1 = fTimer.getTicks();
		long pos = 0;
		if (event.isPersistant())
		{
			// The byte count is taken before writing, so the record size is the byte-count delta.
			// On failure the file is truncated back to myFileOutPtr, the record's absolute start, so
			// no half-written record is left for the reloader.
			pos = myOutputStream.getByteCount();
			try
			{
				// Record layout: int tag, long wall-clock millis, then the serialized event;
				// readEventFromFile reads the same order after restoreEvent has consumed the tag.
				myOutputStream.writeInt(sEventData);
				myOutputStream.writeLong(fTimer.currentTimeMillis()); // timestamp the event
				myOutputStream.writeEvent(event);
				myOutputStream.flush();
				// sync to disk if required
				syncStream();
			}
			catch (IOException ex)
			{
				try
				{
					myOutputStream.close();
					myFileOut.close();
				}
				catch (Exception e)
				{
				}					
				// Lets close the file and truncate
				myFileIn.setLength(myFileOutPtr);
				// The application is told of a disk-space error and the IOException is rethrown to
				// putEvent.
				fBaseApplication.getApplication().diskSpaceError(
						"Failed to write event for " + myFileName + ".mem, due to error " + ex.getMessage());
				throw ex;
			}
		}
		else
		{
			// Non-persistent events produce no record; only the mapped id is updated with their
			// key.
			updateMappedId(event.getKey());
		}

		fMixedEventHolder holder = new fMixedEventHolder();
		holder.setKey(event.getKey());
		holder.setTime(t1);

		// TTL choice is the event's own TTL, else the store TTL, else 0 for none; e.g. tick 1000
		// with event TTL 0 and myTTL 500 gives holder TTL 1500.
		if (event.getTTL() > 0)
		{
			holder.setTTL(t1 + event.getTTL());
		}
		else if (myTTL > 0)
		{
			holder.setTTL(t1 + myTTL);
		}
		else
		{
			holder.setTTL(0);
		}

		if (event.isPersistant())
		{
			// Position is the absolute offset myFileOutPtr and size the byte-count delta; e.g.
			// pointer 8 and a 40-byte record give pos 8 and move the pointer to 48.
			holder.setPos(myFileOutPtr);
			holder.setSize((int) (myOutputStream.getByteCount() - pos));
			holder.setCacheTime(t1);
			myFileOutPtr += holder.getSize();
			myStorageSpace += holder.getSize();

			if (allowCaching)
			{
				addToCache(holder, event);
			}
		}
		else
		{
			// Non-persistent holders get position -1 and are cached regardless of allowCaching,
			// since memory holds their only copy.
			holder.setPos(-1);
			holder.setSize(event.getSize());
			addToCache(holder, event);
		}

		return holder;

	}

	/**
	 * Writes the event of an existing holder to the store
	 * 
	 * @param holder
	 * @throws IOException
	 */
	private fMixedEventHolder writeEvent(fMixedEventHolder holder) throws IOException
	{
		// Used on the temporary store during maintenance to rewrite an existing holder's body into
		// this store's file, keeping the original stored time converted back to millis.
		fBaseEvent event = holder.getEvent();
		long pos = 0;

		if (event.isPersistant())
		{
			pos = myOutputStream.getByteCount();
			myOutputStream.writeInt(sEventData);
			myOutputStream.writeLong(fTimer.convertTickToMillis(holder.getTime()));
			myOutputStream.writeEvent(event);
			long size = myOutputStream.getByteCount() - pos;
			// A size that differs from the holder's recorded size is logged and replaced, since
			// the size drives pointer and space accounting.
			if (holder.getSize() != size)
			{
				log(fLogLevel.ERROR,
						"Mismatch in size between read/write of the event " + event.getClass().toString() + " Read size = "
								+ holder.getSize() + " Write Size = " + size);
				holder.setSize((int) size);
			}
		}
		else
		{
			updateMappedId(event.getKey());
		}

		if (event.isPersistant())
		{
			if (allowCaching)
			{
				addToCache(holder, event);
			}

			// No flush or sync here; performMaintenance flushes once after the copy.
			holder.setPos(myFileOutPtr);
			myFileOutPtr += holder.getSize();
			myStorageSpace += holder.getSize();
		}
		else
		{
			holder.setPos(-1);
			holder.setSize(event.getSize());
			addToCache(holder, event);
		}

		return holder;

	}

	/**
	 * @return 0
	 */
	public synchronized int releaseStoreSpace(boolean force)
	{
		// Drops cached bodies of persistent holders whose cache time is more than 1000 ticks old,
		// or any age when forced, and sets hasCachedEvents again only if some stay; e.g. at tick
		// 5000 a body cached at 4500 stays. Non-persistent bodies are kept. Returns 0.
		if (!hasCachedEvents)
			return 0;

		hasCachedEvents = false;
		long ctime = fTimer.getTicks();
		long minTime = 1000;
		if (force)
		{
			minTime = 0;
		}
		for (int i = 0; i < inmem.size(); i++)
		{
			fMixedEventHolder holder = (fMixedEventHolder) inmem.elementAt(i);
			if (holder.getEvent() != null)
			{
				if (holder.isPersistentEvent())
				{
					if (holder.getCacheTime() + minTime < ctime)
					{
						clearCacheEvent(holder);
					}
					else
					{
						hasCachedEvents = true;
					}
				}
			}

		}
		return 0;
	}

	/**
	 * Restores the next record from the reload stream
	 * 
	 * @param stream
	 * @throws IOException
	 */
	private void restoreEvent(fEventInputStream stream) throws IOException
	{
		// pos is the record's offset in the reload stream, which reads the file from its first
		// byte, so it equals the absolute file offset stored in the holder.
		long pos = stream.getByteCount();
		boolean cached;
		fBaseEvent event;
		fMixedEventHolder holder;
		int id = stream.readInt();
		long val;
		switch (id)
		{
		case sEventData:
			// hasCachedEvents is saved because readEventFromFile caches the body; when reloaded
			// bodies are not kept, the flag is restored after the body is cleared.
			cached = hasCachedEvents;
			holder = readEventFromFile(stream);
			if (holder == null)
				return;

			if (holder.getKey() > getLastKey())
				setLastEIDMemoryOnly(holder.getKey());

			event = holder.getEvent();
			holder.setPos(pos);
			holder.setSize((int) (stream.getByteCount() - pos));

			// An event TTL recomputes the holder TTL from the stored time; otherwise the TTL set
			// by readEventFromFile, possibly from myTTL, stays.
			if (event.getTTL() != 0)
			{
				holder.setTTL(holder.getTime() + event.getTTL());
			}

			try
			{
				// check if the event has expired
				if (holder.getTTL() > fTimer.getTicks() || holder.getTTL() == 0)
				{
					// Live records count as storage and enter inmem; expired ones count as both
					// storage and free space, since their bytes stay in the file but no holder
					// points at them.
					myStorageSpace += holder.getSize();
					inmem.add(holder);
					if (event.getTTL() != 0)
					{
						myTTLManager.add(holder);
					}
					super.add(event);
				}
				else
					// this event has expired, so mark as removed and ignore it
				{
					myFreeSpace += holder.getSize();
					myStorageSpace += holder.getSize();
				}
			}
			catch (Exception ex)
			{
				log(fLogLevel.ERROR, ex);
			}

			if (allowCaching && cacheReloadedEvents)
			{
				break;
			}
			clearCacheEvent(holder);
			hasCachedEvents = cached;
			break;

		// Purged records are parsed only to learn their length and key; all their bytes count as
		// free storage.
		case sEventPurge:
			holder = readEventFromFile(stream);
			if (holder == null)
				return;

			if (holder.getKey() > getLastKey())
				setLastEIDMemoryOnly(holder.getKey());

			val = stream.getByteCount() - pos;
			myFreeSpace += val;
			myStorageSpace += val;
			clearCacheEvent(holder);
			break;

		case sEventHolder:
			// Holder records carry just a key, used only to raise the last key.
			val = stream.readLong();
			if (val > getLastKey())
				setLastEIDMemoryOnly(val);
			break;

		default:
			// An unknown tag is logged and nothing more is read for it.
			log(fLogLevel.ERROR, "Files stream is corrupt : " + myFileName);
			break;

		}
	}

	/**
	 * @param stream
	 * @return the holder of the event read, or null if no event could be read
	 */
	private fMixedEventHolder readEventFromFile(fEventInputStream stream) throws IOException
	{
		// Reads the stored millis and the event that follow the tag; a null event returns null so
		// the caller skips the record. The holder TTL follows the same event TTL, store TTL, none
		// order as writeEvent, based on the stored time converted to ticks, and the body is
		// cached.
		long time = stream.readLong();
		fBaseEvent event = stream.readEvent();

		if (event == null)
			return null;

		fMixedEventHolder holder = new fMixedEventHolder();
		holder.setTime(fTimer.convertMillisToTick(time));
		holder.setKey(event.getKey());
		if (event.getTTL() > 0)
		{
			holder.setTTL(holder.getTime() + event.getTTL());
		}
		else if (myTTL > 0)
		{
			holder.setTTL(holder.getTime() + myTTL);
		}
		else
		{
			holder.setTTL(0);
		}

		addToCache(holder, event);
		return holder;
	}

	/**
	 * @param holder
	 */
	private void clearCacheEvent(fBaseEventHolder holder)
	{
		// Releases a cached body and its memory count; a holder with no body is left untouched, so
		// a second call does nothing.
		fBaseEvent evnt = holder.getEvent();
		if (evnt != null)
		{
			decrementMemoryUsage(evnt);
			holder.setEvent(null);
		}
	}

	/**
	 * @param holder
	 * @param event
	 */
	private void addToCache(fBaseEventHolder holder, fBaseEvent event)
	{
		// A null event is ignored; otherwise the body is counted, attached and hasCachedEvents set
		// so releaseStoreSpace will scan.
		if (event != null)
		{
			incrementMemoryUsage(event);
			holder.setEvent(event);
			hasCachedEvents = true;
		}
	}

	/**
	 * @param id
	 */
	private void removeEventByKey(long id)
	{
		// Fetches the event only when an index manager with interest or a dead event listener
		// needs the deletion; if getEvent(key) returns null, for instance after queueing an
		// expired holder, nothing is sent.
		if ((myIndexManager != null && myIndexManager.hasInterest()) || myDeadEventListener != null)
		{
			fBaseEvent event = getEvent(id);
			if (event != null)
			{
				super.del(event);
			}
		}
	}

	/**
	 * Reloads the events from the store file
	 */
	private void loader()
	{

		FileInputStream fileIn = null;
		fEventInputStream reloaderInputStream = null;
		try
		{
			long stime = fTimer.getTicks();
			// Replays with a separate sequential stream from byte 0 rather than the random-access
			// handle; the first long is the last-key header.
			fileIn = fFile.openFileInputStream(myFileName + ".mem");
			reloaderInputStream = fStreamFactory.createInputStream(new BufferedInputStream(fileIn), myFactory, false);
			reloaderInputStream.setMaxBufferSize(-1);
			// Memory failures during the reload go to fMixedReloadExceptionHandler, which moves
			// the file aside.
			reloaderInputStream.setMemoryExceptionHandler(new fMixedReloadExceptionHandler(reloaderInputStream));
			log(fLogLevel.INFO, "Startup: reloading file");
			setLastEIDMemoryOnly(reloaderInputStream.readLong());
			long len = myFileIn.length();
			// Records are restored until the byte count reaches the length of the random-access
			// handle's file.
			while (reloaderInputStream.getByteCount() < len)
			{
				restoreEvent(reloaderInputStream);
			}
			long etime = fTimer.getTicks() - stime;
			float rate = etime;

			len = myFileIn.length();
			// Logged rate in KB per thousand ticks; e.g. 2048000 bytes over 1000 ticks gives (2000
			// * 1000) / 1000 = 2000.
			if (etime != 0 && len > 0)
				rate = ((len / 1024) * 1000) / rate;
			if (rate != 0)
			{
				log(fLogLevel.INFO, "Startup: finished reloading file events:" + inmem.size() + " at " + rate + "KB/s");
			}
			else
			{
				log(fLogLevel.INFO, "Startup: finished reloading file events:" + inmem.size());
			}
		}
		catch (Exception ex)
		{
			// Any exception marks the store corrupted; holders restored so far stay in inmem.
			setCorrupted(true);
			log(fLogLevel.FATAL, ex);
			log(fLogLevel.FATAL, "Startup: finished reloading file  vents:" + inmem.size());
		}
		finally
		{
			// Both reload streams are closed whatever happened, and close errors are ignored.
			try
			{
				if (reloaderInputStream != null)
					reloaderInputStream.close();
			}
			catch (Exception dummy)
			{
			}
			try
			{
				if (fileIn != null)
					fileIn.close();
			}
			catch (Throwable t)
			{
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.foundation.persist.fBufferedEventManager#supportMemory()
	 */
	public boolean supportMemory()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvavio.foundation.persist.fBufferedEventManager#supportDisk()
	 */
	public boolean supportDisk()
	{
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvavio.foundation.persist.fBufferedEventManager#validate()
	 */
	public synchronized void validate()
	{

		// Reports without changing anything: whether inmem keys strictly increase, and whether
		// each persistent holder's offset starts with a data tag, a non-negative time and a type
		// the factory knows.
		report("--------------------------------------------------------------");
		report("Info : Starting validate run on " + getName());
		report("Info : Validating in memory list");
		report("Info :   Size = " + inmem.size());
		report("Info :Expired = " + myExpiredEvents.size());
		boolean orderFailed = false;
		for (int i = 0; i < inmem.size() - 1; i++)
		{
			fMixedEventHolder holder = (fMixedEventHolder) inmem.elementAt(i);
			fMixedEventHolder nHolder = (fMixedEventHolder) inmem.elementAt(i + 1);
			if (holder.getKey() >= nHolder.getKey())
			{
				report("Fail : SortedVector objects not in order at pos " + i + " Key1 = " + holder.getKey() + " Key2 = "
						+ nHolder.getKey());
				orderFailed = true;
			}
		}
		if (!orderFailed)
		{
			report("Pass : SortedVector is in order");
		}

		long len = 0;
		try
		{
			len = myFileIn.length();
		}
		catch (Exception ex)
		{
			report("Fail : File length through an exception,  ");
			log(fLogLevel.LOG, ex);
		}
		report("Info : Checking file indexing for errors");
		int fevt = 0;
		int nonevt = 0;
		int purgedevts = 0;

		// Loop through the in memory list checking for inconsistencies in the file index
		for (int i = 0; i < inmem.size(); i++)
		{
			fMixedEventHolder holder = null;

			holder = (fMixedEventHolder) inmem.elementAt(i);
			if (holder != null)
			{
				// An offset past the file length fails; holders with offset -1 pass this test and
				// reach the checks below.
				if (len < holder.getPos())
				{
					report("Fail : File position for index " + i + " exceeds file length, POS = " + holder.getPos()
							+ " file length = " + len);
				}
				else if (holder.isPersistentEvent())
				{
					try
					{
						// Reads through the shared buffered reader, so the input stream's position
						// moves.
						myBufferedInput.seek(holder.getPos());
						int id = myInputStream.readInt();
						switch (id)
						{
						case sEventData:
							fevt++;
							break;
						case sEventHolder:
							nonevt++;
							break;
						case sEventPurge:
							report("Fail : Index " + i + " Is a purged event ???, should not be in the memory list");
							purgedevts++;
							break;
						default:
							purgedevts++;
							report("Fail : Stream/file seems to be corrupt or input stream is out of sequence, pos="
									+ holder.getPos());
							break;
						}
						// Time and type are read whatever tag was found.
						long timeStored = myInputStream.readLong();
						if (timeStored < 0)
						{
							report("Fail : Time stored less than 0, pos = " + holder.getPos());
						}
						// The int after the time is the stored type id, resolved through the
						// factory.
						int type = myInputStream.readInt();
						fBaseEvent rc = myFactory.getEvent(type);
						if (rc == null)
						{
							report("Fail : Unable to locate object type stored in file ID = " + type + " POS = " + holder.getPos());
						}
					}
					catch (Exception ex)
					{
						report("Fail : myFileIn.seek through an exception, follows");
						log(fLogLevel.LOG, ex);
					}

				}
				else if (!holder.hasEvent())
				{
					report("Fail : We have a non-persistent event with no entry in memory");
					purgedevts++;
				}
				else if (!holder.isPersistentEvent())
				{
					nonevt++;
				}
			}
			else
			{
				report("Fail : Warning: Entry at " + i + " is null");
			}
		}
		report("Info : Read " + fevt + " Persistent events in file,  " + nonevt + " places holders and " + purgedevts
				+ " in file indexing");

		report("Info : Finished validate run on " + getName());
		report("--------------------------------------------------------------");
	}

	/**
	 * Used to handle any corruption in a store
	 * 
	 */
	public class fMixedReloadExceptionHandler implements fMemoryExceptionHandler
	{
		/**
		 * Reload stream whose byte count gives the failure position.
		 */
		private final fEventInputStream myReloaderInputStream;

		public fMixedReloadExceptionHandler(fEventInputStream stream)
		{
			myReloaderInputStream = stream;
		}

		/**
		 * On a memory failure during reload, reports the position and the number of events loaded,
		 * runs validate, closes all I/O and the reload stream, and renames the data file to
		 * ".mem_corrupt", replacing any older one, before raising a memory error with the
		 * application.
		 */
		public void handleMemoryException(Throwable t)
		{
			File file;
			long pos = 0;
			report("Fatal exception while loading file " + myFileName + ", details follow");
			if (myReloaderInputStream != null)
			{
				pos = myReloaderInputStream.getByteCount();
				report("Current file position : " + pos);
			}

			report("Loaded  : " + inmem.size() + " events before corruption occurred");
			validate();
			report("Renaming file from " + myFileName + " to " + myFileName + ".mem_corrupt");
			report("Please contact " + fRuntime.sCoName + " support for further information, " + "requesting application shutdown.");
			report("Next restart will start with an empty store.");
			closeAllIO();

			if (myReloaderInputStream != null)
				myReloaderInputStream.close();
			file = new File(myFileName + ".mem_corrupt");
			if (file.exists())
			{
				fFile.delete(file);
			}

			fFile.rename(new File(myFileName + ".mem"), file);
			fBaseApplication.getApplication().memoryError("Corrupt store detected, renamed for next restart");
		}

	}

}
