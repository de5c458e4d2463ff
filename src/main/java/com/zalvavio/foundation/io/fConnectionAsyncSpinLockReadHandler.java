package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.foundation.threads.fLongLivedTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * An asynchronous connection read handler implementation that performs spin locking 
 * on the input stream to maintain a hot cached thread ready to receive incoming data.
 */
@Deprecated
public class fConnectionAsyncSpinLockReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask
{
    /**
     * Set the length to spin retrying to read from the channel
     */
    @Deprecated
    public static long spinTime = 500;

    /**
     * Number of these tasks currently open
     */
    public static AtomicInteger InstanceCount = new AtomicInteger();

    private long myLastRead;
    
    
    fConnectionAsyncSpinLockReadHandler(fConnection connection)
    {
        super(connection);
        InstanceCount.incrementAndGet();
    }
    
    @Override
    public void close()
    {
        // The guard keeps InstanceCount from being decremented twice.
        if(isClosed)
        {
            return;
        }
        
        isClosed = true;        
        super.close();        
        InstanceCount.decrementAndGet();
    }

    public void execute()
    {
        if (isClosed)
        {
            myConnection.close(false);
            return;
        }
        try
        {
            long spinTill = 0;
            boolean spin = false;
            // Spins only if the previous pass ended less than spinTime ticks ago. The first pass
            // never spins, since myLastRead starts at 0.
            if (myLastRead != 0 && myLastRead > fTimer.getTicks() - spinTime)
            {
                spin = true;
                spinTill = fTimer.getTicks() + spinTime; 
            }
            while(true)
            {
                if (readStream())
                {
                    // Each pass that read data extends the spin window by another spinTime.
                    spinTill = fTimer.getTicks() + spinTime; 
                }
                // Busy-waits on this pool thread without sleeping until the window lapses or
                // reading is paused.
                if (spin == false || spinTill <= fTimer.getTicks() || isPaused)
                {
                    myLastRead = fTimer.getTicks();
                    break;
                }
            }
        }
        catch (Throwable e)
        {
            myConnection.close(false);
            myConnection.myHandler.closeHandler();
            isClosed = true;
        }
    }

}
