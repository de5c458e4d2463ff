package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fAsyncReadListener;
import com.zalvavio.foundation.threads.fTask;
import com.zalvavio.foundation.threads.fThreadPool;

/**
 * The asynchronous connection handler for the local connection.
 */
public class fLoopConnectionAsyncReadHandler implements fConnectionReadHandler, fAsyncReadListener, fTask {

	/**
	 * isQueued keeps at most one task for this connection in the read pool. It is only read or
	 * changed while the connection's rxQueue is locked, so the flag and the queue size are checked
	 * together.
	 */
	private fLoopConnection myConnection;
	private boolean isQueued=false;
	private boolean isPaused = false;

	/**
	 * The constructor for the asynchronous connection handler class.
	 *
	 * @param aConnection
	 *            The connection the asynchronous handler will read form.
	 */
	public fLoopConnectionAsyncReadHandler(fLoopConnection aConnection)
	{
		myConnection = aConnection;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fAsyncReadListener#close()
	 */
	public void close() {



	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fAsyncReadListener#open()
	 */
	public void open() {


	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fAsyncReadListener#pauseStream()
	 */
	public void pauseStream() {
		isPaused  = true;
	}

	/* (non-Javadoc)
	 * @see com.zalvavio.foundation.drivers.fAsyncReadListener#unPauseStream()
	 */
	public void unPauseStream() {
		this.isPaused  = false;
		dataReady();
	}
	public synchronized void dataReady() {
		synchronized(myConnection.rxQueue)
		{
	    	if (!isQueued && !isPaused)
	       	{
					fThreadPool.getReadPool().addTask(this);
					isQueued=true;
	       	}
		}
	}

	/**
	 * Runs on the caller's thread and bypasses both the queue and the pause flag.
	 */
	public void process(fBaseEvent anEvent)
	{
		myConnection.myHandler.readEventHandler(anEvent);
	}
	public boolean reQueue()
	{
		synchronized(myConnection.rxQueue)
		{
			// The task stays queued only while events remain and the stream is not paused.
			// Otherwise isQueued is cleared, so the next dataReady can add a task.
			isQueued=(myConnection.rxQueue.size()!=0 && !isPaused);
			return isQueued;
		}
	}

	/**
	 * Reads a single event from the connection's queue and passes it to the
	 * connection handler, closing the handler on failure.
	 */
	public void execute()
	{
		// Handles one event per run. Any Throwable, from the queue or from the handler, closes the
		// connection handler.
		if(!isPaused)
		{
			try{
			fBaseEvent L_evt = myConnection.popFromQueue();
			if(L_evt!=null)
			{
				myConnection.myHandler.readEventHandler(L_evt);
			}

			}catch (Throwable T )
			{
				myConnection.myHandler.closeHandler();
			}
		}
	}


}
