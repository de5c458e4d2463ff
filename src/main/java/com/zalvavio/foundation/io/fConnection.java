package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExceptionHandler;
import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.collections.fCircularBuffer;
import com.zalvavio.foundation.collections.fQueue;
import com.zalvavio.foundation.collections.multiq.fConcurrentLinkedPriorityQueue;
import com.zalvavio.foundation.collections.multiq.fPriorityQueueFactory;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fMultiplexDriver;
import com.zalvavio.foundation.drivers.fMultiplexManager;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.multicast.fMulticastManager;
import com.zalvavio.foundation.drivers.nio.fBufferDriver;
import com.zalvavio.foundation.drivers.shm.fSHMDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.metering.MetricsContainer;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.threads.fProcessNIOQueue;
import com.zalvavio.foundation.threads.fProcessPooledQueue;
import com.zalvavio.foundation.threads.fProcessQueue;
import com.zalvavio.foundation.threads.fProcessThreadedQueue;
import com.zalvavio.foundation.threads.fQueueFullException;
import com.zalvavio.foundation.threads.fQueueHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class fConnection implements fBaseConnection, fExceptionHandler
{
	protected String id = null;
	private String localId;

	protected volatile boolean isAlive = false;

	//flag to indicate that this channel is going from a direct connection to a multiplexed connection
	private boolean changeToMultiplexing = false;
	protected fSubject myRemoteSubject = null;
	public fEventOutputStream   eventOut = null;
	public fEventInputStream    eventIn = null;

	private final Object outputStreamLock = new Object();
	
	
	protected volatile fProcessQueue        queue = null;
	protected final Vector<fReconnectionHandler> disconnectedList = new Vector<fReconnectionHandler>();

	protected fBaseEventFactory myFactory = null;

	protected fDriver myDriver;
	
	fConnectionQueueListener listener = null;
	long myEventTxCount;
	long myEventRxCount;
	protected long myLastBytesOut;
	protected long myLastBytesIn;
	long myLastTxTime;
	long myLastRxTime;
	public int myLastTxEventId;
	public int myLastRxEventId;
	private int myPushWaitLimit;
	private int myAccessWaitLimit;
	private int myQueueBlockLimit;
	private int myQueueBlockWeighting;
	private int myCurrentResponseTime;
	private int myMinResponseTime;
	private int myMaxResponseTime;
	private fConnectionKeepAlive myKeepAlive;
	long blockedFor = 0;     // Number of milliseconds queue has been blocked (needed externally to invoke listener)
	protected boolean isBlocked = false; // Flag set when the queue has been detected as blocked
	private boolean recvHWM = false;
	boolean recvLWM = false;
	private boolean recvAcc = false;
	private boolean recvPush = false;
	private boolean recvBlock = false;

	private boolean supportThreadPools=false;

	fCloseListener myCloseListener=null;
	protected fConnectionHandler myHandler = null;
	protected fQueueHandler myWriteHandler = null;
	private fConnectionReadHandler myReadHandler = null;

	boolean inWrite = false;
	
	private long myUniqueId;
	private long rxTimeOut = 300000L;
	private long txTimeOut = 300000L;

	private final boolean isMultiplexingSupported;
	private fOutOfBandEventHandler[] myOOBHandlers;
	
	public fConnection(){
		isMultiplexingSupported = true;
	}

	public fConnection(fDriver driver,fEventOutputStream eOUT,fEventInputStream eIN,fBaseEventFactory factory,boolean useThreads){
		this(driver,eOUT,eIN,factory,useThreads,false);
	}

	public fConnection(fDriver driver, fEventOutputStream eOUT,fEventInputStream eIN,fBaseEventFactory factory,boolean useThreads, boolean supportThreadPools)
	{               
		this(driver,eOUT,eIN,factory,useThreads,supportThreadPools, fConnectionSettings.sMyWriteHandlerType, true);
	}

	public fConnection(fDriver driver, fEventOutputStream eOUT,fEventInputStream eIN,fBaseEventFactory factory,boolean useThreads, boolean supportThreadPools, int writeHandlerType)
	{
		this(driver,eOUT,eIN,factory,useThreads,supportThreadPools, writeHandlerType, true);
	}

	public fConnection(fDriver driver, fEventOutputStream eOUT,fEventInputStream eIN,fBaseEventFactory factory,boolean useThreads, boolean supportThreadPools, int writeHandlerType, boolean usePriorityQueue)
	{
		this(driver,eOUT,eIN,factory,useThreads,supportThreadPools, writeHandlerType, usePriorityQueue, true);
	}
	
	public fConnection(fDriver driver, fEventOutputStream eOUT,fEventInputStream eIN,fBaseEventFactory factory,boolean useThreads, boolean supportThreadPools, int writeHandlerType, boolean usePriorityQueue, boolean isMultiplexingSupported)
	{               
		isAlive = true;
		myFactory = factory;
		id = driver.getId();
		localId = driver.getLocalId();
		myDriver = driver;
		myLastTxTime = fTimer.getTicks();
		
		this.isMultiplexingSupported = isMultiplexingSupported;

		try
		{       
			eventOut = eOUT;
			eventIn = eIN;
			this.supportThreadPools=supportThreadPools;

			//Setup the various queues that hold the fIncomingEvent or fOutgoingEvent
			//objects
			setupQueue(useThreads,supportThreadPools && !(myDriver instanceof fSHMDriver),writeHandlerType, usePriorityQueue);
			setupKeepAlive();
			myAccessWaitLimit=fConnectionSettings.getAccessWaitLimit();
			myPushWaitLimit=fConnectionSettings.getPushWaitLimit();
			myQueueBlockLimit=fConnectionSettings.getBlockLimit();
			myQueueBlockWeighting=fConnectionSettings.getBlockWeighting();
			
			//Register the OOB handler for multicast management
			registerOOBHandler(fBaseEventFactory.OOB_MULTICAST_REQUEST, fMulticastManager.getInstance());
		}
		catch(Exception e)
		{
			fConstants.logger.debug("IO Exception on driver="+driver+" - "+e);
		}
	}

	private Throwable myCloseException=null;

	//Metrics info
	private MetricsContainer metrics = null;

	@Override
	public MetricsContainer getMetrics()
	{
		return metrics;
	}

	@Override
	public void setMetrics(MetricsContainer metrics)
	{
		this.metrics = metrics;
	}

	@Override
	public void setException(Throwable t)
	{
		this.myCloseException = t;
	}

	@Override
	public Throwable getException()
	{
		return this.myCloseException;
	}
	
	/**
	 * 
	 * @return true iff the connection is being changed to a multiplexing connection
	 */
	public boolean isChangingToMultiplexing(){
		return changeToMultiplexing;
	}

	/**
	 * 
	 * @return true iff multiplexing is supported
	 */
	public boolean isMultiplexingSupported(){
		return isMultiplexingSupported;
	}
	
	@Override
	public void setUniqueId(long id) {
		this.myUniqueId = id;
		
	}

	@Override
	public long getUniqueId() {
		return myUniqueId;
	}
	
	/**
	 * OOB handler ids must be below 128, the size of the handler table. An id may be registered
	 * only once, and only if the event factory has no event of its own under that id.
	 */
	private void registerOOBHandler(int id, fOutOfBandEventHandler eventHandler) throws IOException{
		if(id >= 128){
			throw new IOException("OOB Handler id exceeded limit");
		}
		if(myOOBHandlers == null)
			myOOBHandlers = new fOutOfBandEventHandler[128];
		if(myOOBHandlers[id] != null){
			throw new IOException("OOB handler already registered for " + id);
		}
		if(myFactory.getEvent(id) != null){
			throw new IOException("OOB ID allocated to event stream and can not be used");
		}
		myOOBHandlers[id] = eventHandler;
		
	}

	public fBaseEventFactory getFactory(){
		return myFactory;
	}
	
	public Object getOutputStreamLock() {
		return outputStreamLock;
	}

	public void initialiseMultipexedDriver(fMultiplexManager manager) throws IOException
	{
		initialiseMultipexedDriver(false, manager);
	}
	
	
	public void initialiseMultipexedDriver(boolean serverInitiated, fMultiplexManager manager) throws IOException{
		if(!isMultiplexingSupported()){
			throw new IllegalStateException("Multiplexing is not supported for connection " + this);
		}
		try{
			// Holding the output stream lock makes the check, the control event and the stream
			// swap atomic with respect to other users of this lock, so no event can be written on
			// the old streams after the driver has been replaced.
			synchronized (getOutputStreamLock()) {
				if(myDriver instanceof fMultiplexDriver){
					return;
				}
				changeToMultiplexing = true;
				//Send a control event indicating that a multiplex session is being
				//used
				eventOut.writeInt(fBaseEventFactory.OOB_MULTIPLEX_REQUEST);
				eventOut.flush();
				if(fConnectionDetails.sEnableConnectionDebug){
					fDriver.log("Sent OOB_MULTIPLEX_REQUEST");
				}
				//Wait for the server to respond
				try{
					if(!serverInitiated){
						if(fConnectionDetails.sEnableConnectionDebug){
							fDriver.log("Is client so waiting for the server to respond");
						}
						// wait releases the lock so the reply handling can take it and call
						// notifyAll. The wait gives up after 100 seconds and the conversion goes
						// ahead whether or not a reply came; an interrupt is swallowed and has the
						// same effect.
						getOutputStreamLock().wait(100000);
					}
				}
				catch(InterruptedException e){;}
				
				if(manager == null){
					if(fConnectionDetails.sEnableConnectionDebug){
						fDriver.log("Creating multiplex manager");
					}
					if(myDriver.getVendingDriver() instanceof fServerDriver){
						if(fConnectionDetails.sEnableConnectionDebug){
							fDriver.log("Server based multiplex session");
						}
						fServerDriver vendingDriver = (fServerDriver)myDriver.getVendingDriver();
						//Server based multiplex connection
						manager = new fMultiplexManager(myDriver, vendingDriver.getAcceptHandler(),myFactory);
					}
					else{
						if(fConnectionDetails.sEnableConnectionDebug){
							fDriver.log("Client based multiplex session");
						}
						//Client based multiplex connection
						manager = new fMultiplexManager(myDriver, null, myFactory);
					}
				}
				//Change the current driver to the main multiplex driver
				//This means that any event that are written to the original
				//driver actually get redirected to the multiplex driver
				if(fConnectionDetails.sEnableConnectionDebug){
					fDriver.log("Converting initial driver to a multiplex driver");
				}	
				
				
				myDriver = manager.create(0);
				//Create new event streams on top of the multiplex driver
				
				int maxbuf = eventIn.myMaxBufferSize;
				
				boolean compressBin = eventIn.isCanCompressBinary();
				
				eventOut = new fEventOutputStream(myDriver.getOutputStream(), eventOut.getFactory(), compressBin);
				eventIn = fStreamFactory.createInputStream(myDriver.getInputStream(), eventIn.getFactory(), compressBin);
				eventIn.setMaxBufferSize(maxbuf);
				
				//Replace the existing queue with a new queue
				if(queue instanceof fProcessNIOQueue){
					if(fConnectionDetails.sEnableConnectionDebug){
						fDriver.log("IS NIO so creating new queue and waiting for the NIO queue to complete");
					}
					fProcessNIOQueue existingQueue = (fProcessNIOQueue)queue;
					queue = new fProcessPooledQueue(myWriteHandler,fConnectionSettings.getLWMark(), fConnectionSettings.getHWMark());
					//The existingQueue.closeAndCopy call will wait for the queue to be flushed before returning
					existingQueue.closeAndCopy(queue);
				}
				if(fConnectionDetails.sEnableConnectionDebug){
					fDriver.log("Notifying the orginal output stream");
				}
				manager.start();
				// Wakes any peer thread still waiting in this method and any writer parked in
				// actualWrite.
				getOutputStreamLock().notifyAll();
				if(fConnectionDetails.sEnableConnectionDebug){
					fDriver.log("Started manager");
				}
			}
			
		}
		finally{
			// Cleared in finally so that an IOException from the control write or the stream
			// rebuild never leaves actualWrite spinning on the flag for good.
			changeToMultiplexing = false;
		}
	}
	
	private fConnectionWriteHandler createWriteHandler(int writeHandlerType)
	{
		// A shared memory driver always gets a direct writer, and a driver that cannot write
		// asynchronously gets a queued writer unless the override setting allows it. Only after
		// those checks does writeHandlerType choose: 1 or 5 queued, 2 direct, 4 flush, any other
		// value peak.
		if (myDriver instanceof fSHMDriver)
		{
			return new fConnectionDirectWriteHandler(this);
		}
		if (!myDriver.supportAsyncWriting() && ! fConnectionSettings.sAllowWriteHandlerOverride)
		{
			return new fConnectionQueuedWriteHandler(this);
		}
		switch(writeHandlerType)
		{
		case fConnectionSettings.sBufferedWriteHandler:
		case fConnectionSettings.sQueuedWriteHandler:
			return new fConnectionQueuedWriteHandler(this);

		case fConnectionSettings.sDirectWriteHandler:
			return new fConnectionDirectWriteHandler(this);

		case fConnectionSettings.sFlushWriteHandler:
			return new fConnectionFlushWriteHandler(this);

		default:
			return new fConnectionPeakWriteHandler(this);
		}

	}

	private void setupQueue(boolean useThreads,boolean useExecutors,int writeHandlerType, boolean usePriorityQueue) {
		myWriteHandler = createWriteHandler(writeHandlerType);
		fQueue underlying;
		// The underlying store is passed to the NIO and threaded queues only; the pooled and plain
		// queues ignore it.
		if(usePriorityQueue){
			underlying = new fConcurrentLinkedPriorityQueue<fBaseEvent>(fPriorityQueueFactory.sPriorityQueueNumber);
		}else{
			underlying = new fCircularBuffer<fBaseEvent>(fConnectionSettings.getHWMark(),false,true);
		}
		// An NIO queue needs a driver that both supports async writing and is an fBufferDriver;
		// useThreads plays no part in that case.
		if (myDriver.supportAsyncWriting() && (myDriver instanceof fBufferDriver))
		{
			queue = new fProcessNIOQueue(myWriteHandler,
					underlying,
					fConnectionSettings.getLWMark(),
					fConnectionSettings.getHWMark(), (fBufferDriver) myDriver);
		}
		else if(useThreads)
		{
			if (useExecutors)
			{
				queue = new fProcessPooledQueue(myWriteHandler,fConnectionSettings.getLWMark(),fConnectionSettings.getHWMark());
			}
			else
			{
				queue = new fProcessThreadedQueue(myWriteHandler,
						underlying,
						fConnectionSettings.getLWMark(),
						fConnectionSettings.getHWMark(),
						5,
						"fProcessThreadedQueue");
			}
		}
		else
			queue = new fProcessQueue(myWriteHandler,fConnectionSettings.getLWMark(),fConnectionSettings.getHWMark());
	}

	private void setupKeepAlive()
	{
		myKeepAlive = new fConnectionKeepAlive(this);
	}

	public void setCurrentKeepAliveTime(long time)
	{
		if (myKeepAlive != null)
			myKeepAlive.setKeepAliveTime(time);
	}

	/**
	 * Register the connection hander with this connection.
	 * This calls registerHandler(handler,false)
	 * @param handler handler to be called when data arrives
	 */
	public void registerHandler(fConnectionHandler handler)
	{	
		registerHandler(handler,false);
	}

	/**
	 *
	 *
	 * Registers a fConnectionHander for this connection
	 *
	 * The read handler runs the code contained within the handler object when data
	 * is received for the specified connection.
	 *
	 *
	 * @param handler for this connection
	 * @param useThreads flag to use threads for the ConnectionHandler
	 */
	public void registerHandler(fConnectionHandler handler,boolean useThreads)
	{
		// Only the first handler registered is kept; later calls are ignored.
		if (myHandler != null)
			return;

		myHandler = handler;

		//Default to SYNCHRONOUS  and use the CALLING THREAD to call the read on the connection
		if (myDriver.supportAsyncReading() && supportThreadPools)
		{
			if (useThreads)
				myReadHandler = new fConnectionAsyncQueuedReadHandler(this);
			else
			{
				myReadHandler = new fConnectionAsyncReadHandler(this);
			}
		}
		else
		{
			myReadHandler = new fConnectionSyncReadHandler(this);
		}
		myReadHandler.open();
	}

	/**
	 * Add the specified CloseListener instance to this Connection
	 * @param listener instance of fCloseListener
	 */
	@Override
	public void addCloseListener(fCloseListener listener)
	{
		myCloseListener = listener;
	}

	/**
	 * Return the maximum server response time
	 * @return longest response time
	 */
	public int getMaxResponseTime()
	{
		return myMaxResponseTime;
	}

	/**
	 * Return the minimum server response time
	 * @return shortest response time
	 */
	public int getMinResponseTime()
	{
		return myMinResponseTime;
	}                                       

	/**
	 * Get the current server response time.
	 * @return current server response time
	 */
	public int getCurrentResponseTime()
	{
		return myCurrentResponseTime;
	}

	/**
	 * Set the current server response time.
	 */
	public void setCurrentResponseTime(int time)
	{
		myCurrentResponseTime = time;

		// The minimum starts at 0, so unless a negative time is set it stays at 0.
		if (myCurrentResponseTime < myMinResponseTime)
			myMinResponseTime = myCurrentResponseTime;

		if (myCurrentResponseTime > myMaxResponseTime)
			myMaxResponseTime = myCurrentResponseTime;
	}

	/**
	 * Get the number of bytes written to this connection
	 * @return total bytes written
	 */
	@Override
	public long getOutputByteCount()
	{
		return eventOut.getByteCount();
	}

	/**
	 * Get the number of bytes read from this connection
	 * @return total bytes read
	 */
	@Override
	public long getInputByteCount()
	{
		return eventIn.getByteCount();
	}

	@Override
	public long getLastOutputByteCount()
	{
		// Returns the count saved at the previous call and stores the current one for the next
		// call. For example, counts of 500 then 800 give 0 on the first call and 500 on the
		// second; the caller works out the difference.
		long keep = myLastBytesOut;
		myLastBytesOut = eventOut.getByteCount();
		return keep;
	}

	@Override
	public long getLastInputByteCount()
	{
		long keep = myLastBytesIn;
		myLastBytesIn = eventIn.getByteCount();
		return keep;
	}

	@Override
	public long getEventTxCount()
	{
		return myEventTxCount;
	}

	@Override
	public long getEventRxCount()
	{
		return myEventRxCount;
	}

	@Override
	public long getLastTxTime()
	{
		// Zero means nothing has happened yet, so no elapsed time is reported.
		if (myLastTxTime != 0)
		{
			return fTimer.getTicks() - myLastTxTime;
		}
		return 0;
	}

	@Override
	public long getLastRxTime()
	{
		if (myLastRxTime != 0)
		{
			return fTimer.getTicks() - myLastRxTime;
		}
		return 0;
	}

	@Override
	public long getTxTimeOut(){
		return txTimeOut;
	}
	
	@Override
	public long getRxTimeOut(){
		return rxTimeOut;
	}
	
	@Override
	public void setTxTimeOut(long timeout){
		txTimeOut = timeout;
	}
	
	@Override
	public void setRxTimeOut(long timeout){
		rxTimeOut = timeout;
	}
	
	@Override
	public int getLastTxEventId()
	{
		return myLastTxEventId;
	}

	@Override
	public int getLastRxEventId()
	{
		return myLastRxEventId;
	}

	@Override
	public void setBufferSize(int sz)
	{
		eventIn.setMaxBufferSize(sz);
	}

	@Override
	public long getQueueSize()
	{
		return queue.size();
	}

	public fConnectionDetails getConnectionDetails()
	{
		return myDriver.getConnectionDetails();
	}

	/**
	 * Returns the inputStream to the channel
	 * @return fEventInputStream for this channel
	 */
	@Override
	public fEventInputStream getInputStream()
	{
		return eventIn;
	}

	/**
	 * Returns the event output stream to this channel.
	 * @return fEventOutputStream for this channel
	 */
	@Override
	public fEventOutputStream getOutputStream(){
		return eventOut;
	}

	/**
	 * Returns the Socket InputStream to this channel
	 * @return Socket InputStream for this channel
	 */
	@Override
	public InputStream getSockInputStream() throws fException
	{
		return myDriver.getInputStream();
	}

	/**
	 * Returns the Socket OutputStream for this channel.
	 * @return Socket OutputStream for this channel.
	 * @exception fException will be thrown if the output stream can not be obtained
	 */
	@Override
	public OutputStream getSockOutputStream() throws fException
	{
		try
		{
			return myDriver.getOutputStream();
		}
		catch(Exception e)
		{
			throw new fException(e);
		}
	}

	/**
	 * Returns the subject that owns this connection
	 *
	 * @return subject that owns this connection
	 */
	@Override
	public fSubject getSubject()
	{
		// A subject read in through readExternal takes precedence over the driver's own subject.
		if (myRemoteSubject == null)
			return myDriver.getSubject();
		else
			return myRemoteSubject;
	}

	/**
	 * Returns the unique id for this connection
	 *
	 * @return id for this connection
	 */
	@Override
	public String getID() {
		return id;
	}

	/**
	 * Returns the local id for this connection
	 *
	 * @return local id for this connection
	 */
	@Override
	public String getLocalID() {
		return localId;
	}

	/**
	 * Closes this connection, waiting for the write queue to drain first.
	 */
	@Override
	public void close()
	{
		close(true);
	}
	
	public void close(boolean waitForEmpty)
	{
		if (!isAlive)
			return;

		// Cleared first, so a second call returns at once and any new write is refused while the
		// shutdown runs.
		isAlive = false;

		try
		{
			int count = 0;
			if (fConstants.logger.isDebugEnabled())
				fConstants.logger.debug("IO : [" + id + "] Closing connection with queue size = " + queue.size());

			//Wait for up to 2 seconds trying to drain the queue
			if(waitForEmpty)
			{
				// Polls every 10ms for at most 200 rounds, which is about 2 seconds, and stops
				// early once the driver has closed. The loop ends once the queue is empty.
				while (queue.size() > 0 && count < 200 && !myDriver.isClosed())
				{
					Thread.sleep(10);
					count++;
				}
			}
			try
			{
				myDriver.close();
			} 
			catch(Exception e){
				fConstants.logger.info("fConnection close failed on driver="+myDriver+" - "+e);
			}

			try
			{
				myKeepAlive.close();
			} 
			catch(Exception e){
				fConstants.logger.info("fConnection close failed on KeepAlive="+myKeepAlive+" - "+e);
			}

		} 
		catch (Exception e) {
			fConstants.logger.debug("fConnection close failed - "+e);
		}

		// The queue and the listeners are closed even when closing the driver or the keep-alive
		// threw.
		queue.close();

		if (myCloseListener != null)
			myCloseListener.closed();
		
		if(myHandler != null)
			myHandler.closeHandler();

		if (myWriteHandler != null && myWriteHandler instanceof fConnectionWriteHandler)
			((fConnectionWriteHandler)myWriteHandler).close();
		
		myFactory.close();
		if(isMultiplexingSupported()){
			// Clears the flag and wakes the threads in actualWrite or initialiseMultipexedDriver
			// so none stays parked on a closed connection.
			synchronized (getOutputStreamLock()) {
				changeToMultiplexing = false;
				getOutputStreamLock().notifyAll();
			}
		}
	}

	/**
	 * Indicate if this connection is still active
	 *
	 * @return true if the connection is active, false otherwise
	 */
	@Override
	public boolean isAlive() {
		return isAlive;
	}

	/**
	 * Add the specified fBaseEvent to the data queue without blocking.
	 *
	 * @param event fBaseEvent to be added to the queue
	 * @return true on success
	 * @throws IOException if connection is closed
	 */
	@Override
	public boolean writeDelay(fBaseEvent event) throws IOException
	{
		if(isAlive)
		{
			queue.push(event,false);
			return true;
		}
		throw new IOException("Connection closed");
	}

	/**
	 * Write the specified event to the current connection
	 * @param event event to write
	 * @throws Exception if connection is closed
	 */       
	@Override
	public boolean write( fBaseEvent event) throws Exception
	{
		if(isAlive)
		{
			queue.push(event);
			return true;
		}
		throw new IOException("Connection closed");
	}            

	/**
	 * Indicates whether the write queue is currently suspended.
	 * @return true if you are going to be blocked on write, false otherwise
	 */
	@Override
	public boolean wouldBlock()
	{
		if(queue.isSuspended())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public String getSelector() {
		return null;
	}

	/**
	 *
	 * Add the specified fBaseEvent to the tail of the data queue.
	 * Calling this method with the blocking parameter set to TRUE
	 * will cause the current thread to wait for the necessary space
	 * to be made available if the queue is currently full.
	 * Passing in FALSE will cause a fQueueFullException to be thrown if
	 * there is no space available in the queue.
	 *
	 *
	 * @param event fBaseEvent to be added to the tail of the queue
	 * @param blockWhenFull boolean indicating whether the caller should block if the queue is full (true), or if an exception should be thrown in case the queue is full.
	 * @return true on success false otherwise
	 */                     
	@Override
	public boolean write(fBaseEvent event, boolean blockWhenFull) throws Exception
	{
		return write(event,blockWhenFull,true);
	}

	/**
	 *
	 * Add the specified fBaseEvent to the tail of the data queue.
	 * Calling this method with the blocking parameter set to TRUE
	 * will cause the current thread to wait for the necessary space
	 * to be made available if the queue is currently full.
	 * Passing in FALSE will cause a fQueueFullException to be thrown if
	 * there is no space available in the queue.
	 *
	 * If immediate is set to true, the event is added to the head of the queue
	 * otherwise it gets sent in the normal manner
	 *
	 * @param event fBaseEvent to be added to the tail of the queue
	 * @param blockWhenFull boolean indicating whether the caller should block if the queue is full (true), or if an exception should be thrown in case the queue is full.
	 * @param immediate boolean to indicate whether the event should be sent immediately (placed at head of queue) or not.
	 * @return true on success false otherwise
	 */
	@Override
	public boolean write(fBaseEvent event, boolean blockWhenFull,boolean immediate)  throws Exception
	{
		if (this.listener != null)
		{
			return writeWithListener(event,blockWhenFull,immediate);
		}

		if(isAlive)
		{
			// The event is pushed first and the suspension checked afterwards, so with
			// blockWhenFull false the fQueueFullException comes after the event is already queued.
			// With it true the caller polls every 5ms until the queue resumes or the connection
			// dies.
			synchronized (queue)
			{
				queue.push(event,immediate);
				if(queue.isSuspended())
				{
					if(!blockWhenFull)
					{
						throw new fQueueFullException("Full Queue");
					}
					else
					{
						//Use the isSuspended method of queue to determine when it is willing to accept data
						while(queue.isSuspended() && isAlive)
						{
							try
							{
								queue.wait(5);
							}
							catch(Exception e){;}
						}
					}
				}
			}
			return true;
		}
		else
		{
			throw new IOException("Connection closed");
		}

	}

	/**
	 * Same queuing rules as write, but it also times the push and the blocking and reports limits
	 * to the listener. Each listener callback fires at most once per call.
	 */
	private boolean writeWithListener(fBaseEvent event, boolean blockWhenFull,boolean immediate) throws IOException, InterruptedException, fConnectionQueueException, fQueueFullException
	{
		long st = fTimer.currentTimeMillis();

		if(isAlive)
		{

			long pt;

			synchronized (queue)
			{
				long pushStart = fTimer.currentTimeMillis();
				queue.push(event,immediate);
				pt = fTimer.currentTimeMillis() - pushStart;
				if(queue.isSuspended())
				{
					if(!blockWhenFull)
					{
						throw new fQueueFullException("Full Queue");
					}
					else
					{
						//Use the isSuspended method of queue to determine when it is willing to accept data
						long blockStart = fTimer.currentTimeMillis();
						boolean didHWM = false;
						boolean didBlock = false;

						blockedFor = 0;
						long waitTime = 10;
						long currentWaitTime = 0;
						// A snapshot of the sent count; if it is unchanged on a later round,
						// nothing was sent during that interval.
						long txCountSnapshot = this.myEventTxCount;
						while(queue.isSuspended() && isAlive)
						{
							queue.wait(waitTime);
							currentWaitTime+=waitTime;
							if(didHWM == false) 
							{
								if(recvHWM)
								{
									//queue gone over its set Hi-Watermark  indicate this to listener
									try
									{
										listener.reachedHWM(queue.getHighWaterMark(), queue.length());
									}
									catch(Exception e){fConstants.logger.debug("Failed to indicate hi-water mark on listener="+listener+" - "+e);}
									didHWM = true;
								}
							}

							//queue has been blocked for longer than the block limit
							//indicate this to the connection listener

							blockedFor = fTimer.currentTimeMillis() - blockStart;
							if (blockedFor > myQueueBlockLimit)
							{
								if(didBlock==false)
								{
									if (recvBlock)
									{
										try
										{
											listener.reachedQueueBlockLimit(blockedFor, queue.length(),this.myEventTxCount,myEventRxCount);
											isBlocked = true;
										}
										catch(Exception e){;}
										didBlock = true;
									}
								} 
								else
								{
									//no events sent since the last check and the weighted block time has passed
									if (queue.isSuspended() && blockedFor > myQueueBlockLimit 
											&& recvBlock && ((currentWaitTime >= (long)myQueueBlockWeighting * myQueueBlockLimit))
											&& txCountSnapshot == this.myEventTxCount)
									{
										isBlocked = true;
										throw new fConnectionQueueException("Queue blocked and not sending events");
									}
								}
							}
							txCountSnapshot = this.myEventTxCount;
						}
					}
				}
			}
			
			// Listener failures here are swallowed so that a faulty listener cannot fail a write
			// that has already been queued.
			try
			{
				long et = fTimer.currentTimeMillis()-st;
				if (pt > this.myAccessWaitLimit)
				{
					if(recvAcc)
					{
						listener.reachedAccessWaitLimit(pt, queue.length(),this.myEventTxCount,myEventRxCount);
					}
				}
				
				// A negative elapsed time can only come from a clock step, so it is still reported
				// as a push wait.
				if (et > this.myPushWaitLimit && recvPush)
				{
					listener.reachedPushWaitLimit(et, queue.length(),this.myEventTxCount,myEventRxCount);
				}
				else if (et < 0)
				{
					//Just a catchall
					listener.reachedPushWaitLimit(et, queue.length(),this.myEventTxCount,myEventRxCount);
				}
			} catch(Exception e){;}
		}
		else
		{
			throw new IOException("Connection closed");
		}

		return true;
	}

	/**
	 * Reads a single event from the current connection
	 * This method will block until either an event is available or an I/O error occurs.
	 * @return fBaseEvent event that has been read from this connection
	 */
	@Override
	public fBaseEvent read() throws IOException
	{
		fBaseEvent e = myFactory.read(this, myOOBHandlers);
		if(fConnectionDetails.sEnableConnectionDebug&&e!=null)
		{
			fDriver.log("Read event : "+e.getClass().toString()+" "+getID());		
		}else if(e==null&&fConnectionDetails.sEnableConnectionDebug)
		{
			fDriver.log("Read event : null event read");
		}
		if(e!=null)
			myLastRxEventId = e.getId();
		// Counted even when the factory returns null.
		myEventRxCount++;
		myLastRxTime=fTimer.getTicks();
		return e;
	}

	/**
	 * Routine to add a reconnection handler for this connection
	 * If the write queue of this connection is suspended then the
	 * reconnection will be deferred to later.
	 *
	 * @param handler adds a reconnection handler for this connection
	 */
	@Override
	public void addReconnectionHandler( fReconnectionHandler handler)
	{
		synchronized (queue)
		{
			// While the write queue is suspended the handler is deferred. An equal entry already
			// in the list is swapped for this one, so each handler appears only once. Otherwise
			// the handler reconnects at once, still under the queue lock.
			if (queue.isSuspended())
			{
				synchronized (disconnectedList)
				{
					for(int i=0;i<disconnectedList.size();i++)
					{
						fReconnectionHandler r=disconnectedList.elementAt(i);
						if (r.equals(handler))
						{
							disconnectedList.remove(i);
							break;
						}
					}	
					disconnectedList.add(handler);
				}
			}
			else
				handler.reconnect(this);
		}

	}

	@Override
	public void removeReconnectionHandler( fReconnectionHandler handler)
	{
		synchronized (disconnectedList)
		{
			for(int i=0;i<disconnectedList.size();i++)
			{
				// Removal here matches by identity, whereas addReconnectionHandler matches by
				// equals.
				if (disconnectedList.elementAt(i) == handler)
				{
					disconnectedList.removeElementAt(i);
					break;
				}
			}
		}
	}

	@Override
	public Object getDisconnectedList(Object t)
	{
		synchronized (disconnectedList)
		{
			for(int i=0;i<disconnectedList.size();i++)
			{
				if (disconnectedList.elementAt(i).equals(t))
				{    
					return disconnectedList.elementAt(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Return the reconnection list
	 *
	 * returns the vector containing references to each registered fReconnectionHandler
	 * for this connection
	 * @return Vector containing the reconnection handlers for this connection
	 */
	public Vector<fReconnectionHandler> getDisconnectedList()
	{
		return disconnectedList;
	}

	@Override
	public String toString()
	{
		return getSubject()+", "+getID();
	}

	@Override
	public void readExternal(fEventInputStream i) throws IOException
	{
		id = i.readString();
		// Overwrites the live flag with the value read from the stream.
		isAlive = i.readBoolean();
		myRemoteSubject = new fSubject();
		myRemoteSubject.readExternal(i);
	}

	@Override
	public void writeExternal(fEventOutputStream o) throws IOException
	{
		o.writeString(id);
		o.writeBoolean(isAlive);
		getSubject().writeExternal(o);
	}

	final void actualWrite(fBaseEvent event) throws InterruptedException, IOException
	{
		if(isMultiplexingSupported()){
			while(changeToMultiplexing){
				// Writers park here while initialiseMultipexedDriver swaps the driver and streams;
				// the 100ms timed wait re-checks the flag, so a writer resumes even if the
				// notifyAll is missed. The caller must already hold getOutputStreamLock(),
				// otherwise wait throws IllegalMonitorStateException.
				getOutputStreamLock().wait(100);
			}
		}
		myEventTxCount++;
		myLastTxTime=fTimer.getTicks();
		myLastTxEventId=event.getId();
		// The counters and the last id still move forward for a deleted event, though nothing is
		// written.
		if(!event.isDeleted())	
			myFactory.write(event, eventOut);
	}

	/**
	 * Removes the fConnectionQueueListener instance from this connection
	 */
	public void removeConnectionQueueListener()
	{
		listener = null;
	}

	/**
	 * Adds a fConnectionQueueListener instance to this connection
	 * 
	 * @param listener add fConnectionQueueListener instance to the current connection
	 */
	@Override
	public void addConnectionQueueListener(fConnectionQueueListener listener)
	{
		this.listener = listener;
		recvHWM = true;
		recvLWM = true;
		recvAcc = true;
		recvPush = true;
		recvBlock = true;
	}

	/**
	 * Adds a fConnectionQueueListener instance to this connection
	 * @param listener add fConnectionQueueListener instance to the current connection
	 * @param recvHWM Indicate whether to receive High Watermark events
	 * @param recvLWM Indicate whether to receive Low Watermark events
	 * @param recvAcc Indicate whether to receive access limit events
	 * @param recvPush Indicate whether to receive push limit events
	 * @param recvBlock Indicate whether to receive block events
	 */
	@Override
	public void addConnectionQueueListener(fConnectionQueueListener listener,boolean recvHWM,boolean recvLWM,boolean recvAcc,boolean recvPush,boolean recvBlock)
	{
		this.listener = listener;
		this.recvHWM = recvHWM;
		this.recvLWM = recvLWM;
		this.recvAcc = recvAcc;
		this.recvPush = recvPush;
		this.recvBlock = recvBlock;
	}

	/**
	 * Returns the fConnectionQueueListener instance in use by this connection
	 * @return The fConnectionQueueListener instance in use by this connection
	 */
	public fConnectionQueueListener getConnectionQueueListener()
	{
		return listener;
	}

	/**
	 * Set the High Water Mark for the pending queue
	 */
	public void setHWM(int val)
	{
		queue.setHighWaterMark(val);
	}

	/**
	 * Set the Low Water Mark for this queue
	 */
	protected void setLWM(int val)
	{
		queue.setLowWaterMark(val);
	}

	/**
	 * Get the High Water Mark for this queue
	 */
	public int getHWM()
	{
		return queue.getHighWaterMark();
	}

	/**
	 * Get the LowWater Mark for this queue
	 */
	protected int getLWM()
	{
		return queue.getLowWaterMark();
	}

	/**
	 * Returns the driver used by this connection
	 * @return fDriver associated with this connection
	 */
	public fDriver getDriver()
	{
		return myDriver;
	}            

	/**
	 * Set the Factory for this connection
	 */
	public void setFactory(fBaseEventFactory factory)
	{
		myFactory = factory;
	}

	/**
	 * Prevents any reading from this connection
	 */
	public void pauseStream()
	{
		myReadHandler.pauseStream();
	}

	/**
	 * Re-enable reading from this connection
	 */
	public void unPauseStream()
	{
		myReadHandler.unPauseStream();
	}
}
