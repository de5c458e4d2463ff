package com.zalvavio.foundation.memory;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.logger.fLogLevel;
import com.zalvavio.foundation.threads.fThread;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 
 * This class provides the base memory management structure within Realms.
 * <p>
 * This is a singleton and must be acquired using the getInstance() method.
 * <p>
 * Users of the class add fMemoryUser classes using the addMemoryUser method. This manager will monitor the usage of memory against a predefined
 * threshold and iterate over the entrants until there is enough free memory.
 */
public final class fMemoryManager extends fThread
{
    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialisation
     * guarantees it is built once even with concurrent callers. Building it also starts the
     * monitor thread.
     */
    private final static class MemoryManagerHelper {
        private final static fMemoryManager INSTANCE = new fMemoryManager();
    }

    public final static fMemoryManager getInstance() {
        return MemoryManagerHelper.INSTANCE;
    }

    /**
     * Static and read by the constructor, so it only decides the initial monitor if set before the
     * first getInstance call. Later changes go through setWeakReferenceEnabled.
     */
    private static boolean enableWeakReferenceCleanup = false;

    private static final long MEGABYTE = (1024L * 1024L);

    // Retry allocation up to 3 times

    private static final int                       sMyRetryCount       = 3;

    /**
     * Event codes passed to every fMemoryTrigger.update. They are boxed Longs so a trigger can
     * check them with instanceof before unboxing.
     */
    final static Long                              UpdateEvent         = 0L;
    final static Long                              OutOfMemoryEvent    = 1L;

    /**
     * Sleep between monitor passes in run(). It is read on every loop, so setScheduledDelay takes
     * effect from the next pass.
     */
    private static int                              sDelayTime = 2000;                                 // 2.0 second

    /**
     * Copy-on-write lists let the monitor thread iterate users and triggers while other threads
     * add or remove entries, with no locking and no ConcurrentModificationException.
     */
    private final Collection<fMemoryTrigger>               myTriggers;
    private final Collection<fMemoryUser>                  myUsers;

    /**
     * Both are derived in updateValues. Total is the larger of the defined ceiling and the current
     * heap size, and free is adjusted to that total.
     */
    private long                                   myTotalMemory, myFreeMemory;

    private long                                   myLastRunTime;

    /**
     * Ceiling set through setMaxMemory. The constructor seeds it with Runtime.maxMemory.
     */
    private long                                   myDefinedMemory     = 0;

    private fRunTime                               myRuntime;

    /**
     * Set by outOfMemoryHandler and consumed by execute, which then asks every user to release and
     * clears it.
     */
    private boolean                                myOutOfMemExc       = false;

    /**
     * Incremented at the end of each execute. outOfMemoryHandler waits for it to change as the
     * sign that a pass has finished.
     */
    private long                                   myRunCount          = 0;
    /**
     * Tick after which the next periodic GC and free-memory log is due. Starting at 0 makes the
     * first pass do it.
     */
    private long                                   myIdleCounter       = 0;

    private long                                   myLastLog           = 0;                           //The time we last logged
    private long                                   myLastDirectLog     = 0;                           //The time we last logged for direct memory

    private long                                   myOutOfMemoryErrors = 0;
    /**
     * Tick of the last full OOME analysis. It limits that analysis to once every 10 seconds.
     */
    private long                                   myLastOOME          = 0;
    private int                                          myOutOfMemoryExceptions = 0;

    private long                                   myWarningThreshold;
    private long                                   myEmergencyThreshold;

    private static final long                             sTB                 = 1024L * 1024L * 1024L * 1024L;
    private static final long                             sGB                 = 1024L * 1024L * 1024L;
    private static final long                             sMB                 = 1024L * 1024L;
    private static final long                             sKB                 = 1024L;

    /**
     * Instance fields despite the s prefix. They are fractions of total memory, e.g. 0.85, not
     * percentages.
     */
    private float                                  sWarningPercent     = 0.85f;
    private float                                  sEmergencyPercent   = 0.95f;

