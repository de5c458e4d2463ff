/*
 * Keeps an event store spread over many files in one directory. Each file holds a contiguous key
 * range, and a small memory-mapped state file records the last key, an open/closed marker, the
 * format version and the range width. The constructor opens or creates that state file and reloads
 * existing range files. Older formats are converted by moving the directory aside and copying
 * every event into new files. The constructor then marks the state as open and creates a first
 * range if none exist. Put, get, copy and purge calls find the range for a key through findStore,
 * which keeps myStores sorted by start key and creates missing ranges when asked. A running event
 * count and the earliest TTL are kept in step with adds and purges, partly through a delete
 * listener the range files call back into. close writes the closed marker, so a later reload can
 * tell a clean shutdown from an interrupted one.
 */
package com.zalvavio.foundation.persist;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fFile;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.SynchronizedSkipList;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.filters.fFilter;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.memory.fMemoryManager;
import com.zalvavio.foundation.persist.bitset.PrimitiveLongQueue;
import com.zalvavio.foundation.persist.cache.fEventCacheFactory;
import com.zalvavio.foundation.persist.event.fBaseEventHolder;
import com.zalvavio.foundation.persist.event.fMultiFileStoreTempEventHolder;
import com.zalvavio.foundation.store.Constants;
import com.zalvavio.foundation.store.fStoreAttributes;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * The public methods that read or change myStores or the event counter are synchronized on this
 * instance. Callers therefore see the list, the counter and the state header change together under
 * one lock.
 */
public class fMultiFileStoreManager extends fEventManager
{
    /**
     * The state header is four 8-byte slots: last key at 0, open/closed marker at 8, version at 16
     * and range width at 24. That makes the header 32 bytes. The range width is an int, so it uses
     * only part of its 8-byte slot.
     */
    private static final int sStoreLastKey = 0;
    private static final int sStoreStatePos = sStoreLastKey + 8;
    private static final int sStoreVersion = sStoreStatePos + 8;
    private static final int sStoreSizePos = sStoreVersion + 8;
    private static final int sStoreHeaderSize = sStoreSizePos + 8;

    /**
     * These are the two marker values written to the state slot. On reload, a value equal to
     * neither is treated as corruption.
     */
    private static final long sOpened = 4537968240197507602L;
    private static final long sClosed = -4537968240197507603L;
    /**
     * Versions are stored as doubles and compared with ==. A header holding exactly 2.0 is loaded
     * directly. Any other value, including 1.0, goes through performConversion.
     */
    private static final double sVersion_2_0  = 2.0;
    private static final double sVersion_1_0  = 1.0;
    private static final double sCurrentVersion = sVersion_2_0;

    /**
     * The state file ends in .mem like the range files, so FileFilter excludes it by name.
     */
    private static final String sStateFile = "state.mem";

    private static final StoreComparator sStoreComparator = new StoreComparator();
    private static final FileFilter sFileFilter = new FileFilter();
    /**
     * The threshold is only checked on reload, and falling below it only produces an error log.
     */
    private static final int SPINDLE_MINIMUM_THRESHOLD = 1000;

    /**
     * The field is volatile because performMaintenance repoints the manager at a new directory.
     */
    private volatile String myStoreDirectory;

    /**
     * Kept sorted by ascending start key. findStore, purgeEventsInternal and the binary searches
     * all depend on that order.
     */
    private final ArrayList<fMultiFileStore> myStores;
    private final MultiFileStoreDeleteListener myListener;
    private final int myEventsPerStore;
    private final boolean myDiskOnly;

    private final fEventCacheFactory.CACHE_TYPE myCacheType;
    /**
     * Both fields are replaced when loadStores rebuilds the state file after a conversion or a
     * move.
     */
    private volatile RandomAccessFile myStoreState;
    private volatile fMemoryMappedBuffer myStateMap;

    /**
     * Only one recovery listener is held. It is told of each added key in putEvent and each purged
     * key by the delete listener.
     */
    private fMultiFileStoreListener myRecoveryListener;
    /**
     * The value is -1 until the constructor recounts from the loaded stores. After that it is
     * raised in putEvent and lowered in MultiFileStoreDeleteListener.purgingEvent.
     */
    private long myNumberOfEvents = -1;

    /**
     * Zero means no expiry is known. Otherwise it holds the smallest positive expiry time reported
     * by any range, in the clock of fTimer.currentTimeMillis, as checkTTL compares it.
     */
    private long myEarliestTTL = 0;

    /**
     * Takes every setting from the attributes, including the caching flag, and reloads with
     * isReload true. As a result, empty range files found on disk are deleted.
     */
    public fMultiFileStoreManager(fStoreAttributes attrib, boolean diskOnly) throws IOException
    {
        this(attrib.getFileName(), attrib.getEventFactory(), attrib.getInitialID(), attrib.getIndexManagement(),
             attrib.getTtl(), attrib.getCapacity(), diskOnly, attrib.getEventsPerSpindle(), attrib.isAllowCaching());
    }

    /**
     * Same as the caching variant with caching turned off.
     */
    public fMultiFileStoreManager(String storeDirectory,
                                  fBaseEventFactory factory,
                                  long startKey,
                                  fIndexManagement index,
                                  long ttl,
                                  long capacity,
                                  boolean diskOnly,
                                  int eventsPerStore) throws IOException
    {
        this(storeDirectory, factory, startKey, index, ttl, capacity, diskOnly, eventsPerStore, false);
    }

    /**
     * Passes isReload as true, so the loader deletes range files that hold no events instead of
     * keeping them.
     */
    public fMultiFileStoreManager(String storeDirectory,
                                  fBaseEventFactory factory,
                                  long startKey,
                                  fIndexManagement index,
                                  long ttl,
                                  long capacity,
                                  boolean diskOnly,
                                  int eventsPerStore,
                                  boolean allowedCaching) throws IOException
    {
        this(storeDirectory, factory, startKey, index, ttl, capacity, diskOnly, eventsPerStore, allowedCaching, true);
    }

    /**
     * Full constructor. It opens or creates the state header, loads or converts existing range
     * files, and writes the opened marker. It then ensures at least one range exists, recomputes
     * the event count and earliest TTL, and registers with the memory manager.
     */
    fMultiFileStoreManager(String storeDirectory,
                                  fBaseEventFactory factory,
                                  long startKey,
                                  fIndexManagement index,
                                  long ttl,
                                  long capacity,
                                  boolean diskOnly,
                                  int eventsPerStore,
                                  boolean allowedCaching,
                                  boolean isReload ) throws IOException
    {
        super(0, factory, false, index);

        super.setTTL(ttl);
        super.setCapacity(capacity);

        inmem  = null;

        myDiskOnly = diskOnly;
        myStoreDirectory = storeDirectory;
        // Without caching, range files use the NULL cache type; otherwise they use the factory
        // default.
        myCacheType = (allowedCaching) ? fEventCacheFactory.DEFAULT_CACHE_TYPE : fEventCacheFactory.CACHE_TYPE.NULL;
        myListener = new MultiFileStoreDeleteListener();
        myStores = new ArrayList<fMultiFileStore>();
        // Assigned before stores are loaded or findStore runs; both size stores by this value, and
        // findStore divides by it, so a value of zero would throw ArithmeticException there.
        myEventsPerStore = eventsPerStore;

        File storeDir = new File(myStoreDirectory);
        if (!storeDir.exists())
        {
            // A failure to create the directory is only logged; construction carries on.
            if (!storeDir.mkdirs())
            {
                fConstants.logger.fatal("MultiFileStoreManager:> Unable to create directory structure for the files " + myStoreDirectory);
            }
        }

        // Whether this is a reload depends only on the state file. Range files in a directory
        // without state.mem are never loaded, and a fresh header is written instead.
        boolean reload = false;
        File stateFile = new File(myStoreDirectory + File.separator + sStateFile);
        if (stateFile.exists())
        {
            reload = true;
        }
        myStoreState = fFile.openRandomAccessFile(stateFile, "rw");
        myStateMap = new fMemoryMappedBuffer(myStoreDirectory, myStoreState, sStoreHeaderSize);

        boolean validationReq = false;

        if (reload)
        {
            // The last key is restored from the header before any range is loaded.
            setLastEIDMemoryOnly(myStateMap.getLong(sStoreLastKey));
            double version = myStateMap.getDouble(sStoreVersion);
            int reloadSpindleCount = myStateMap.getInt(sStoreSizePos);
            // A stored width that differs from the requested one is logged as fatal, but loading
            // continues. Reloaded ranges are sized by the stored width, while ranges created later
            // by findStore use eventsPerStore.
            if (reloadSpindleCount != eventsPerStore)
            {
                fConstants.logger.fatal("MultiFileStoreManager> Dir=" + myStoreDirectory + " Store spindle set to different than provided, provided= "
                                                                                              + eventsPerStore + ", stored= " + reloadSpindleCount);
            }
            else if (reloadSpindleCount < SPINDLE_MINIMUM_THRESHOLD)
            {
                fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory +"> Store spindle size set lower than recommended "
                                            + SPINDLE_MINIMUM_THRESHOLD + " to " + eventsPerStore);
            }

            // Loading or conversion runs before the marker is read. After a conversion, myStateMap
            // has been replaced by loadStores, which copied the old marker across, so the check
            // below still sees the source store's state.
            loadMultiFileStore(version, storeDir, reloadSpindleCount, isReload);

            long state = myStateMap.getLong(sStoreStatePos);
            // Only the exact closed marker counts as a clean shutdown. Both an opened marker and
            // any other value set validationReq.
            if (state == sClosed)
            {
                fConstants.logger.info("MultiFileStoreManager> " + myStoreDirectory + "> Detected clean close of store, no validation required");
            }
            else
            {
                if (state == sOpened)
                {
                    fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory + "> Detected store not closed correctly but was left open");
                }
                else
                {
                    fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory + "> Detected store state corruption, validation required");
                }

