/*
 * Variant of the async read handler that, when the driver is a channel driver, waits on its own
 * Selector for more input after reading instead of returning at once. It shares InstanceCount and
 * spinTime with the spin lock handler: construction increments the count and close decrements it.
 * Without a channel driver, or when Selector.open fails, execute reads once like the base class.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.nio.fChannelDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.threads.fLongLivedTask;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

@Deprecated
public class fConnectionAsyncSelectReadHandler extends fConnectionAsyncReadHandler implements fLongLivedTask
{

    private Selector mySelector;
    private SocketChannel mySocket;
    
    public fConnectionAsyncSelectReadHandler(final fConnection connection)
    {
        super(connection);
        
        fDriver driver = myConnection.getDriver();
         
        if (driver instanceof fChannelDriver)
        {
            fChannelDriver channelDriver = (fChannelDriver)driver;
            
            try
            {
                mySelector = Selector.open();
                mySocket = channelDriver.getChannel().getSocketChannel();
            }
            catch (IOException e)
            {            
                fConstants.logger.debug("Failed to create fConnectionAsyncSelectReadHandler for: " + connection.getID(), e);
            }
        }
        
        fConnectionAsyncSpinLockReadHandler.InstanceCount.incrementAndGet();

    }
    
    @Override
    public void close()
    {
        fConnectionAsyncSpinLockReadHandler.InstanceCount.decrementAndGet();
        try
        {
            if (mySelector != null)
            {
                mySelector.close();
            }
        }
        catch (IOException e){}        
        
        super.close();
    }
    
    @Override
    public void execute()
    {
        if (isClosed)
        {
            myConnection.close(false);
            return;
        }
        try
        {
            readStream();
            if(mySelector != null){
                while (true)
                {
                    // Registering again with the same selector only updates the interest set, so
                    // each round re-arms OP_READ.
                    mySocket.register(mySelector, SelectionKey.OP_READ);
                    readStream();
                    mySelector.selectedKeys().clear();
                    // Waits up to spinTime milliseconds; a round with no ready key ends the loop,
                    // and interest 0 then stops the channel being selected.
                    mySelector.select(fConnectionAsyncSpinLockReadHandler.spinTime);
                    if (mySelector.selectedKeys().size() == 0) break;
                }
                mySocket.register(mySelector, 0);
            }
        }
        catch (Throwable e)
        {
            // A failure closes the connection and handler directly, without recording the
            // exception.
            myConnection.close(false);
            myConnection.myHandler.closeHandler();
            isClosed = true;
        }
    }
}
