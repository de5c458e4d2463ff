/*
 * Runs one daemon thread at top priority that owns a NIO Selector and hands readable or writable
 * keys to the Channel attached to each key. Other threads do not touch keys directly: they queue
 * Runnables on myDelayedSelectList and wake the selector, and the loop runs that queue before
 * every select, so those key changes happen on this thread. A select blocks for at most
 * SelectorMaxWait milliseconds, or does not block at all while tasks are queued. Repeated empty
 * returns that neither timed out nor had tasks cause the selector to be rebuilt. signalClose sets
 * a flag that makes the loop close every registered channel and exit.
 */
package com.zalvavio.foundation.drivers.nio.io;

import com.zalvavio.foundation.base.fBaseApplication;
import com.zalvavio.foundation.base.fStatsManager;
import com.zalvavio.foundation.drivers.nio.fModChannel;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fThread;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectorThread extends fThread
{
  
    /**
     * Read once when the class loads, in milliseconds because it is passed to
     * Selector.select(long); the configured default is 60 * 1000 = 60000 ms.
     */
    private static long SelectorMaxWait = getSelectorWait(); // maximum time
    // a single select
    // blocks for

    private static long getSelectorWait()
    {
        long val = fSystemConfiguration.getInt("SelectorWait", 60 * 1000);
        
        // Values below 10 are raised to 10. At exactly 10, run computes a threshold of 10,000,000
        // - 10,000,000 = 0 ns, so every blocking select counts as a timeout.
        if (val < 10)
            val = 10;
        
        return val;
    }

    /**
     * Carries a registration request so that it runs on the selector thread from
     * processDelayedSelections; failures are logged as warnings rather than passed back to the
     * caller.
     */
    private class fRegisterChannel implements Runnable
    {
        private final SelectableChannel channel;

        private final int interest;

        private final Channel handlerInfo;

        public fRegisterChannel(SelectableChannel ch, int in, Channel info)
        {
            this.channel = ch;
            this.interest = in;
            this.handlerInfo = info;
        }

        public void run()
        {
            try
            {
                RegisterImmediateChannelInterest(channel, interest, handlerInfo);
            }
            catch (IOException e)
            {
                fConstants.logger.warn(e);
            }
        }
    }

    protected Selector mySelector;

    /**
     * Checked at the top of each loop pass and by addToDelayedList; once set it stays set.
     */
    protected boolean isClosingFlag = false; // makes selector thread exit when
    // set

    private final List<Runnable> myDelayedSelectList = new ArrayList<Runnable>(
            100);

    public SelectorThread(String name) throws IOException
    {
        this(name, true);
    }

    /**
     * With needToStart false the thread is not started here and the caller must call start()
     * itself.
     */
    protected SelectorThread(String name, boolean needToStart) throws IOException
    {
        super();
        mySelector = Selector.open();
        setName(name);
        setDaemon(true);
        setPriority(Thread.MAX_PRIORITY);
        if (needToStart)
            start();
    }

    public void signalClose()
    {
        isClosingFlag = true;

        // Wakes a blocked select so the loop sees the flag without waiting for the timeout.
        mySelector.wakeup();
    }

    public void RegisterDelayedChannelInterest(fModChannel handler)
    {
        // The register and unregister variants queue the handler unchanged; what happens when it
        // runs is up to the fModChannel itself.
        addToDelayedList(handler);
    }

    public void RegisterDelayedChannelInterest(SelectableChannel ch, int in, Channel handlerInfo)
    {
        addToDelayedList(new fRegisterChannel(ch, in, handlerInfo));
    }

    public void UnRegisterDelayedChannelInterest(fModChannel handler)
    {
        addToDelayedList(handler);
    }

    private void addToDelayedList(Runnable r)
    {
        // Once closing, the queue is emptied and the new request is dropped instead of queued.
        if (isClosingFlag)
        {
            myDelayedSelectList.clear();
            return;
        }

        synchronized (myDelayedSelectList)
        {
            myDelayedSelectList.add(r);
            // The wakeup makes a blocked select return so the new task runs on the next pass
            // instead of after the timeout.
            mySelector.wakeup();
        }
    }

    /**
     * Only adds bits, and only when the channel already has a key on this selector; without a key
     * nothing happens. Example: current ops OP_READ (1) with in = OP_WRITE (4) gives 1 | 4 = 5.
     */
    public void RegisterImmediateChannelInterest(SelectableChannel ch, int in) throws IOException
    {
        if (!ch.isOpen())
            return;
        SelectionKey key = ch.keyFor(mySelector);

        if (key != null && in != key.interestOps())
        {
            changeKeyInterest(key, key.interestOps() | in);
        }
    }

    /**
     * Unlike the public overload, this replaces the interest set rather than OR-ing into it, and
     * it also replaces the attachment.
     */
    private void RegisterImmediateChannelInterest(SelectableChannel ch, int in, Channel handlerInfo)
            throws IOException
    {
        if (!ch.isOpen())
            return;

        try
        {
            if (ch.isRegistered())
            {
                SelectionKey key = ch.keyFor(mySelector);

                key.interestOps(in);

                key.attach(handlerInfo); // PERF: don't re-attach if using same
                // mod event
            }
            else
            {
                // Selectable channels must be non-blocking before register accepts them.
                ch.configureBlocking(false);

                ch.register(mySelector, in, handlerInfo);
            }
        }
        catch (Exception err)
        {
            // Any failure, including a cancelled key or a closed selector, is rethrown as an
            // IOException with the original as its cause.
            IOException ioe = new IOException("Error registering channel.");
            ioe.initCause(err);
            throw ioe;
        }
    }

    /**
     * Clears only the given bits, e.g. ops 5 with in = 1 gives 5 & ~1 = 4; a channel without a key
     * on this selector is ignored.
     */
    public void UnRegisterImmediateChannelInterest(SelectableChannel ch, int in) throws IOException
    {
        SelectionKey key = ch.keyFor(mySelector);

        if (key != null)
        {
            try
            {
                changeKeyInterest(key, key.interestOps() & ~in);
            }
            catch (Exception err)
            { /* ignore this could get thrown because the key has been cancelled */
            }
        }
    }

    @Override
    public void run()
    {
        int retries = 0;
        boolean hasTimedOut = false;
        // Converts the wait to nanoseconds for the timeout test, e.g. 60000 ms becomes
        // 60,000,000,000 ns.
        long MaxNanos = SelectorMaxWait * 1000 * 1000;
        try
        {
            while (true)
            {
                if (isClosingFlag)
                {
                    closeAndCleanupChannels();
                    return;
                }

                try
                {
                    processDelayedSelections();

                    int n = 0;
                    // While tasks are queued, selectNow is used so they are not held up behind a
                    // blocking select.
                    if (!hasTasks())
                    {
                        long timeNow = System.nanoTime();

                        n = mySelector.select(SelectorMaxWait);

                        hasTimedOut = ((System.nanoTime() - timeNow) >= (MaxNanos - (10*1000*1000) )); //IF we are within 10ms then count it as timing out
                    }
                    else
                        n = mySelector.selectNow();

                    if (n != 0)
                    {
                        // Ready keys skip the retry accounting below; the counter is left as it
                        // is.
                        processSelectKeysIterator(mySelector.selectedKeys());
                        continue;
                    }

                    // An empty return explained by a timeout or by queued tasks resets the
                    // counter.
                    if (hasTasks() || hasTimedOut)
                    {
                        retries = 0;
                        continue;
                    }

                    retries++;

                    // repeated empty selects that neither timed out nor had tasks
                    if (retries > 10)
                    {
                        try
                        {
                            // Reached once retries passes 10, i.e. on the 11th empty return in a
                            // row with no timeout and no tasks.
                            recreateSelector();
                        }
                        catch (Throwable err)
                        {
                            fConstants.logger.log(err);
                        }
                    }
                }
                catch (java.io.IOException ioEx)
                {
                    // Each exception caught here ends only the current pass; the loop goes on with
                    // the next one.
                    fConstants.logger.error(ioEx);
                }
                catch (java.nio.channels.CancelledKeyException cakeEx)
                {
                    fConstants.logger.info(cakeEx);
                }
                catch (Throwable cakeEx)
                {
                    fConstants.logger.error(cakeEx);
                }
            }
        }
        catch (OutOfMemoryError error)
        {
            fConstants.logger.error(error);

            // An OutOfMemoryError that escapes the loop is reported to the application before the
            // thread ends.
            fBaseApplication.getApplication().memoryError("NIO Selector detected out of memory condition");
        }
        catch (Throwable t)
        { 
            fConstants.logger.error(t);
        }
        finally
        {
            // Logged only when the thread ends without a close having been requested.
            if (!isClosingFlag)
                fConstants.logger.log("IO : NIO Selector thread <" + Thread.currentThread().getName()
                        + "> exiting our side of a close");
        }
    }

    protected boolean hasTasks()
    {
        // A non-empty queue means the next select must not block.
        return myDelayedSelectList.size() != 0;
    }

    /**
     * Moves each valid key with an open channel to a fresh selector, keeping its interest ops and
     * attachment. Every old key is cancelled before the old selector is closed. Any kind of
     * selectable channel can be carried over.
     */
    private void recreateSelector() throws IOException
    {
        Selector tmpSelector = Selector.open();

        for (SelectionKey key : mySelector.keys())
        {
            if (key.isValid())
            {
                try
                {
                    Channel h = null;
                    java.nio.channels.Channel chan = key.channel();
                    if (chan.isOpen())
                    {
                        // The attachment is carried over as is, so the same Channel keeps
                        // receiving events from the new selector.
                        h = (Channel) key.attachment();
                        int ops = key.interestOps();
                        ((SelectableChannel) chan).register(tmpSelector, ops, h);
                    }
                }
                catch (ClosedChannelException cEx)
                { /* Ignore probably just a race condition */
                }
            }

            try
            {
                // Each key of the old selector is cancelled, including ones whose channel was just
                // moved, since the move created a separate key on tmpSelector.
                key.cancel();
            }
            catch (Throwable tIgnore)
            {
            }
        }

        Selector old = mySelector;

        // The field is switched only after every key has been handled, and the old selector is
        // closed only after that.
        mySelector = tmpSelector;

        try
        {
            old.close();
        }
        catch (IOException ioIgnore)
        {
        }
    }

    protected void processDelayedSelections()
    {
        // The lock is held while tasks run, and the size is read again each pass, so a task that
        // queues another one on this thread (the lock is reentrant) has it run in the same pass
        // before the clear.
        synchronized (myDelayedSelectList)
        {
            for (int i = 0; i < myDelayedSelectList.size(); i++)
            {
                try
                {
                    Runnable hand = myDelayedSelectList.get(i);

                    hand.run();
                }
                catch (Throwable bang)
                {
                }
            }

            myDelayedSelectList.clear();
        }
    }

    private void processSelectKeysIterator(Set<SelectionKey> keys)
    {
        long start = 0;
        if (fStatsManager.useStats)
            start = System.nanoTime();

        for (SelectionKey key : keys)
        {
            processKey(key);
        }

        // The selector never removes keys from its selected set by itself; clearing it lets a key
        // show up again only when it is next ready.
        keys.clear();

        if (fStatsManager.useStats)
            fStatsManager.update(0, System.nanoTime() - start);
    }

    private void processKey(SelectionKey key)
    {
        if (key.isValid())
        {
            try
            {
                int ready = key.readyOps();

                // Removes the ready bits from the interest set before dispatch, so each readiness
                // event fires once and the handler must register again for more. Example: interest
                // 5, ready 1 leaves interest 4.
                key.interestOps(key.interestOps() & ~ready);

                Channel handler = (Channel) key.attachment();

                // Validity is checked again because a handler may close the channel or cancel the
                // key while running.
                if (key.isReadable() && key.isValid())
                {
                    handler.handleRead();
                }

                if (key.isValid() && key.isWritable())
                {
                    handler.handleWrite();
                }
            }
            catch (CancelledKeyException cke)
            {
                fConstants.logger.info("NIO SelectorThread: channel has been closed");
            }
            catch (Throwable cke)
            {
                fConstants.logger.info(cke);
            }
        }
    }

    /**
     * Turns a CancelledKeyException into an IOException with the original as its cause.
     */
    private void changeKeyInterest(SelectionKey key, int newValue) throws IOException
    {
        try
        {
            key.interestOps(newValue);
        }
        catch (CancelledKeyException cke)
        {
            IOException ioe = new IOException("Failed to change channel interest.");
            ioe.initCause(cke);
            throw ioe;
        }
    }

    private void closeAndCleanupChannels()
    {
        Iterator<SelectionKey> i = mySelector.keys().iterator();

        while (i.hasNext())
        {
            SelectionKey key = i.next();

            try
            {
                // Every key's interest is cleared and its channel closed; a failure on one key
                // does not stop the others.
                UnRegisterImmediateChannelInterest(key.channel(), key.interestOps());
                key.channel().close();
            }
            catch (Throwable err)
            { /* Ignore */
            }

            key.cancel();
        }

        try
        {
            mySelector.selectedKeys();
            mySelector.keys();
            mySelector.close();
        }
        catch (IOException ioe)
        { /* Ignore */
        }

        // Queued tasks that never ran are discarded.
        myDelayedSelectList.clear();
    }
}
