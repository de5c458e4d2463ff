/*
 * Sends acknowledgements and rollbacks for event ids over either a non-queue channel addressed
 * through a named durable or a queue, and keeps an optional local unacknowledged-event manager in
 * step. Callers fill a HelperAttributes with the channel, durable, manager, flags and reader id,
 * then pass it with the ids to one of the four send methods. The channel methods need a non-queue
 * channel and a durable, while the queue methods need a queue channel and a manager. Acks update
 * the manager only after the remote call returns. Rollbacks update it first and, if the remote
 * call fails, re-add the ids through handleException before rethrowing.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nChannelImpl;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNamedObject;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;

public class AckRollbackHelper
{

    /**
     * Mutable holder that lets all four send methods take one argument. Which fields must be set
     * depends on the method: the channel methods read the durable plus the synchronous and
     * individual flags, and the queue methods read the reader id and ackPrevious.
     */
    public static class HelperAttributes
    {

        private nChannelImpl externalChannel;
        private nNamedObject externalDurable;
        /**
         * Optional for the channel methods, where a null value skips every local update, but
         * required by both queue methods.
         */
        private nUnAckedEventManager externalUnAckedEventManager;
        /**
         * Read only by the queue methods. On ack it chooses between committing the whole array and
         * committing just the first id. On rollback it chooses between the array-based and the
         * per-id manager call.
         */
        private boolean ackPrevious;
        private boolean isIndividual;
        private boolean isSynchronous;
        private boolean rollbackTo;
        /**
         * Identifies the reader to the queue's commitOnlyTheseEvents and rollbackOnlyTheseEvents
         * calls. The channel methods ignore it.
         */
        private long readerUniqueId;

        /**
         * @return the channel
         */
        public nChannelImpl getChannel()
        {
            return externalChannel;
        }

        /**
         * @param channel the channel to set
         */
        public void setChannel(nChannelImpl channel)
        {
            this.externalChannel = channel;
        }

        /**
         * @return the durable
         */
        public nNamedObject getDurable()
        {
            return externalDurable;
        }

        /**
         * @param durable the durable to set
         */
        public void setDurable(nNamedObject durable)
        {
            this.externalDurable = durable;
        }

        /**
         * @return the unAckedEventManager
         */
        public nUnAckedEventManager getExternalUnAckedEventManager()
        {
            return externalUnAckedEventManager;
        }

        /**
         * @param unAckedEventManager the unAckedEventManager to set
         */
        public void setUnAckedEventManager(
                nUnAckedEventManager unAckedEventManager)
        {
            this.externalUnAckedEventManager = unAckedEventManager;
        }

        /**
         * @return the ackPrevious
         */
        public boolean getAckPrevious()
        {
            return ackPrevious;
        }

        /**
         * @param ackPrevious the ackPrevious to set
         */
        public void setAckPrevious(boolean ackPrevious)
        {
            this.ackPrevious = ackPrevious;
        }

        /**
         * @return the individual
         */
        public boolean getIndividual()
        {
            return isIndividual;
        }

        /**
         * @param individual the individual to set
         */
        public void setIndividual(boolean individual)
        {
            this.isIndividual = individual;
        }

        /**
         * @return the synchronous
         */
        public boolean getSynchronous()
        {
            return isSynchronous;
        }

        /**
         * @param synchronous the synchronous to set
         */
        public void setSynchronous(boolean synchronous)
        {
            this.isSynchronous = synchronous;
        }

        /**
         * @return the rollbackTo
         */
        public boolean getRollbackTo()
        {
            return rollbackTo;
        }

        /**
         * @param rollbackTo the rollbackTo to set
         */
        public void setRollbackTo(boolean rollbackTo)
        {
            this.rollbackTo = rollbackTo;
        }

        /**
         * @param readerUniqueId the ReaderUniqueId to set
         */
        public void setReaderUniqueId(long readerUniqueId)
        {
            this.readerUniqueId = readerUniqueId;
        }
        /**
         * @return the ReaderUniqueId
         */
        public long getReaderUniqueId()
        {
            return readerUniqueId;
        }
    }

    /**
     * Validates in a fixed order (channel present, channel not a queue, durable present), so the
     * first failing check decides the exception message. Nothing is sent until all three checks
     * pass.
     */
    public void sendChannelAck(long[] eventIds, HelperAttributes attributes)
            throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException, nIllegalArgumentException

    {
        nChannelImpl externalChannel = attributes.getChannel();
        nNamedObject externalDurable = attributes.getDurable();
        nUnAckedEventManager externalUnAckedEventManager = attributes.getExternalUnAckedEventManager();
        

        if (externalChannel == null)
        {
            throw new nIllegalArgumentException("Missing external channel");
        }

        if (externalChannel.isQueue())
        {
            throw new nIllegalArgumentException("External channel is a queue");
        }

        if (externalDurable == null)
        {
            throw new nIllegalArgumentException("Missing external durable");
        }

        // The remote ack goes first. If it throws, the local commit below is skipped and the
        // manager still lists these ids as unacknowledged.
        externalChannel.sendNamedAck(eventIds, externalDurable.getID(),
                attributes.getSynchronous(), attributes.getIndividual());

        if (externalUnAckedEventManager != null)
        {
            externalUnAckedEventManager.commit(eventIds);
        }
    }

    /**
     * Checks the manager before the channel, so a call with neither set reports the missing
     * manager.
     */
    public void sendQueueAck(long[] eventIds, HelperAttributes attributes)
            throws nSessionNotConnectedException, nSessionPausedException, nRequestTimedOutException,
            nIllegalStateException, nIllegalArgumentException {
        nChannelImpl externalChannel = attributes.getChannel();
        nUnAckedEventManager externalUnAckedEventManager = attributes.getExternalUnAckedEventManager();

        if (externalUnAckedEventManager == null)
        {
            throw new nIllegalArgumentException(
                    "Missing external nUnAckedEventManager");
        }

        if (externalChannel == null)
        {
            throw new nIllegalArgumentException("Missing external channel");
        }

        if (externalChannel.isQueue() == false)
        {
            throw new nIllegalArgumentException("External channel is a channel");
        }

        // The server-side commit happens before the local one, so a failure here leaves the
        // manager unchanged.
        externalChannel.commitOnlyTheseEvents(attributes.getReaderUniqueId(), eventIds);
        
        if (attributes.getAckPrevious())
        {
            externalUnAckedEventManager.commit(eventIds);
        } else
        {
            // Only the first id is passed in this branch, so eventIds needs at least one element
            // here. For example, with ids {7, 8, 9} only 7 is committed locally, even though all
            // three were committed on the queue.
            externalUnAckedEventManager.commit(eventIds[0],false);
        }
    }

    /**
     * Unlike the ack path, the durable is checked only after the local rollback, inside the try. A
     * missing durable therefore still triggers the restore in the catch block.
     */
    public void sendChannelRollback(long[] eventIds,
            HelperAttributes attributes) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException,
            nIllegalArgumentException {
        nChannelImpl externalChannel = attributes.getChannel();
        nNamedObject externalDurable = attributes.getDurable();
        nUnAckedEventManager externalUnAckedEventManager = attributes.getExternalUnAckedEventManager();
        
        if (externalChannel == null) {
            throw new nIllegalArgumentException("Missing external channel");
        }

        if (externalChannel.isQueue()) {
            throw new nIllegalArgumentException("External channel is a queue");
        }

        // Stays null when there is no manager. That is harmless, because the catch block only
        // calls handleException when the manager is non-null.
        long[] truncatedEventIds = null;
        if (externalUnAckedEventManager != null) {
            // Copies the ids before the local rollback so the same list can be re-added on
            // failure, independent of what the remote call does with eventIds.
            truncatedEventIds = new long[eventIds.length];
            for (int i = 0; i < eventIds.length; ++i) {
               long eventId = eventIds[i];     
               truncatedEventIds[i] = eventId;
               externalUnAckedEventManager.rollback(eventId,false);
            }
        }
        
        try {
            if (externalDurable == null) {
                throw new nIllegalArgumentException("Missing external durable");
            }

            externalChannel.sendNamedRollback(eventIds, externalDurable.getID(), 
                    attributes.getSynchronous(), attributes.getIndividual());
        } catch (nSessionNotConnectedException | nSessionPausedException
                | nRequestTimedOutException
                | nIllegalArgumentException e) {
            // Re-adds every id rolled back above, so a failed remote rollback leaves them tracked
            // as received. The original exception is then rethrown unchanged.
            if (externalUnAckedEventManager != null) {
                // add it back into the nUnAckedEventManager
                handleException(externalUnAckedEventManager,false,truncatedEventIds);
            }
            throw e;
        }
    }

    /**
     * Rolls back locally first, then on the queue. Only the four exception types in the catch
     * trigger the local restore, and a nIllegalArgumentException from the remote call would
     * propagate without it.
     */
    public void sendQueueRollback(long[] eventIds,
            HelperAttributes attributes) throws nSessionNotConnectedException,
            nSessionPausedException, nRequestTimedOutException,
            nIllegalStateException, nIllegalArgumentException {
        nChannelImpl externalChannel = attributes.getChannel();
        nUnAckedEventManager externalUnAckedEventManager = attributes
                .getExternalUnAckedEventManager();

        if (externalUnAckedEventManager == null) {
            throw new nIllegalArgumentException(
                    "Missing external nUnAckedEventManager");
        }

        if (externalChannel == null) {
            throw new nIllegalArgumentException("Missing external channel");
        }

        if (externalChannel.isQueue() == false) {
            throw new nIllegalArgumentException("External channel is a channel");
        }
        long[] truncatedEventIds = new long[eventIds.length];
        for (int i = 0; i < eventIds.length; ++i) {
            long eventId = eventIds[i];
            truncatedEventIds[i] = eventId;
            // The flag is fixed for the whole loop, so with ackPrevious the same rollback call
            // repeats once per element; without it each id is rolled back locally in turn.
            if (attributes.getAckPrevious()) {
                externalUnAckedEventManager.rollback(eventIds);
            } else {
                externalUnAckedEventManager.rollback(eventId, false);
            }
        }

        try {
            // Sends the full original array together with the reader id. The local copy made in
            // the loop is kept only for the failure path.
            externalChannel.rollbackOnlyTheseEvents(attributes.getReaderUniqueId(), eventIds);
        } catch (nSessionNotConnectedException | nSessionPausedException
                | nRequestTimedOutException | nIllegalStateException e) {
            handleException(externalUnAckedEventManager, false,
                    truncatedEventIds);
            throw e;
        }
    }

    /**
     * Both callers pass false for originalException, so the restore runs whenever the manager is
     * non-null. Each id is reported back through receivedEvent in array order, for example {4, 5}
     * yields receivedEvent(4) then receivedEvent(5).
     */
    private void handleException(nUnAckedEventManager ackedEventManager,
            boolean originalException, long[] eventIDs) {
        if (!originalException && ackedEventManager != null) {
            // add it back into the nUnAckedEventManager
            for (long eventId : eventIDs) {
                ackedEventManager.receivedEvent(eventId);
            }
        }
    }

}