    /**
     * The monitor is held only weakly, so it is collectable as soon as it is created and its
     * finalizer runs after a GC.
     */
    private WeakReference<MemoryMonitor> myJVMMemoryMonitor;

    private boolean                                runThread;

    private boolean                                threadExit;

    DirectMemoryMonitor directMemMonitor;
    
    /**
     * Order matters: fRunTime and directMemMonitor must exist before setMaxMemory, because
     * updateValues uses both. The lists must exist before start() hands control to the thread.
     */
    private fMemoryManager()
    {
        super();
        if (enableWeakReferenceCleanup ){
            myJVMMemoryMonitor = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(this));
        }
        myRuntime = new fRunTime();
        directMemMonitor = new DirectMemoryMonitor(sWarningPercent, myRuntime.maxMemory());
        runThread = true;
        threadExit = false;
        myLastRunTime = fTimer.getTicks();
        myLastLog = fTimer.getTicks();
        myLastDirectLog = fTimer.getTicks();  

        myTriggers = new CopyOnWriteArrayList<fMemoryTrigger>();
        myUsers = new CopyOnWriteArrayList<fMemoryUser>();
        // Runs updateValues, filling the total, free and threshold fields before the thread
        // starts.
        setMaxMemory(myRuntime.maxMemory());
        setName("MemoryManagement");
        // Daemon, so this thread alone never keeps the JVM alive.
        setDaemon(true);
        start();
    }

    /**
     * Check whether garbage collection has been flagged, which will call the applications System.gc(). Defaults to false, set to true
     * to activate.
     * <p>
     * <b>WARNING:</b> Calling System.gc() can be an expensive operation.
     * 
     * @return true if GC is set
     */
    public final boolean isEnableGC() {
        return myRuntime.enableGC;
    }
    
    /**
     * Flag whether garbage collection should be called. True will set this flag.
     * <p>
     * <b>WARNING:</b> Calling System.gc() can be an expensive operation.
     * 
     * @param aFlag
     *            true or false
     */
    public final void setEnableGC(final boolean aFlag) {
        myRuntime.enableGC = aFlag;
        myRuntime.originalGCFlag = aFlag;
        log(fLogLevel.LOG, "Setting explicit GC to " + myRuntime.enableGC);
    }

    /**
     * Adds a memory user to the memory system. This user will be notified when the system is under memory stress.
     * 
     * @param aUser
     *            The memory user
     */
    public void addMemoryUser(final fMemoryUser aUser)
    {
        myUsers.add(aUser);
    }

    /**
     * Removes the memory user from the memory system.
     * 
     * @param aUser
     *            The memory user
     */
    public void delMemoryUser(final fMemoryUser aUser)
    {
    	myUsers.remove(aUser);
    }

    /**
     * The number of out of memory errors seen so far
     * 
     * @return The error count
     */
    public final long getOutOfMemoryErrors()
    {
        return myOutOfMemoryErrors;
    }

    /**
     * Always returns this fixed label. The value given to setName in the constructor is not read
     * here.
     */
    @Override
    public final String getName()
    {
        return "Memory Manager";
    }

    /**
     * @return The number of out of memory exceptions handled
     */
    public final long getOutOfMemoryExceptions()
    {
        return myOutOfMemoryExceptions;
    }

    /**
     * @return the total memory available for use
     */
    public final long getTotalMemory()
    {
        return myTotalMemory;
    }

    /**
     * Handler called when a Out Of Memory error is taken by the client. Scheduler jobs should called this in response to a out of memory so the scheduler can manage
     * and release the memory
     */
    public final void outOfMemoryHandler()
    {
        // Blocks the caller until the monitor thread finishes one execute pass, which sees
        // myOutOfMemExc. Polls every 10 ms. After every 100 polls (about 1 s) it runs finalization
        // and a full GC. It gives up after 10 such rounds, about 10 s.
        myOutOfMemoryErrors++;
        final long vCurrent = myRunCount;
        myOutOfMemExc = true;

        // vCounter1 counts 10 ms sleeps, and vCounter10 counts completed rounds of 100 sleeps.
        int vCounter1 = 0;
        int vCounter10 = 0;
        while (vCurrent == myRunCount)
        {
            try
            {
                Thread.sleep(10);
                if (++vCounter1 == 100)
                {
                    vCounter10++;
                    vCounter1 = 0;
                    myRuntime.completeFreeAndGC();
                }
                if (vCounter10 == 10)
                {
                    fConstants.logger.log("MemoryManager: Exceeded 10 second delay waiting on memory manager to release memory");
                    return;
                }
            }
            catch (final Exception e)
            {
            }
        }
    }

    /**
     * Allocate a byte array of the given size
     * @param aSize
     * @return Byte Array
     */
    public final byte[] allocateBuffer(final int aSize){
      // No retry here: an OutOfMemoryError goes straight to the caller.
      return new byte[aSize];
    }

    /**
     * Allocate a byte array of the given size and use the exception handler if the allocation throws an OOME.
     * @param aSize
     * @param aHandler
     * @return Byte Array
     */
    public final byte[] allocateBuffer(final int aSize, final fMemoryExceptionHandler aHandler)
    {
        // Up to sMyRetryCount (3) attempts. After each failure the handler is told first, then the
        // caller waits in outOfMemoryHandler, so the worst case is about 30 s before giving up.
        byte[] vBuf = null;
        int vCounter = 0;

        while (vBuf == null && vCounter < sMyRetryCount)
        {
            try
            {
                vBuf = new byte[aSize];
            }
            catch (final OutOfMemoryError t)
            {

                // The handler is optional; null skips it.
                if (aHandler != null)
                {
                    aHandler.handleMemoryException(t);
                }
                vCounter++;
                outOfMemoryHandler();
            }
        }
        if (vBuf == null)
        {
            // All attempts failed: log the analysis, report to the application, then throw a new
            // OutOfMemoryError carrying the size. The caught error is not chained.
            handleOutOfMemoryException(null);
            NumberFormat nf = NumberFormat.getInstance();
            fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + nf.format(aSize) + " bytes");
            throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate buffer of size " + nf.format(aSize) + " bytes");
        }
        return vBuf;
    }

    /**
     * Release an existing byte array
     * @param aBuffer
     */
    public void release(final byte[] aBuffer){
    }

    /**
     * Allocate a object array for the given size
     */
    public final Object[] allocateObjectArray(final int aSize)
    {
        // Same retry policy as allocateBuffer, without a handler.
        Object[] vBuf = null;
        int vCounter = 0;
        while (vBuf == null && vCounter < sMyRetryCount)
        {
            try
            {
                vBuf = new Object[aSize];
            }
            catch (final OutOfMemoryError t)
            {
                vCounter++;
                outOfMemoryHandler();
            }
        }
        if (vBuf == null)
        {
            handleOutOfMemoryException(null);
            NumberFormat nf = NumberFormat.getInstance();
            fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " + nf.format(aSize));
            throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " + nf.format(aSize));
        }
        return vBuf;
    }

    /**
     * Allocate an array of the given component type and size, with the same retry policy as
     * allocateObjectArray(int)
     */
    @SuppressWarnings("unchecked")
    public final <T> T[] allocateObjectArray(final int aSize, final Class<?> aType)
    {
        T[] vBuf = null;
        int vCounter = 0;
        while (vBuf == null && vCounter < sMyRetryCount)
        {
            try
            {
                vBuf = (T[]) java.lang.reflect.Array.newInstance(aType, aSize);
            }
            catch (final OutOfMemoryError t)
            {
                vCounter++;
                outOfMemoryHandler();
            }
        }
        if (vBuf == null)
        {
            handleOutOfMemoryException(null);
            NumberFormat nf = NumberFormat.getInstance();
            fBaseApplication.getApplication().memoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " + nf.format(aSize));
            throw new OutOfMemoryError("MemoryManager : FATAL OOME, Failed to allocate object buffer of size " + nf.format(aSize));
        }
        return vBuf;
    }

    /**
     * Return the avaiable free memory for Realms MemoryManager
     */
    public long getFreeMemory()
    {
        return myFreeMemory;
    }

    /**
     * Set the define maximum for the Realm MemoryManager
     * 
     * @param aDefinedMemory
     */
    public final void setMaxMemory(final long aDefinedMemory)
    {
        // Recomputes total, free and both thresholds at once.
        myDefinedMemory = aDefinedMemory;
        updateValues();
    }

    /**
     * Shutdown this regular monitor task
     */
    public void shutdown()
    {
        // Waits at most 20 x 100 ms = 2 s for run() to set threadExit, then returns either way. A
        // thread in its 2 s default sleep can use up that whole wait.
        runThread = false;
        for(int i=0; !threadExit && i < 20; i++)
        {
            try
            {
                Thread.sleep(100);
            }
            catch(InterruptedException e)
            {
            }
        }
    }

    /**
     * @return The Warning threshold in percent
     */
    public final float getWarningThreshold()
    {
        return sWarningPercent;
    }

    /**
     * @return The Emergency threshold in percent
     */
    public final float getEmergencyThreshold()
    {
        return sEmergencyPercent;
    }
    
    /**
     * Set the General Warning threshold fraction, above which the memory manager starts garbage
     * collection and attempts to free memory for Realms internal classes.
     * 
     * @param aPercent
     *            Threshold as a fraction of the total memory
     */
    public final void setWarningThreshold(final float aPercent)
    {
        // No range check. execute compares free memory with total minus this fraction of total.
        sWarningPercent = aPercent;
        updateValues();
    }

    /**
     * Set the Emergency threshold fraction, above which the memory manager forces memory users to release
     * memory for Realms internal classes.
     * 
     * @param aPercent
     *            Threshold as a fraction of the total memory
     */
    public final void setEmergencyThreshold(final float aPercent)
    {
        // Free memory below total minus this fraction of total makes execute pass force=true to
        // users.
        sEmergencyPercent = aPercent;
        updateValues();
    }
    
    /**
     * @return The delay between executions of the memory manager
     */
    public static int getScheduledDelay()
    {
        return sDelayTime;
    }
    
    /**
     * Set the time in milliseconds for the schedular delay. Default is 2000 milliseconds
     * 
     * @param aDelay
     *            Delay between executions in milliseconds
     */
    public static void setScheduledDelay(final int aDelay)
    {
        // Static; the monitor thread picks it up from its next sleep.
        sDelayTime = aDelay;
    }

    /**
     * @return The execute delay time
     */
    public final long reSchedule()
    {
        return sDelayTime;
    }

    /**
     * Gets the current memory usage by taking the total and free memory, we then figure out how much of the total memory we are currently using
     * and return this as a percentage.
     * <p>
     * 100 - (Free mem / (Total memory / 100))
     * 
     * @return A percentage of used memory of the heap
     */
    public final long currentUsage()
    {
        updateValues();
        // Integer arithmetic. E.g. total 1,000,000,000 and free 150,000,000 gives 100 -
        // 150000000/10000000 = 85.
        return 100 - (myFreeMemory / (myTotalMemory / 100));
    }

    /**
     * Gets the current memory warning threshold value, this is (mem * warning percent)
     *
     */
    public final long getWarningMemoryThreshold()
    {
        return myWarningThreshold;
    }

    /**
     * Gets the current memory emergency threshold value, this is (mem * emergency percent)
     *
     */
    public final long getEmergencyMemoryThreshold()
    {
        return myEmergencyThreshold;
    }

    /**
     * Uses the current heap size, not the JVM maximum. If the defined ceiling is larger, room the
     * heap can still grow into counts as free. E.g. ceiling 4 GB and heap 1 GB with 200 MB free:
     * used 800 MB, total 4 GB, free 3.2 GB, warning threshold 3.4 GB at 0.85.
     */
    private void updateValues()
    {  
        // Direct memory figures are refreshed together with the heap figures.
        directMemMonitor.update();
        final long vMyFreeMemory = myRuntime.freeMemory();
        final long vMyMaxMemory = myRuntime.totalMemory();
        
        if (myDefinedMemory > vMyMaxMemory)
        {
            final long vUsed = vMyMaxMemory - vMyFreeMemory;
            myTotalMemory = myDefinedMemory;
            myFreeMemory = myTotalMemory - vUsed;
        }
        else
        {
            myTotalMemory = vMyMaxMemory;
            myFreeMemory = vMyFreeMemory;
        }
        myWarningThreshold = (long) (myTotalMemory * sWarningPercent);
        myEmergencyThreshold = (long) (myTotalMemory * sEmergencyPercent);
    }
    
    
    /**
     * Handles the out of memory exception. Logs a memory analysis (at most once every 10 seconds), requests garbage collection
     * and notifies the memory triggers.
     * 
     * @param e
     *            The JVM thrown out of memory exception
     */
    public final void handleOutOfMemoryException(final Throwable e)
    {
        myOutOfMemoryExceptions++;
        // The full analysis is logged at most every 10 s; other calls only request a GC. The
        // counter, trigger notification and sleep happen on every call.
        if (myLastOOME + 10000 < fTimer.getTicks())
        {
            myLastOOME = fTimer.getTicks();
            if (e != null)
            {
                fConstants.logger.log(e);
            }
            log(fLogLevel.LOG, "Out Of Memory Exception has been raised by the JVM, will attempt to produce memory analysis");
            log(fLogLevel.LOG, "Thread name which raised exception : " + Thread.currentThread().getName());
            log(fLogLevel.LOG, "Current number of threads          : " + Thread.activeCount());
            log(fLogLevel.LOG, "Current Memory usage : " + currentUsage() + "%");
            log(fLogLevel.LOG, "Current Heap Size    : " + myRuntime.totalMemory());
            log(fLogLevel.LOG, "Current Free Size    : " + myRuntime.freeMemory());
            log(fLogLevel.LOG, "Requesting Garbage Collection");
            // gc() only collects while enableGC is on, either set explicitly or through
            // setOverride.
            myRuntime.gc();
            log(fLogLevel.LOG, "Current Memory usage : " + currentUsage() + "%");
            log(fLogLevel.LOG, "Current Heap Size    : " + myRuntime.totalMemory());
            log(fLogLevel.LOG, "Current Free Size    : " + myRuntime.freeMemory());
            // Only users holding more than 1 MB are listed.
            log(fLogLevel.LOG, "Scanning Memory users with a threshold of " + (MEGABYTE));
            for (final fMemoryUser entry : myUsers)
            {
                if (entry.getMemoryUsage() > (MEGABYTE))
                {
                    log(fLogLevel.LOG, "  " + entry.getName() + " is currently using " + entry.getMemoryUsage());
                }
            }
        }
        else
        {
            log(fLogLevel.LOG, "Requesting Garbage Collection");
            myRuntime.gc();
        }
        // Triggers on the outOfMemory parameter refresh their value on this event.
        for (final fMemoryTrigger entry : myTriggers)
        {
            entry.update(OutOfMemoryEvent);
        }
        try
        {
            // Every call holds the calling thread for one second, including on the allocation
            // failure path.
            Thread.sleep(1000);
        }
        catch (final Exception e2)
        {
        }
    }

    private void log(final fLogLevel aLevel, final String aMessage)
    {
        // Logging is suppressed entirely while no memory user is registered.
        if (myUsers.size() > 0 && fConstants.logger.canLog(aLevel))
        {
            fConstants.logger.report(aLevel, "MemoryManager: " + aMessage);
        }
    }

    /**
     * Static flag that when enabled will ensure that the monitor structure used by Java to notify off the garbage collection not present in Realms is enabled, turning this on will ensure that
     * any bit of memory using Realms will be released when requested.
     * 
     * @return Whethe the periodic memory cleanup is enabled for the whole Realms engine.
     */
    public final boolean isWeakReferenceEnabled()
    {
        return enableWeakReferenceCleanup;
    }

    /**
     * Enable this to have clean up of the structure used when the master engine manager is collected. Default is false
     * <p>
     * If set to true then any runing instance of the engine will be cleaned up whenever the java garbage collector runs.
     * <p>
     * For very short lived Realms Engine controlled applications (Such as JUnit tests and the like) this will force a complete cleanup of ALL Realms Engine memory usage at the next garbage collection.
     *
     * @param aEnableWeakReferenceCleanup 
     */
    public final void setWeakReferenceEnabled(boolean aEnableWeakReferenceCleanup)
    {
        // Acts only on a change. Disabling leaves the current monitor in place: its finalizer
        // still calls users once, but does not re-arm.
        if(enableWeakReferenceCleanup != aEnableWeakReferenceCleanup)
        {
            if(aEnableWeakReferenceCleanup)
            {
                enableWeakReferenceCleanup = true;
                myJVMMemoryMonitor = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(this));
            }
            else
            {
                enableWeakReferenceCleanup = false;
            }

        }
    }

    /**
     * Wraps Runtime. gc() does nothing unless enableGC is set, while completeFreeAndGC always
     * collects.
     */
    public class fRunTime
    {
        private final Runtime myRuntime;
        private boolean enableGC         = false;
        private boolean originalGCFlag   = false;

        fRunTime()
        {
            myRuntime = Runtime.getRuntime();
        }

        long maxMemory()
        {
            return myRuntime.maxMemory();
        }

        public final long freeMemory()
        {
            return myRuntime.freeMemory();
        }

        public final long totalMemory()
        {
            return myRuntime.totalMemory();
        }

        /**
         * Restores the value saved by setOverride once execute finds memory back under both
         * thresholds.
         */
        void resetOverride()
        {
            if (enableGC && !originalGCFlag)
            {
                enableGC = originalGCFlag;
                fMemoryManager.this.log(fLogLevel.LOG, "Resetting overriding for GC disable flag.");
            }
        }

        /**
         * Turns GC on while memory is under pressure and records the prior value. Does nothing
         * when GC is already on.
         */
        void setOverride()
        {
            if (!enableGC)
            {
                originalGCFlag = enableGC;
                enableGC = true;
                fMemoryManager.this.log(fLogLevel.LOG, "Overriding GC disable flag due to memory usage");
            }
        }

        public void gc()
        {
            if (enableGC)
            {
                myRuntime.gc();
                fMemoryManager.this.log(fLogLevel.INFO, "Called System GC to force memory to be released");
            }
        }

        /**
         * Runs finalization and a collection regardless of enableGC.
         */
        void completeFreeAndGC()
        {
            fMemoryManager.this.log(fLogLevel.LOG, "FATAL: Memory allocation has raised OOME, attempting to release and free objects.");
            System.runFinalization();
            myRuntime.gc();
        }
    }
    
    /**
     * Reachable only through a weak reference, so a GC collects it and runs finalize. That asks
     * every user to release with force, because free memory is always below Long.MAX_VALUE. If
     * cleanup is still enabled it then creates a replacement, so the next GC fires again. The call
     * can still be skipped by the 100 ms rate limit in callMemoryUsers.
     */
    public static class MemoryMonitor {
        private fMemoryManager myManager;

        MemoryMonitor(fMemoryManager manager) {
            myManager = manager;
        }

        @Override
        public void finalize() throws Throwable {
            myManager.callMemoryUsers(Long.MAX_VALUE, true);
            super.finalize();
            if(enableWeakReferenceCleanup)
            {
                myManager.myJVMMemoryMonitor = new WeakReference<fMemoryManager.MemoryMonitor>(new MemoryMonitor(myManager));                
            }
        }
    }

    @Override
    public final void run()
    {
        // Each pass sleeps first, so the first check comes one delay after start. A Throwable from
        // execute is logged and the loop carries on. The finally block lets shutdown stop waiting.
        try{
            while (runThread)
            {
                try
                {
                    Thread.sleep(sDelayTime);
                    // Rechecked after the sleep so a shutdown during the sleep skips the final
                    // pass.
                    if (runThread){
                        execute();
                    }
                    
                }
                catch (final Throwable e)
                {
                    fConstants.logger.warn(e);
                }
            }
        } finally {
            threadExit = true;
        }
    }

    /**
     * The main excution loop, checks the current memory usage and if over the warning usage then start calling memory users asking them to release memory that they hold.
     * <p>
     * Should memory still be above the threashold then it will then ask ALL memory users to release all memory.
     * 
     */
    public final void execute()
    {
        updateValues();
        boolean myRun = false;

        final long vFreeBefore = myFreeMemory;
        final long vTS = System.currentTimeMillis();

        // E.g. total 1 GB at 0.85 warning: act when free drops below about 150 MB. Force release
        // when free is below about 50 MB at 0.95 emergency.
        if (myFreeMemory < (myTotalMemory - myWarningThreshold))
        {
            myRun = true;
            myRuntime.setOverride();
            // The target is the free amount at the warning line: total minus the warning
            // threshold.
            callMemoryUsers(myTotalMemory - myWarningThreshold, myFreeMemory < (myTotalMemory - myEmergencyThreshold));
            myRuntime.gc();
            gcFlagCheck(vFreeBefore, vTS);
        }
        else if(directMemMonitor.isThresholdExeeded())
        {
            myRun = true;
            final long vDirectFreeBefore = directMemMonitor.getFree();
            myRuntime.setOverride();
            myRuntime.gc();
            gcFlagCheckDirect(vDirectFreeBefore);
        }
        else
        {
            myRuntime.resetOverride();
        }        
        
        // A pending OOME request is served only on a pass that released nothing else. It targets
        // the full total, so every user is asked unless rate limited.
        if (myOutOfMemExc && !myRun)
        {
            myRuntime.setOverride();
            callMemoryUsers(myTotalMemory, true);
            myOutOfMemExc = false;
        }
        // Every 30 s regardless of pressure: GC (when enabled) and a before/after free memory log.
        if (myIdleCounter < fTimer.getTicks())
        {
            myRuntime.gc();
            updateValues();
            log(fLogLevel.LOG, "Monitor: Memory Free, Before " + memoryToString(vFreeBefore) + ", After " + memoryToString(myFreeMemory));
            myIdleCounter = fTimer.getTicks() + 30000;
        }
        // Releases waiters in outOfMemoryHandler. Triggers then read the values this pass
        // computed.
        myRunCount++;
        for (final fMemoryTrigger entry : myTriggers)
        {
            entry.update(UpdateEvent);
        }
    }
        
    /**
     * Logs at most every 10 s. Figures are whole MB via integer division by 1048576.
     */
    private void gcFlagCheckDirect(long anOldFree)
    {
        if (myLastDirectLog + 10000 < fTimer.getTicks())
        {
            myLastDirectLog = fTimer.getTicks();
            updateValues();
            log(fLogLevel.ERROR, "DirectMemory: Warning threshold reached. Free before: "+(anOldFree/1048576)+"MB, after: "+(directMemMonitor.getFree()/1048576)+"MB");            
        }

    }
    
    /**
     * Logs the low free memory state, at most once every 10 seconds.
     * 
     */
    private void gcFlagCheck(long anOldFree, long aStart)
    {
        // Logs at most every 10 s. The message depends on whether GC is currently enabled.
        if (myLastLog + 10000 < fTimer.getTicks())
        {
            myLastLog = fTimer.getTicks();
            updateValues();
            if (!myRuntime.enableGC)
            {
                log(fLogLevel.LOG, "Warning, Low free memory detected, " + memoryToString(myFreeMemory) + ", this may lead to out of memory exceptions if not handled.");
            }
            else
            {
                log(fLogLevel.LOG, "Memory usage exceeds " + sWarningPercent * 100 + "%, Free memory before = " + memoryToString(anOldFree) + ", After = " + memoryToString(myFreeMemory) + " Time taken(ms) " + (System.currentTimeMillis() - aStart));
            }
        }
    }
    
    /**
     * This is called during the main runtime and will, if more than 5 seconds (100 milliseconds when forced) has lapsed in execution, call that memory user requesting it
     * release memory in order to free up at least the passed in free target.
     * 
     * @param aFreeTarget
     *            How much space in bytes is required
     * @param aForce
     *            Whether to release all possible memory
     */

    public final boolean callMemoryUsers(final long aFreeTarget, final boolean aForce)
    {
        // Rate limit: unforced calls run at most once per 5 s, forced ones once per 100 ms. A
        // skipped call returns false without touching users. myLastRunTime starts at construction
        // time, so an unforced call in the first 5 s is skipped.
        final long vT = fTimer.getTicks();
        long vDelayTime = 5000; // Delay for 5 seconds between unforced runs
        if (aForce)
        {
            vDelayTime = 100;
        }

        if (myLastRunTime + vDelayTime > vT)
        {
            return false;
        }

        myRuntime.gc();
        log(fLogLevel.DEBUG, "Monitor: Memory Free, Target " + memoryToString(aFreeTarget) + ", Current " + memoryToString(myRuntime.freeMemory()));
        
        for (final fMemoryUser entry : myUsers)
        {
            // Uses raw Runtime free memory, not the adjusted myFreeMemory, so heap the JVM could
            // still grow into is not counted here.
            final long vFree = myRuntime.freeMemory();
            log(fLogLevel.DEBUG, "Monitor: Memory Free, Current " + memoryToString(vFree) + ", Calling release memory on " + entry.getName());
            // Users are asked in registration order. Asking stops at the first user reached once
            // free memory meets the target.
            if (vFree < aFreeTarget)
            {
                try
                {
                    entry.releaseMemory(aForce);
                }
                catch (final Throwable t)
                {
                    // A failing user is logged and the remaining users are still asked.
                    fConstants.logger.warn(t);
                }
                myRuntime.gc();
            }
            else
            {
                break;
            }
        }
        
        myLastRunTime = vT;
        final long vA = myRuntime.freeMemory();
 
        log(fLogLevel.DEBUG, "Monitor: Memory Free, Target " + memoryToString(aFreeTarget) + ", Current " + memoryToString(vA));  
  
        // True only if free memory ends strictly above the target.
        return vA > aFreeTarget;
    }

    void delTrigger(final fMemoryTrigger aTrigger)
    {
    	myTriggers.remove(aTrigger);
    }

    void addTrigger(final fMemoryTrigger aTrigger)
    {
    	myTriggers.add(aTrigger);
    }

    /**
     * Picks the largest unit the value exceeds twice over, truncated to 2 decimals. E.g.
     * 3,221,225,472 gives "3.0 GB", while 1,610,612,736 (1.5 GB) gives "1536.0 MB".
     */
    private static String memoryToString(final long aTotalMemory)
    {
        if (aTotalMemory > (sTB * 2))
        {
            return round(aTotalMemory, sTB) + " TB";
        }
        else if (aTotalMemory > (sGB * 2))
        {
            return round(aTotalMemory, sGB) + " GB";
        }
        else if (aTotalMemory > (sMB * 2))
        {
            return round(aTotalMemory, sMB) + " MB";
        }
        else if (aTotalMemory > (sKB * 2))
        {
            return round(aTotalMemory, sKB) + " KB";
        }
        else
        {
            return aTotalMemory + " Bytes";
        }
    }

    private static double round(final long aValue, final long aDiv)
    {
        final double vTotal = (double) aValue / (double) aDiv;
        // Floors rather than rounds: 1.999 becomes 1.99.
        return Math.floor(vTotal * 100) / 100;
    }
    
    /**
     * @return The max direct memory as configured in JVM.
     */
    public long getMaxDirectMemory()
    {
        return directMemMonitor.getMax();
    }
    
    /**
     * @return Currently used amount of direct memory.
     */
    public long getUsedDirectMemory()
    {
        return directMemMonitor.getUsedDirectMemory();
    }

    /**
     * @return The difference between configured direct memory max and currently used utilised by ByteBuffers   
     */
    public long getFreeDirectMemory()
    {
        return directMemMonitor.getFree();
    }

}