                validationReq = true;
            }

            // Reloading pushes every stored event back into the base manager, so it runs only when
            // the index manager wants events.
            if ((index != null) && index.hasInterest())
            {
                reloadEvents();
            }
        }
        else
        {
            // A new header gets the current version and the requested range width.
            myStateMap.putDouble(sStoreVersion, sCurrentVersion);
            myStateMap.putInt(sStoreSizePos, eventsPerStore);
        }

        // The opened marker is written on every start. If the process ends before close writes the
        // closed marker, the next reload sees this value and logs an unclean shutdown.
        myStateMap.putLong(sStoreStatePos, sOpened);

        // With no ranges loaded, one is created around startKey. For example, startKey 2500 with
        // 1000 events per store gives a range of 2000..2999, stored in a file named 2500.mem.
        if (myStores.isEmpty())
        {
            findStore(startKey, true);
        }

        if (validationReq)
        {
            validateStore();
        }

        // The counter and earliest TTL are rebuilt from the loaded ranges, not taken from the
        // header.
        updateNumberOfEvents();
        updateEarliestTTLCache();
        fMemoryManager.getInstance().addMemoryUser(this);
        myStateMap.flush();
        fConstants.logger.log("MultiFileStoreManager> Store loaded, Dir= " +myStoreDirectory + ", eventCount= " + getNoEvents());
    }

    /**
     * Dispatches on the header version: exact version 2.0 is loaded as-is, and anything else is
     * converted.
     */
    private void loadMultiFileStore(double version, File directory, int reloadSpindleCount, boolean isReload) throws IOException
    {
        fConstants.logger.log("fMultiFileStoreManager>Start Loading stores version= " +version
                                   + ", storeDirectory= " +directory
                                   + ", StoreSpindle= " + reloadSpindleCount
                                   + ", deleteOnReload = "  + isReload);
        if(version == sVersion_2_0)
        {
            ArrayList<fMultiFileStore> mfsInfos = loadMultiFileStore(directory, reloadSpindleCount, isReload);
            myStores.addAll(mfsInfos);
        }
        else
        {
            performConversion(version);
        }
        fConstants.logger.log("fMultiFileStoreManager>Finished Loading stores version= " +version
                                   + ", storeDirectory= " +directory
                                   + ", spindleCount= " + reloadSpindleCount
                                   + ", deleteOnReload = "  + isReload);
    }


    /**
     * For each source range, creates a new range file with the same start and end keys, named
     * <startKey>.mem in the current directory, and copies all its events across. The new files are
     * appended to myStores and the list is re-sorted. The size limit is switched off only for the
     * duration of each copy.
     */
    protected void copyAndCreate(ArrayList<fMultiFileStore> files) throws IOException
    {
        fConstants.logger.log("MultiFileStoreManager>Before Stores migration directory=" + myStoreDirectory + " Stores count = " + files.size());

        for (fMultiFileStore file : files)
        {
            long startKey = file.getStartKey();
            long endKey = file.getEndKey();
            fMultiFileStoreMaxByte store = new fMultiFileStoreMaxByte(startKey, endKey,
                                                                      myStoreDirectory  + File.separator + startKey + ".mem",
                                                                      myFactory, myTTL, myListener, myDiskOnly, myCacheType);
            store.enableStoreSizeLimit = false;
            file.copyAllEvents(store);
            store.enableStoreSizeLimit = true;
            fConstants.logger.log("MultiFileStoreManager>Store Migrated " + myStoreDirectory + "\n Source Store  " + file + "\n Migrated store " + store);
            myStores.add(store);
        }

        Collections.sort(myStores, sStoreComparator);
        fConstants.logger.log("MultiFileStoreManager>Before Stores migration directory=" + myStoreDirectory + " destination Store, count= " + myStores.size());
    }
    
    /**
     * Loads version-2 range files. Each start key comes from the file name before .mem, and the
     * end key is start + width - 1. For example, 3000.mem with width 1000 covers 3000..3999. Names
     * that do not parse are logged and skipped. When isReload is set, files with no events are
     * deleted.
     */
    private ArrayList<fMultiFileStore> loadMultiFileStore(File directory, int reloadSpindleCount, boolean isReload) throws IOException
    {
        String[] fileNames = directory.list(sFileFilter);
        ArrayList<fMultiFileStore> temp = new ArrayList<fMultiFileStore>();
        if (fileNames != null)
        {
            for (int j = 0; j < fileNames.length; j++)
            {
                if (Constants.sDebug)
                {
                    fConstants.logger.log("MultiFileStoreManager> Store being loaded from the mem file " + fileNames[j]);
                }
                long startKey = -1L;
                try
                {
                    startKey = Long.parseLong(fileNames[j].substring(0, fileNames[j].indexOf(".mem")));
                }
                catch (Exception e)
                {
                    fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory + "> Attempted to reload file "
                                                + fileNames[j] + "however the following exception occurred during file name parsing", e);
                    continue;
                }
                fMultiFileStore fFileStore = new fMultiFileStoreMaxByte(startKey, (startKey + reloadSpindleCount - 1),
                                                                        directory + File.separator + fileNames[j],
                                                                        myFactory, myTTL, myListener, myDiskOnly, myCacheType);
                fFileStore.setEnableAutoPurge(myEnableAutoPurge);
                if(fFileStore.getEventCount() == 0 && isReload){
                    fFileStore.delete();
                }else{
                    temp.add(fFileStore);
                }

            }
        }
        // Arrange the stores in the start key order
        Collections.sort(temp, sStoreComparator);
        return temp;
    }

    /**
     * Checks version-1 names of the form <start>_<end>.<ext>. The width is end - start + 1, so
     * 0_999.mem gives 1000. A non-positive width is reported through fileOperationFailure, while a
     * name that fails to parse is only logged here.
     */
    private void validateV10StoreNames(String[] fileNames)
    {
        for(String file : fileNames)
        {
            long start = -1L;
            long end = -1L;

            try
            {
                start = Long.parseLong(file.substring(0, file.indexOf("_")));
                end = Long.parseLong(file.substring(file.indexOf("_") + 1, file.indexOf(".")));
            }
            catch (Exception e)
            {
                fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory + "> Attempted to reload file "
                                            + file + " however the following exception occurred during file name parsing", e);
                continue;
            }

            // The difference is cast to int before the +1, so very wide ranges can wrap to a
            // non-positive count and trigger the report below.
            int spinalCount = (int) (end - start);
            spinalCount += 1;
            if(spinalCount <= 0)
            {
                String msg ="MultiFileStoreManager> " + myStoreDirectory + "> Store size has been calculated as "
                                + spinalCount + " from existing files, this is not supported, Please contact Software AG Support";
                fConstants.logger.fatal(msg);
                fBaseApplication.getApplication().fileOperationFailure("MultiFileStore: " + myStoreDirectory
                                                                           + "> Store size has been calculated as " + spinalCount
                                                                           + " from existing, this is not supported, Please contact Software AG Support");
            }
        }
    }

    /**
     * Loads version-1 files as fixed-width ranges, taking both keys from the file name and using
     * no cache. Parsing here is unguarded, so a name that validateV10StoreNames could only log
     * raises NumberFormatException out of this method.
     */
    private ArrayList<fMultiFileStore> loadMultiFileStoreV10(File directory, int reloadSpindleCount, boolean isReload) throws IOException
    {
        fConstants.logger.log("fMultiFileStoreManager>Start Loading mem to store from directory=" + directory);
        ArrayList<fMultiFileStore> temp = new ArrayList<fMultiFileStore>();
        String[] fileNames = directory.list(sFileFilter);

        if (fileNames != null)
        {
            validateV10StoreNames(fileNames);
            for (String file : fileNames)
            {
                fConstants.logger.log("fMultiFileStoreManager> Loading file=" + file + " ,dir=" + directory );
                long startKey = Long.parseLong(file.substring(0, file.indexOf("_")));
                long endKey   = Long.parseLong(file.substring(file.indexOf("_") + 1, file.indexOf(".")));

                fMultiFileStoreFixedSpindle fFileStore = new fMultiFileStoreFixedSpindle(startKey, endKey, directory + File.separator + file,
                                                                        myFactory, myTTL, myListener, myDiskOnly, fEventCacheFactory.CACHE_TYPE.NULL);

                fFileStore.setEnableAutoPurge(myEnableAutoPurge);
                temp.add(fFileStore);
                fConstants.logger.log("fMultiFileStoreManager> Loaded file to store, store=" + temp);
            }
        }
        fConstants.logger.log("fMultiFileStoreManager>Mem Files loaded from the directory =" + directory + ", file count " + temp.size());
        return temp;
    }

    /**
     * Deregisters from the memory manager on every call, but does the rest only while active. The
     * closed marker is written after all ranges are closed, so failing partway leaves the opened
     * marker for the next reload to detect.
     */
    @Override
    public synchronized void close()
    {
        fMemoryManager.getInstance().delMemoryUser(this);
        if (isActive)
        {
            super.close();
            closeAllStores();

            myStateMap.putLong(sStoreStatePos, sClosed);
            myStateMap.close();
            try
            {
                myStoreState.close();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
    }

    /**
     * Adds every key greater than lastChanEID from all non-empty ranges, in range order. Each
     * event is read through getEvent and tested against the filter when one is given. The result
     * is the queue's total size, including entries it held before the call.
     */
    @Override
    public synchronized int copy(PrimitiveLongQueue copyInto, fFilter filter, long lastChanEID)
    {
        for (fMultiFileStoreInterface store : myStores)
        {
            if (store.isEmpty())
            {
                continue;
            }

            long key = store.getFirstEID();
            // Ranges whose last key is not past lastChanEID are skipped without being walked.
            if (lastChanEID < store.getLastEID())
            {
                while (key != -1L)
                {
                    if (key > lastChanEID)
                    {
                        fBaseEvent evt = getEvent(key);
                        if ((evt != null) && ((filter == null) || (filter.isMatch(evt))))
                        {
                            copyInto.add(key);
                        }
                    }
                    key = store.getNextKey(key);
                }
            }
        }
        return copyInto.size();
    }

    /**
     * Copies keys greater than startEventId up to min(limit, last key) and returns how far the
     * scan got. For example, with ranges 0..999 and 1000..1999, start 500, limit 1500 and last key
     * 1800: keys 501..999 come from the first range, then keys 1000..1500 from the second, and the
     * result is 1500. It returns -1 when start is not below limit, and the last key when nothing
     * is stored.
     */
    @Override
    public synchronized long copy(PrimitiveLongQueue copyInto, fFilter filter, long startEventId, long limit)
    {
        long returnVal = -1L;
        if (startEventId >= limit)
        {
            return returnVal;
        }
        long lastEID = getLastKey();
        long testLimit = (limit < lastEID) ? limit : lastEID;
        if (myStores.size() == 0 || (getNoEvents() == 0))
        {
            return getLastKey();
        }
        for (Iterator<fMultiFileStore> iter = myStores.iterator(); iter.hasNext();)
        {
            fMultiFileStore fstore = iter.next();
            // Ranges are in key order, so the first range starting past the limit ends the scan at
            // the limit.
            if (testLimit < fstore.getStartKey())
            {
                returnVal = testLimit;
                break;
            }
            // A range wholly below the start is skipped, but its end key is recorded as the
            // position reached.
            if (startEventId > fstore.getEndKey())
            {
                returnVal = fstore.getEndKey();
                continue;
            }
            long testMax = (testLimit <= fstore.getEndKey()) ? testLimit : fstore.getEndKey();
            // Starting one below the range's first key lets getNextKey return that first key,
            // because the start bound is exclusive.
            long startEvent = (startEventId < fstore.getStartKey()) ? fstore.getStartKey() - 1 : startEventId;
            returnVal = copyIndividualStore(fstore, copyInto, filter, startEvent, testMax);
            // Emptied ranges are removed through the iterator, which keeps the loop over myStores
            // valid.
            checkForEmptyStore(fstore, iter);
            // A result of -1 means the range ran out of keys before testMax, so the scan is
            // reported as having reached testMax.
            if (returnVal == -1L)
            {
                returnVal = testMax;
            }
        }
        return returnVal;
    }

    /**
     * Walks one range from the key after startEvent up to max. It returns max as soon as a key
     * passes it, and -1 when the range runs out or there was nothing to do. Events are only read
     * when a filter is given; a failed read skips that key.
     */
    private long copyIndividualStore(fMultiFileStoreInterface store, PrimitiveLongQueue copyInto, fFilter filter, long startEvent, long max)
    {
        long storeEvent = -1L;
        if (!(startEvent < max))
        {
            return storeEvent;
        }
        long nextKey = store.getNextKey(startEvent);
        // A next key below the range's start means the range has nothing at or after startEvent.
        if (nextKey < store.getStartKey())
        {
            return storeEvent;
        }
        storeEvent = nextKey;
        while (storeEvent != -1L)
        {
            if (storeEvent > max)
            {
                return max;
            }
            if (filter == null)
            {
                copyInto.add(storeEvent);
            }
            else
            {
                fBaseEvent event = null;
                try
                {
                    event = store.get(storeEvent);
                }
                catch (IOException e)
                {
                    checkIOException(e);
                    fConstants.logger.warn(e);
                }
                if ((event != null) && (filter.isMatch(event)))
                {
                    copyInto.add(storeEvent);
                }
            }
            storeEvent = store.getNextKey(storeEvent);
        }
        return storeEvent;
    }

    /**
     * Closes first if still active, so the state marker is written before anything is removed.
     * With deleteData, it then deletes every range file, the state file and the directory.
     * Failures are logged and the remaining steps still run.
     */
    @Override
    public synchronized void destroy(boolean deleteData)
    {
        if (isActive)
        {
            close();
        }
        if (deleteData)
        {
            for (fMultiFileStoreInterface store : myStores)
            {
                try
                {
                    store.delete();
                }
                catch (IOException e)
                {
                    checkIOException(e);
                    fConstants.logger.warn(e);
                }
            }
            myStores.clear();

            File f1 = new File(myStoreDirectory + File.separator + sStateFile);
            if (!fFile.delete(f1))
            {
                fConstants.logger.error("MultiFileStoreManager> Unable to delete state file " + f1);
            }

            File dir = new File(myStoreDirectory);
            if (!fFile.delete(dir))
            {
                fConstants.logger.error("MultiFileStoreManager> Unable to delete directory " + dir);
            }
        }
        super.destroy(deleteData);
    }

    /**
     * Deletes every range file and zeroes the memory usage and the event counter. The state header
     * and last key are left unchanged.
     */
    @Override
    public synchronized void purgeAll()
    {
        // The store at the head is removed from the list before it is deleted, so each pass
        // shrinks the list.
        while(!myStores.isEmpty())
        {
            try
            {
                myStores.remove(0).delete();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }

        resetMemoryUsage();
        myNumberOfEvents = 0L;
    }

    /**
     * Capacity is enforced lazily here. If the counter exceeds capacity, the oldest events are
     * purged before the count is returned. checkCapacity returns at once for capacity 0, so 0
     * means no limit.
     */
    @Override
    public synchronized long getNoEvents()
    {
        if (myNumberOfEvents > getCapacity())
        {
            checkCapacity(getCapacity());
        }
        return myNumberOfEvents;
    }

    /**
     * Rebuilds the counter by summing each range's own event count.
     */
    private void updateNumberOfEvents()
    {
        myNumberOfEvents = 0L;
        for (fMultiFileStoreInterface store : myStores)
        {
            myNumberOfEvents += store.getEventCount();
        }
    }

    /**
     * Returns hits as a percentage of all cache requests across the ranges. For example, 30 hits
     * and 10 misses give 75.0. It returns 0 when there were no requests.
     */
    @Override
    public synchronized float getCacheHitRatio()
    {
        long totalHits = 0L;
        long totalMiss = 0L;
        for (CacheMetrics cache : myStores)
        {
            totalHits += cache.getCacheHits();
            totalMiss += cache.getCacheMiss();
        }
        // The total is a float so the division below is not integer division.
        float totalRequests = totalHits + totalMiss;
        if (totalRequests == 0)
        {
            return 0;
        }
        return (totalHits / totalRequests) * 100;
    }

    /**
     * Syncs each range and then the state file's descriptor. An IOException from any range stops
     * the remaining syncs.
     */
    @Override
    public synchronized void performSync() throws IOException
    {
        for (fMultiFileStoreInterface store : myStores)
        {
            store.sync();
        }
        myStoreState.getFD().sync();
    }

    /**
     * Returns the first key of the oldest range. If that range is empty but the last key lies past
     * its end, the range is removed and the lookup repeats on the next one. The repetition stops
     * once the head range holds events or only one range remains, because checkForEmptyStore
     * refuses to remove the last one. Otherwise it returns the last key.
     */
    @Override
    public synchronized long getFirstStoredKey()
    {
        if(myStores.isEmpty())
        {
            return getLastKey();
        }

        fMultiFileStoreInterface fFileStore = myStores.get(0);
        if(fFileStore == null)
        {
            return getLastKey();
        }

        if (fFileStore.isEmpty())
        {
            if(getLastKey() > fFileStore.getEndKey() && checkForEmptyStore(fFileStore))
            {
               return getFirstStoredKey();
            }

            return getLastKey();
        }
        return fFileStore.getFirstEID();
    }

    /**
     * Scans from the newest range back to the first one holding events. With none, it returns the
     * last key.
     */
    @Override
    public synchronized long getLastStoredKey()
    {
        fMultiFileStoreInterface fFileStore;
        for (int i = myStores.size()-1; i > -1; i--)
        {
            fFileStore = myStores.get(i);
            if (fFileStore != null)
            {
                if (!fFileStore.isEmpty())
                {
                    return fFileStore.getLastEID();
                }
            }
        }
        return getLastKey();
    }

    /**
     * Finds or creates the range for the key, replaces any event already stored under it, and adds
     * the new one. It then persists the last key, tells the recovery listener, and syncs
     * persistent events. It also updates the count, last key and TTL, charges memory, and enforces
     * capacity. An IOException is reported to the application and returns false, with the counter
     * unchanged.
     */
    @Override
    public synchronized boolean putEvent(fBaseEvent event)
    {
        fMultiFileStoreInterface fFileStore = findStore(event.getKey(), true);
        try
        {
            if (fFileStore.contains(event.getKey()))
            {
                if (fConstants.logger.isDebugEnabled())
                {
                    fConstants.logger.debug("MultiFileStoreManager> Event "+event.getKey()+" is already contained in " + myStoreDirectory);
                }

                // The key is already stored, so purge it before re-adding it
                purgeEvents(event.getKey(), true, false);
            }
            fFileStore.add(event);
            updateEventId();

            if (myRecoveryListener != null)
            {
                myRecoveryListener.addEvent(new fMultiFileStoreTempEventHolder(event.getKey()));
            }
            // Only events marked persistent force a stream sync on each add.
            if (event.isPersistant())
            {
                syncStream();
            }
            myNumberOfEvents++;
            // Keys may arrive out of order, so the last key is only ever raised.
            if(getLastKey() < event.getKey())
            {
                setLastEIDMemoryOnly(event.getKey());
            }
            updateEarliestTTLCache(fFileStore);
            // Memory is charged only for non-persistent events when not disk-only. The delete
            // listener uses the same test when releasing the charge.
            if (!event.isPersistant() && !myDiskOnly)
            {
                incrementMemoryUsage(event);
            }
            // Capacity 0 skips the check. Otherwise each add can purge the oldest events.
            if(myCapacity > 0)
            {
                checkCapacity(myCapacity);
            }
            super.add(event);
            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            checkIOException(e);
            fConstants.logger.fatal("fMultiFileStoreManager> IO exception when adding event to store "+fFileStore, e);
            fBaseApplication.getApplication().fileOperationFailure("MultiFileStore, store file " + fFileStore + " " + e.getMessage());
            return false;
        }
    }

    /**
     * Recomputes the earliest TTL over all ranges. It only lowers the cached value, so checkTTL
     * resets it to 0 before recomputing.
     */
    private void updateEarliestTTLCache()
    {
        for(fMultiFileStoreInterface fStore : myStores)
        {
            updateEarliestTTLCache(fStore);
        }
    }

    /**
     * Takes the smaller of the cached and the range's expiry, ignoring ranges that report 0. For
     * example, cached 5000 and range 4000 give 4000. A cached 0 simply takes the range's value.
     */
    private void updateEarliestTTLCache(fMultiFileStoreInterface fStore)
    {
        if(fStore.getEarliestTTL() > 0)
        {
            if(myEarliestTTL == 0)
            {
                myEarliestTTL = fStore.getEarliestTTL();
            }
            else
            {
                myEarliestTTL = Math.min(myEarliestTTL, fStore.getEarliestTTL());
            }
        }
    }

    @Override
    public synchronized int purgeEvents(long key)
    {
        // Purges the single key, deleting its range if that leaves it empty, unless the range
        // still spans the last key.
        return purgeEvents(key, true, true);
    }

    @Override
    public synchronized int purgeEvents(long startEventId, long limit)
    {
        // Purges the key range with checkFirst true and no filter, then removes emptied ranges.
        return purgeEvents(startEventId, limit, true);
    }

    @Override
    public synchronized int purgeEvents(long key, long limit, boolean checkFirst)
    {
        return purgeEventsInternal(key, limit, checkFirst, true, null);
    }

    @Override
    public synchronized int purgeEvents(long startEventId, long limit, fFilter filter)
    {
        return purgeEventsInternal(startEventId,limit,true,true, filter);
    }

    /**
     * Clamps [key, limit] to the stored keys and finds the first and last ranges it touches by
     * binary search. It purges each stored key, or each matching key with a filter, walking
     * getNextKey within each range. It returns the number purged.
     */
    private int purgeEventsInternal(long key, long limit, boolean checkFirst, boolean checkEmpty,
                                    fFilter filter)
    {
        if (myStores.isEmpty())
        {
            return 0;
        }

        long firstEID = getFirstStoredKey();
        long lastEID = getLastStoredKey();
        long firstKey = Math.max(key, firstEID);
        long lastKey = Math.min(limit, lastEID);
        // A clamped range that is empty, such as a request lying wholly before the first stored
        // key, purges nothing.
        if (firstKey > lastKey)
        {
            return 0;
        }

        int firstStoreIndex = PrimitiveLongCollections.binarySearch(myStores, firstKey);
        if (firstStoreIndex < 0)
        {
            // A negative search result is taken as minus the insertion point minus one. For the
            // lower bound this selects the range after a gap. With ranges 0..999 and 2000..2999,
            // firstKey 1500 gives index 1.
            firstStoreIndex = -firstStoreIndex - 1;
        }

        int lastStoreIndex = PrimitiveLongCollections.binarySearch(myStores, lastKey);
        if (lastStoreIndex < 0)
        {
            // For the upper bound, one more is subtracted to select the range before the gap. With
            // the same ranges, lastKey 1500 gives index 0.
            lastStoreIndex = -lastStoreIndex - 1 - 1;
        }

        int ret = 0;
        long nextKey = firstKey;
        key = firstKey;
        for (int i = firstStoreIndex; i <= lastStoreIndex; i++)
        {
            fMultiFileStore store = myStores.get(i);

            // The walk starts at the larger of the running key and the range's first stored key,
            // so earlier ranges' positions carry forward.
            key = Math.max(key, store.getFirstEID());
            while (key <= lastKey)
            {
                if (filter != null)
                {
                    try
                    {
                        fBaseEvent evt = store.get(key);
                        if (evt != null && filter.isMatch(evt))
                        {
                            // checkEmpty is false per key, so no range is removed while indices
                            // into myStores are in use. scanForEmptyStores runs once after the
                            // loop.
                            ret += purgeEvents(store, evt,evt.getKey(),checkFirst,false);
                        }
                    }
                    catch (IOException e)
                    {
                        checkIOException(e);
                        // A failed read is logged and the walk continues with the next key.
                        fConstants.logger.fatal(e);
                    }
                }
                else
                {
                    ret += purgeEvents(store, null, key,checkFirst,false);
                }
                nextKey = store.getNextKey(key);
                if (nextKey != -1)
                {
                    key = nextKey;
                }
                else
                {
                    break;
                }
            }
        }
        // Emptied ranges are only looked for when something was actually purged.
        if (checkEmpty && ret > 0)
        {
            scanForEmptyStores();
        }
        return ret;
    }

    /**
     * Looks up only an existing range that contains the key, without creating one. After the read,
     * the range is removed if it is empty and others remain. It returns null for a missing range,
     * a missing event or a read error.
     */
    @Override
    public synchronized fBaseEvent getEvent(long key)
    {
        fMultiFileStoreInterface fstore = findStore(key, false);
        if (fstore != null)
        {
            try
            {
                fBaseEvent event = fstore.get(key);
                checkForEmptyStore(fstore);
                return event;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return null;
    }

    /**
     * Fills events in key order, starting at key; a negative key starts at the first range's first
     * stored key. It moves across ranges and skips gaps and missing events. It stops when the
     * array is full or no range lies at or beyond the current key, and returns how many slots were
     * filled.
     */
    @Override
    public synchronized int getEvents(long key, Object[] events)
    {
        int count = 0;
        long lkey = key;
        if ((lkey < 0) && (myStores.size() > 0))
        {
            lkey = myStores.get(0).getFirstEID();
        }
        fMultiFileStoreInterface fstore = null;
        while (count < events.length)
        {
            try
            {
                // findStore with allowReturnNull true returns the range after a gap, and
                // getFirstKey moves the key to that range's first stored key at or above it. This
                // repeats while the key is past the current range's end.
                while ((fstore == null) || (lkey > fstore.getEndKey()))
                {
                    fstore = findStore(lkey, false, true);
                    if (fstore == null)
                    {
                        return count;
                    }
                    lkey = getFirstKey(lkey, fstore);
                }
                fBaseEvent evt = fstore.get(lkey);
                if (evt != null)
                {
                    events[(count++)] = evt;
                }
                lkey = fstore.getNextKey(lkey);
                // -1 means the range is exhausted. Setting the key just past the range's end makes
                // the inner loop move on to the next range.
                if (lkey == -1)
                {
                    lkey = fstore.getEndKey() + 1L;
                }
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.error(e);
                // On a read error, the failure is reported and the key is skipped, so one bad
                // event does not end the scan.
                fBaseApplication.getApplication().fileOperationFailure("MultiFileStore, store file " + fstore + e.getMessage());
                lkey = fstore.getNextKey(lkey);
                if (lkey == -1)
                {
                    lkey = fstore.getEndKey() + 1L;
                }
            }
        }
        return count;
    }

    /**
     * Returns the stored time converted from milliseconds to timer ticks, or 0 when no range
     * contains the key.
     */
    @Override
    public synchronized long getEventTimeStored(long key) throws fException
    {
        long time = 0L;
        fMultiFileStoreInterface fstore = findStore(key, false);
        if (fstore != null)
        {
            time = fTimer.convertMillisToTick(fstore.getTimeStored(key));
        }
        return time;
    }

    @Override
    public synchronized boolean containsEvent(long key)
    {
        fMultiFileStoreInterface fstore = findStore(key, false);
        if (fstore != null)
        {
            try
            {
                return fstore.contains(key);
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    /**
     * Writes the last key into the mapped header. Flushing is left to the mapped buffer and
     * performSync.
     */
    @Override
    public synchronized void updateEventId() throws IOException
    {
        if (isActive)
        {
            myStateMap.putLong(sStoreLastKey, getLastKey());
        }
        else
        {
           fConstants.logger.warn("fMultiFileStore> Unable to update the event ID, store has been closed");
        }
    }

    /**
     * Returns -1 for a negative key or a key past the newest range's last event. Otherwise it
     * decrements the key and asks ranges from newest to oldest, among those whose first event is
     * not above the decremented key. It stops at the first answer other than -1.
     */
    @Override
    public synchronized long getPreviousKey(long key)
    {
        if (key < 0L)
        {
            return -1L;
        }
        if ((!myStores.isEmpty()) && (key <= myStores.get(myStores.size() - 1).getLastEID()))
        {
            key -= 1L;
            long ret = -1L;
            for (int i = myStores.size() - 1; (i >= 0) && (ret == -1L); i--)
            {
                if (key >= myStores.get(i).getFirstEID())
                {
                    ret = myStores.get(i).getPreviousKey(key);
                }
            }
            return ret;
        }
        return -1L;
    }

    /**
     * Returns the sum of the space each range reports releasing.
     */
    @Override
    protected synchronized int releaseStoreSpace(boolean memAndDisk)
    {
        int retSpace = 0;
        for (fMultiFileStoreInterface store : myStores)
        {
            retSpace += store.releaseStoreSpace();
        }
        return retSpace;
    }

    /**
     * Adds each range's cache heap usage to the base manager's own usage.
     */
    @Override
    public synchronized long getMemoryUsage()
    {
        long retSpace = super.getMemoryUsage();
        for (fMultiFileStoreInterface store : myStores)
        {
            retSpace += store.getCacheHeapUsages();
        }
        return retSpace;
    }

    /**
     * On-disk use is the sum of the range file sizes, excluding the state file.
     */
    @Override
    public synchronized long usedSpace()
    {
        long retSpace = 0L;
        for (fMultiFileStoreInterface store : myStores)
        {
            retSpace += store.getFileSize();
        }
        return retSpace;
    }

    @Override
    public long getSize()
    {
        return getNoEvents();
    }

    @Override
    public long getPercentFree()
    {
        return 0L;
    }

    /**
     * Unlike getNoEvents, this recounts from the ranges on every call instead of reading the
     * running counter.
     */
    @Override
    public synchronized long size()
    {
        int size = 0;
        for (Iterator<fMultiFileStore> iter = myStores.iterator(); iter.hasNext();)
        {
            size += iter.next().getEventCount();
        }
        return size;
    }

    /**
     * While the counter exceeds the allowed capacity, purges the oldest stored key and removes
     * ranges that become empty. The loop ends only through the delete listener lowering
     * myNumberOfEvents for each purge. For example, capacity 100 with 103 events purges the three
     * oldest keys.
     */
    @Override
    public synchronized void checkCapacity(long allowedCapacity)
    {
        if ((!isActive) || (allowedCapacity == 0L))
        {
            return;
        }

        long deleted = 0L;
        long key = -1L;
        long key2 = -1L;
        while (allowedCapacity < myNumberOfEvents)
        {
            if (key == -1L)
            {
                key = getFirstStoredKey();
                key2 = key;
            }
            else
            {
                key = getFirstStoredKey();
            }
            deleted += purgeEvents(key, false, true);
        }
    }

    @Override
    public synchronized long maintainCache(long maxMem)
    {
        // Performs no cache maintenance and always returns -1.
        return -1;
    }

    /**
     * Without a known expiry, returns the configured TTL. Otherwise it returns the milliseconds
     * until the earliest expiry, at least 1000 and at most a non-zero configured TTL. For example,
     * with myTTL 60000, an expiry 5000 ms away gives 5000, a passed expiry gives 1000, and one
     * 90000 ms away gives 60000.
     */
    @Override
    public long getTTL()
    {
        long retTTL = myTTL;
        if (myEarliestTTL != 0L)
        {
            retTTL = myEarliestTTL - fTimer.currentTimeMillis();
            if (retTTL <= 0)
            {
                retTTL = 1000;
            }
            else if ((myTTL != 0) && (retTTL > myTTL))
            {
                retTTL = myTTL;
            }
        }
        return retTTL;
    }

    /**
     * Existing ranges are updated here. Ranges created or loaded later take myEnableAutoPurge when
     * they are built.
     */
    @Override
    public synchronized void setAutoPurge(boolean enableAutoPurge)
    {
        super.setAutoPurge(enableAutoPurge);
        for (fMultiFileStoreInterface store : myStores)
        {
            store.setEnableAutoPurge(enableAutoPurge);
        }
    }

    /**
     * Runs only while active, with auto-purge on and the earliest expiry already passed. The
     * cached expiry is reset to 0 and rebuilt from each range after its own TTL purge, then
     * emptied ranges are removed. It returns the total the ranges report.
     */
    @Override
    public synchronized long checkTTL(long maxEventCount)
    {
        long ret = 0L;
        if ((!isActive) || (!myEnableAutoPurge) || (myEarliestTTL == 0L)
            || (myEarliestTTL >= fTimer.currentTimeMillis()))
        {
            return 0L;
        }
        myEarliestTTL = 0L;
        for (fMultiFileStore store : myStores)
        {
            ret += store.checkTTL();
            updateEarliestTTLCache(store);
        }
        scanForEmptyStores();
        return ret;
    }

    /**
     * Builds a fresh index holding one holder per set bit in each range's bitset. Bit j maps to
     * key start + j, so in a range starting at 2000, bit 5 becomes key 2005. A holder that fails
     * to be added is logged and skipped.
     */
    @Override
    public synchronized SynchronizedSkipList<fBaseEventHolder> getIndex()
    {
        SynchronizedSkipList<fBaseEventHolder> index = new SynchronizedSkipList<fBaseEventHolder>(
                                                                  fPersistentConstants.getPageSize());
        for (fMultiFileStoreInterface fstore : myStores)
        {
            BitSet bitSet = fstore.getInternalBitSet();
            int i = 0;
            int noOfIndexes = (int)(fstore.getEndKey() - fstore.getStartKey()) + 1;
            while (i < noOfIndexes)
            {
                int j = bitSet.nextSetBit(i);
                if (j >= 0)
                {
                    long key = fstore.getStartKey() + j;
                    try
                    {
                        index.add(new fMultiFileStoreTempEventHolder(key));
                    }
                    catch (Exception ioEx)
                    {
                        fConstants.logger.warn(ioEx);
                    }
                    i = j + 1;
                }
                else
                {
                    i = bitSet.size() + 1;
                }
            }
        }
        return index;
    }

    @Override
    public String getName()
    {
        return myStoreDirectory;
    }

    @Override
    public boolean supportSyncOps()
    {
        return true;
    }

    @Override
    public boolean eventCanOverrideTTL()
    {
        return true;
    }

    @Override
    public boolean supportCaching()
    {
        return false;
    }

    /**
     * Memory use is only reported when events may be held in memory, matching the memory charging
     * in putEvent.
     */
    @Override
    public boolean supportMemory()
    {
        return !myDiskOnly;
    }

    @Override
    public boolean supportDisk()
    {
        return true;
    }

    /**
     * Replaces any previously set recovery listener.
     */
    public void addListener(fMultiFileStoreListener access)
    {
        myRecoveryListener = access;
    }

    /**
     * Clears the listener only if it is the one currently set.
     */
    public void delListener(fMultiFileStoreListener access)
    {
        if (myRecoveryListener == access)
        {
            myRecoveryListener = null;
        }
    }

    @Override
    public void performMaintenance()
    {
        //nop
    }
    @Override
    public void performMaintenance(fMaintenanceListener listener)
    {
        //nop
    }

    @Override
    public void performMaintenance(String searchArguments)
    {
        //nop
    }

    @Override
    public void performMaintenance(fEventModifier modifier)
    {
        //nop
    }

    /**
     * Treats searchArguments as a new directory path. It closes every range and the state file and
     * switches myStoreDirectory. loadStores then copies all ranges from the old directory into the
     * new one, writes a new header there and deletes the old directory. The counter and earliest
     * TTL are rebuilt in the finally block even when an IOException interrupts the move.
     */
    @Override
    public synchronized void performMaintenance(String searchArguments, fMaintenanceListener listener,
            fEventModifier modifier)
    {
        String storeName = searchArguments;
        try
        {
            closeAllStores();
            myStores.clear();
            myStateMap.close();
            myStoreState.close();
            File oldDir = new File(myStoreDirectory);
            File newDir = new File(storeName);
            myStoreDirectory = storeName;
            if(!newDir.mkdirs())
            {
                fConstants.logger.fatal("MultiFileStoreManager> Unable to create directory structure for the files " + newDir.getName());
            }
            loadStores(oldDir);
        }
        catch (IOException e)
        {
            fConstants.logger.error("MultiFileStoreManager> Error when converting to a cluster wide channel " + myStoreDirectory, e);
        }
        finally
        {
            updateNumberOfEvents();
            updateEarliestTTLCache();
        }
    }

    /**
     * Closes the current ranges and header, renames the directory to <directory>_back_<version>,
     * and recreates an empty directory. It then rebuilds from the backup through loadStores. For
     * example, version 1.0 of /data/chan is moved to /data/chan_back_1.0. Rename or mkdir failures
     * are reported but do not stop the method.
     */
    private void performConversion(double version) throws IOException
    {
        fConstants.logger.log("MultiFileStoreManager> Store conversion started, source version=" + version  + " ,directory=" + myStoreDirectory );
        closeAllStores();
        myStores.clear();

        myStateMap.close();
        myStoreState.close();

        File dir = new File(myStoreDirectory);
        File bkupDir = new File(myStoreDirectory + "_back_" + version);
        fConstants.logger.log("MultiFileStoreManager> Rename directory "+ myStoreDirectory + " to backup "+bkupDir );
        if(!dir.renameTo(bkupDir))
        {
            fConstants.logger.fatal("MultiFileStoreManager> " + myStoreDirectory + " Unable to rename file to " + bkupDir.getName());
            fBaseApplication.getApplication().fileOperationFailure("Unable to rename " + myStoreDirectory + " to " + bkupDir);
        }
        fConstants.logger.log("MultiFileStoreManager>Creating directory "+ myStoreDirectory + " to load from back up");
        if(!dir.mkdirs())
        {
            fConstants.logger.fatal("MultiFileStoreManager> Unable to create directory structure for the files " + dir);
            fBaseApplication.getApplication().fileOperationFailure("Unable to create directory structure for the files " + dir);
        }
        loadStores(bkupDir);
        fConstants.logger.log("MultiFileStoreManager> Store conversion finished, source version=" + version  + " ,directory=" + myStoreDirectory );
    }

    /**
     * Reads the source header into a StateMap and loads the source ranges in their own format. It
     * copies them into new range files in the current directory and writes a current-version
     * header carrying the source width, marker and last key. It then closes the sources and
     * deletes the source directory.
     */
    private void loadStores(File storeDir) throws IOException
    {
        RandomAccessFile storeState = fFile.openRandomAccessFile(new File(storeDir + File.separator + sStateFile), "rw");
        fMemoryMappedBuffer storeMap = new fMemoryMappedBuffer(storeDir.getName(), storeState, sStoreHeaderSize);
        // The source values are copied out before the mapping is closed, because the header is
        // read again later only through this snapshot.
        StateMap sMap = new StateMap(storeMap);
        storeMap.close();
        storeState.close();

        ArrayList<fMultiFileStore> temp = null;
        if (sMap.version == sVersion_1_0)
        {
            temp = loadMultiFileStoreV10(storeDir, myEventsPerStore, false);
        }
        else
        {
            temp = loadMultiFileStore(storeDir, myEventsPerStore, false);
        }

        copyAndCreate(temp);
        fConstants.logger.log("MultiFileStoreManager>Creating state file in the source directory= " + myStoreDirectory
                                   + " ,Spindle=" + sMap.storeSize + " ,storeState=" + sMap.storeState + " ,lastKey=" + sMap.lastEID + " ,version=" + sCurrentVersion);
        myStoreState = fFile.openRandomAccessFile(new File(myStoreDirectory + File.separator + sStateFile), "rw");
        myStateMap = new fMemoryMappedBuffer(myStoreDirectory, myStoreState, sStoreHeaderSize);

        myStateMap.putInt(sStoreSizePos, sMap.storeSize);
        myStateMap.putLong(sStoreStatePos, sMap.storeState);
        myStateMap.putLong(sStoreLastKey, sMap.lastEID);
        myStateMap.position(0);
        myStateMap.putDouble(sStoreVersion, sCurrentVersion);
        myStateMap.flush();

        for (fMultiFileStore file: temp)
        {
            file.close();
        }
        temp.clear();
        fConstants.logger.log("MultiFileStoreManager>Removing files from the directory after migration, dir " + storeDir);
        boolean isError =  delStoreDir(storeDir);
        fConstants.logger.log("MultiFileStoreManager>Removing files from the directory after migration, dir " + storeDir + " , success=" + isError);
    }

    /**
     * Deletes the plain files in the directory, stopping at the first subdirectory or failed
     * delete, then deletes the directory itself unless that happened. It returns true when a file
     * could not be removed.
     */
    boolean delStoreDir(File file)
    {
        boolean isError = false;
        if(file.isDirectory())
        {
            File[] files = file.listFiles();
            if(files != null)
            {
                for (File f: files)
                {
                    if(f.isDirectory() || (!f.delete()))
                    {
                        fConstants.logger.fatal("MultiFileStoreManager> Error when deleting "+ f.getName());
                        isError = true;
                        break;
                    }
                }
            }
        }

        if(isError || (!file.delete()))
        {
            fConstants.logger.fatal("MultiFileStoreManager>Fatal error when deleting old store directory"+file.getName());
        }
        return isError;
    }

    @Override
    protected long eventHolderSizeEstimate()
    {
        return 0L;
    }

    /**
     * Each close failure is logged and the loop moves on. The list itself is left intact, so
     * callers clear it when needed.
     */
    private void closeAllStores()
    {
        for (fMultiFileStoreInterface fstore : myStores)
        {
            try
            {
                fstore.close();
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.error(e);
            }
        }
    }

    private void validateStore()
    {
        //Needs implementing
    }

    /**
     * Returns the first stored key at or above lkey within the range, or end + 1 to signal that
     * the caller should move on. For a range 1000..1999 holding 1005 and 1010, lkey 1007 gives
     * 1010, lkey 500 is raised to 1000 and gives 1005, and lkey 2005 gives 2000.
     */
    private long getFirstKey(long lkey, fMultiFileStoreInterface fstore)
    {
        if (lkey > fstore.getEndKey() || fstore.isEmpty())
        {
            return (fstore.getEndKey() + 1L);
        }
        if (lkey < fstore.getStartKey())
        {
            lkey = fstore.getStartKey();
        }
        lkey = fstore.getNextKey(lkey - 1L);
        if (lkey == -1L)
        {
            lkey = fstore.getEndKey() + 1L;
        }
        return lkey;
    }

    private fMultiFileStoreInterface findStore(long key, boolean create)
    {
        return findStore(key, create, false);
    }

    /**
     * Finds the range containing key; a negative key is treated as 0. The newest range is checked
     * first for the common append case, then the oldest, then a binary search. With
     * allowReturnNull, a key in a gap returns the following range instead of null. With create, a
     * missing range is built with an aligned start and then trimmed so it does not overlap its
     * neighbours.
     */
    private fMultiFileStoreInterface findStore(long key, boolean create, boolean allowReturnNull)
    {
        fMultiFileStore fileStore = null;
        if (key < 0L)
        {
            key = 0L;
        }
        // The default range is the width-aligned block containing the key. For example, key 2537
        // with width 1000 gives 2000..2999.
        long start = key / myEventsPerStore * myEventsPerStore;
        long end = start + myEventsPerStore - 1L;

        int size = myStores.size();
        if (size > 0)
        {
            fMultiFileStore lastStore = myStores.get(size-1);
            // A zero result means the newest range holds the key. A positive result is taken to
            // mean the key lies before that range, so the earlier ranges are searched. Otherwise
            // no range holds it.
            int compare = lastStore.compareTo(key);

            if (compare == 0)
            {
                fileStore = lastStore;
            }
            else if (compare > 0)
            {
                if(myStores.get(0).compareTo(key) == 0)
                {
                    fileStore = myStores.get(0);
                }
                else if(size > 1)
                {
                    fMultiFileStore fstore = null;
                    int insertPoint = PrimitiveLongCollections.binarySearch(myStores, key);
                    if(insertPoint >= 0)
                    {
                        fstore = myStores.get(insertPoint);
                        if(fstore.compareTo(key) == 0)
                        {
                            fileStore = fstore;
                        }
                    }
                    else if(allowReturnNull)
                    {
                        // The absolute search result minus one equals the insertion point, which
                        // selects the first range after the gap.
                        int position = Math.abs(insertPoint) - 1;
                        fileStore = myStores.get(position);
                    }
                }
                else if(allowReturnNull)
                {
                    fileStore = myStores.get(0);
                }
            }
        }

        try
        {
            if ((fileStore == null) && (create))
            {
                if (myStores.size() > 0)
                {
                    if (key < myStores.get(0).getStartKey())
                    {
                        start = key / myEventsPerStore * myEventsPerStore;
                        end = start + myEventsPerStore - 1L;
                    }
                    else if (key > myStores.get(myStores.size() - 1).getEndKey())
                    {
                        start = key / myEventsPerStore * myEventsPerStore;
                        if (start < myStores.get(myStores.size() - 1).getEndKey())
                        {
                            // A range after the newest one starts just past its end when the
                            // aligned start would overlap it. For example, with a reloaded range
                            // 0..1499 and width 1000, key 1700 gets 1500..2499.
                            start = myStores.get(myStores.size() - 1).getEndKey() + 1L;
                        }
                        end = start + myEventsPerStore - 1L;
                    }
                    else
                    {
                        int pos = PrimitiveLongCollections.binarySearch(myStores, key);
                        pos = Math.abs(pos + 1);
                        // A key between two ranges gets an aligned start raised past the previous
                        // range's end and an end cut before the next range's start. With ranges
                        // 0..999 and 2600..3599 and width 1000, key 2500 gets 2000..2599.
                        start = key / myEventsPerStore * myEventsPerStore;
                        if (start < myStores.get(pos - 1).getEndKey())
                        {
                            start = myStores.get(pos - 1).getEndKey() + 1L;
                        }
                        end = start + myEventsPerStore - 1L;
                        if (end > myStores.get(pos).getStartKey())
                        {
                            end = myStores.get(pos).getStartKey() - 1L;
                        }
                    }
                }
                if (Constants.sDebug)
                {
                    fConstants.logger.log("MultiFileStoreManager> No store for Key " + key + " Adding store with  startKey=" + start + ", endKey=" + end
                            + ", eventPerSpindle " + myEventsPerStore + ", fileName=" + myStoreDirectory + File.separator + key + ".mem");
                }
                // The file is named after the key, not the aligned start; on reload the store takes
                // its key range from its own header, not from the name.
                fileStore = new fMultiFileStoreMaxByte(start, end,
                                                          myStoreDirectory + File.separator + key + ".mem",
                                                          myFactory, myTTL, myListener, myDiskOnly, myCacheType);
                fileStore.setEnableAutoPurge(myEnableAutoPurge);
                // The new range is inserted at its sorted position. If a range is found already
                // covering the key, a fatal failure is reported and the new range is not added to
                // myStores, though it is still returned.
                int insertPoint = PrimitiveLongCollections.binarySearch(myStores, key);
                if (insertPoint >= 0)
                {
                    fConstants.logger.fatal("MultiFileStoreManager> Store already exist for " +key+ " Store Details " + myStores.get(insertPoint));
                    fBaseApplication.getApplication().fileOperationFailure("MultiFileStoreManager> Store already exist for " +key+ " Store Details " + myStores.get(insertPoint));
                }
                else
                {
                    myStores.add(-(insertPoint) - 1, fileStore);
                }
            }
            else if(Constants.sDebug)
            {
                fConstants.logger.log("MultiFileStoreManager> Store found for  Key " +key+ " Store Details" + ((fileStore != null) ? fileStore.toString() : ""));
            }
        }
        catch (IOException e)
        {
            checkIOException(e);
            fConstants.logger.warn(e);
        }
        return fileStore;
    }

    /**
     * Purges one key, locating its range by lookup.
     */
    private int purgeEvents(long evtKey, boolean checkKey,boolean checkEmpty)
    {
        return purgeEvents(null,null,evtKey,checkKey,checkEmpty);
    }

    /**
     * Purges the key from the given range, or the looked-up one, and returns 1 if it was present
     * or 0 otherwise. With checkEmpty, an emptied range is shrunk when the last key lies strictly
     * inside its bounds, since it is still receiving keys. Otherwise it is removed and deleted.
     * For range 2000..2999, last key 2500 shrinks it and last key 3100 deletes it. The counter is
     * lowered by the delete listener, not here.
     */
    private int purgeEvents(fMultiFileStoreInterface fstore, fBaseEvent evt, long key, boolean checkKey,boolean checkEmpty)
    {
        int ret = 0;
        if (fstore == null)
        {
            fstore = findStore(key, false);
        }
        try
        {
            if (fstore != null)
            {
                if (fstore.contains(key))
                {
                    fstore.purge(key, evt, checkKey);
                    ret = 1;
                }
                if (checkEmpty && fstore.isEmpty())
                {
                    if ((fstore.getStartKey() < getLastKey()) && (getLastKey() < fstore.getEndKey()))
                    {
                        fstore.shrink();
                    }
                    else
                    {
                        myStores.remove(fstore);
                        fstore.delete();
                    }
                }
            }
        }
        catch (IOException e)
        {
            checkIOException(e);
            fConstants.logger.log(e);
        }
        return ret;
    }

    /**
     * An empty range is removed only while more than one exists, so myStores never drops to zero
     * through this path. It is taken out of the list before its files are deleted.
     */
    private boolean checkForEmptyStore(fMultiFileStoreInterface fstore)
    {
        if ((myStores.size() > 1) && (fstore.isEmpty()))
        {
            try
            {
                myStores.remove(fstore);
                fstore.delete();
                return true;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    /**
     * Same rule, but removal goes through the caller's iterator so an ongoing loop over myStores
     * stays valid.
     */
    private boolean checkForEmptyStore(fMultiFileStoreInterface fstore, Iterator<fMultiFileStore> iter)
    {
        if ((myStores.size() > 1) && (fstore.isEmpty()))
        {
            try
            {
                iter.remove();
                fstore.delete();
                return true;
            }
            catch (IOException e)
            {
                checkIOException(e);
                fConstants.logger.warn(e);
            }
        }
        return false;
    }

    /**
     * Stops as soon as a single range remains, matching the rule in checkForEmptyStore.
     */
    private void scanForEmptyStores()
    {
        if (myStores.size() > 1)
        {
            for (Iterator<fMultiFileStore> iter = myStores.iterator(); (iter.hasNext()) && (myStores.size() > 1);)
            {
                fMultiFileStoreInterface fstore = iter.next();
                checkForEmptyStore(fstore, iter);
            }
        }
    }

    /**
     * Appends every range's events, including purged ones, to the list, passing the bitset through
     * to each range. It returns the list's total size, counting entries that were already in it.
     */
    int getEventsIncludingPurged(ArrayList<fBaseEvent> list, BitSet purgedEvents) throws IOException
    {
        for (Iterator<fMultiFileStore> iter = myStores.iterator(); iter.hasNext();)
        {
            fMultiFileStore fstore = iter.next();
            fstore.getAllIncludingPurged(list, purgedEvents);
        }
        return list.size();
    }

    /**
     * Walks every range from its start key and hands each readable event to the base manager. An
     * event that fails to load is logged and deleted from its range, and the walk continues with
     * the next key.
     */
    private void reloadEvents() throws IOException
    {
        fBaseEvent evt = null;
        for(fMultiFileStoreInterface fstore : myStores)
        {
            long key = fstore.getStartKey();
            while(key != -1)
            {
                try
                {
                    evt = fstore.get(key);
                    if(evt != null)
                    {
                        super.add(evt);
                    }
                    key = fstore.getNextKey(key);
                }
                catch (Exception e)
                {
                    fConstants.logger.error("MultiFileStoreManager> " + myStoreDirectory + " Unable to reload event for key:" + key + ", skipping over for next key, exp ", e);
                    fstore.delete(key);
                    key = fstore.getNextKey(key);
                }
            }
        }
    }

    /**
     * Orders ranges by start key. The sign of the difference is mapped to -1, 0 or 1 because a
     * long cannot be returned as an int directly.
     */
    private static class StoreComparator implements Comparator<fMultiFileStoreInterface>, Serializable
    {
        public int compare(fMultiFileStoreInterface store1, fMultiFileStoreInterface store2)
        {
            long val = store1.getStartKey() - store2.getStartKey();
            if (val < 0L)
            {
                return -1;
            }
            else if (val > 0L)
            {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Accepts range files ending in .mem but never the state file, which shares that suffix.
     */
    private static class FileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            return ((!name.equals(sStateFile)) && (name.endsWith(".mem")));
        }
    }

    /**
     * Passed to every range at creation, and called by a range for each key it purges. It releases
     * the memory charge and forwards the delete to the base manager when it is interested. It also
     * tells the recovery listener, clears the key, and reports auto-purged keys. The event counter
     * is lowered here rather than in the purge methods.
     */
    private class MultiFileStoreDeleteListener implements fMultiFileStoreDeleteListener
    {
        public boolean hasInterest()
        {
            return hasDeleteInterest();
        }

        public void purgingEvent(long key, fBaseEvent evt, boolean checkKey)
        {
            if (evt != null)
            {
                if ((!evt.isPersistant()) && (!myDiskOnly))
                {
                    decrementMemoryUsage(evt);
                }

                if (hasDeleteInterest())
                {
                    fMultiFileStoreManager.super.del(evt, checkKey);
                }
            }

            if(myRecoveryListener != null)
            {
                myRecoveryListener.delEvent(key);
            }

            clearKey(key);

            // checkKey false marks a purge the manager did not request per key, such as expiry.
            // Only those are reported to the auto-delete listener, as a one-key range.
            if ((!checkKey) && (myEnableAutoPurge) && (autoDelListener != null))
            {
                autoDelListener.eventsDeletedByManagementTask(key, key);
            }
            myNumberOfEvents -= 1L;
        }
    }

    /**
     * A read-only snapshot of a state header's four slots, used by loadStores to carry a source
     * directory's values into the rebuilt header.
     */
    public static class StateMap
    {
        final long storeState;
        final int storeSize;
        final long lastEID;
        final double version;

        public StateMap(fMemoryMappedBuffer storeMap)
        {
            storeState   = storeMap.getLong(sStoreStatePos);
            storeSize    = storeMap.getInt(sStoreSizePos);
            lastEID      = storeMap.getLong(sStoreLastKey);
            version = storeMap.getDouble(sStoreVersion);
        }
    }
}
