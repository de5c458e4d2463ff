/*
 * Periodic task that acks delivery progress and starts missing-packet recovery. Each run sends the
 * expected id as an ack when acking is enabled, the consumer queue is below the configured limit
 * and the id has changed. It then reschedules at the keep-alive time, or at 10 if the queue has
 * reached the limit after an ack. It queues fMissingPacketTask whenever fBufferManager reports a
 * gap. checkAck forces an ack once delivery has moved about two thirds of the ack window past the
 * last ack.
 */
package com.zalvavio.foundation.drivers.multicast.client;

import com.zalvavio.foundation.drivers.configuration.fMulticastConfig;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fScheduledTask;
import com.zalvavio.foundation.threads.fThreadScheduler;

public class fLastBufferMonitorTask extends fScheduledTask
{
	private final fBufferManager myBuffers;

	private final fMulticastReceiverManager myManager;

	private final fMissingPacketTask myMissingPacketTask;

	private final fMulticastConfig myConfig;

	private final boolean mySendAck;

	private long myAck = 0;

	private long forceAckCount;

	private long myTimer;

	private boolean isQueued = true;

	public fLastBufferMonitorTask(fMulticastReceiverManager aManager, fBufferManager aBuffers, fMissingPacketTask aMissedTask,
			fMulticastConfig aConfig)
	{
		myConfig = aConfig;
		myBuffers = aBuffers;
		myManager = aManager;
		myMissingPacketTask = aMissedTask;
		myTimer = myConfig.getKeepAliveTime();
		// Example: an ack window of 30 gives 30 - 10 = 20.
		forceAckCount = myConfig.getAckWindowSize() - (myConfig.getAckWindowSize() / 3);
		// Acks are sent only in mode 0, even when forced.
		mySendAck = myConfig.getMode() == 0;
		fThreadScheduler.getInstance().addTask(this, myTimer);
	}

	public void close()
	{
		isQueued = false;
		fThreadScheduler.getInstance().delTask(this);
	}

	public boolean sendAck()
	{
		return sendAck(false);
	}

	public synchronized boolean sendAck(boolean Force)
	{
		// Force skips the queue, change and queued checks.
		if (mySendAck && (Force || (myBuffers.getQueueSize() < myConfig.getMaxOutstandingPackets() && myAck != myBuffers.getExpectedId() && isQueued)))
		{
			myAck = myBuffers.getExpectedId();
			myManager.sendAck(myAck);
			return true;
		}
		return false;
	}

	public void checkAck()
	{
		if (((myBuffers.getExpectedId() - myAck) > forceAckCount)) sendAck(true);
	}

	public long reSchedule()
	{
		if (isQueued) return myTimer;
		return -1;
	}

	public void execute()
	{
		try
		{
			if (!isQueued) return;
			if (!sendAck())
			{
				myTimer = myConfig.getKeepAliveTime();
				if (myBuffers.isMissingPacket())
				{
					myMissingPacketTask.queue();
				}
			}
			else
			{
				if (myBuffers.getQueueSize() < myConfig.getMaxOutstandingPackets())
				{
					myTimer = myConfig.getKeepAliveTime();
				}
				else
				{
					myTimer = 10;
				}
			}
			// May call queue a second time in one run; queue refuses while already queued.
			if (myBuffers.isMissingPacket()) myMissingPacketTask.queue();
		}
		catch (Exception e)
		{
			fConstants.logger.warn(e);
		}
	}
}
