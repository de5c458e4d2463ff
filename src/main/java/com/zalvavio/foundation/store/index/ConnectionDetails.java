/*
 * Tracks one index connection's outstanding events: ack and rollback each remove an event from the
 * queue, and only when removal succeeds do they bump the matching counter and stamp the last-ack
 * time on the status.
 */
package com.zalvavio.foundation.store.index;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.persist.bitset.fLongOrderedQueue;
import com.zalvavio.foundation.persist.bitset.fVolatileLongOrderedQueue;

public final class ConnectionDetails {
	private final fLongOrderedQueue myQueue;
	private final fStoreIndexConnectionStatus myStatus;
	private final int myWindowSize;

	/**
	 * The queue may be null, in which case ack and rollback always return false and leave the
	 * status untouched.
	 */
	public ConnectionDetails(fStoreIndexConnectionStatus status, fVolatileLongOrderedQueue queue, int windowSize) {
		this.myQueue = queue;
		this.myStatus = status;
		this.myWindowSize = windowSize;
	}

	public void setLastRead() {
		this.myStatus.setLastRead(fTimer.currentTimeMillis());
	}

	/**
	 * Rollback also sets the last-ack time; a repeated or unknown event returns false, so it is
	 * counted once.
	 */
	public boolean rollback(long event) {
		if (this.myQueue != null && this.myQueue.clear(Long.valueOf(event))) {
			this.myStatus.incrementEventsRolled();
			this.myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	public boolean ack(long event) {
		if (this.myQueue != null && this.myQueue.clear(Long.valueOf(event))) {
			this.myStatus.incrementEventsAcked();
			this.myStatus.setLastAck(fTimer.currentTimeMillis());
			return true;
		}
		return false;
	}

	public int getWindowSize() {
		return this.myWindowSize;
	}

	public fLongOrderedQueue getQueue() {
		return this.myQueue;
	}

	public fStoreIndexConnectionStatus getStatus() {
		return this.myStatus;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Status:").append(this.myStatus.toString()).append("WindowSize:").append(this.myWindowSize);
		sb.append("\n");
		// String.valueOf prints "null" for a missing queue instead of throwing.
		sb.append(String.valueOf(this.myQueue));
		return sb.toString();
	}
}
