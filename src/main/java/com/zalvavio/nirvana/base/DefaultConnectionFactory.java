package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fDriverFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEventFactory;

public class DefaultConnectionFactory
{
    /**
     * Default constructor
     */
    public DefaultConnectionFactory()
    {
    }
    
    /**
     * This methods establishes the Connection to the Server using the driverFactory 
     * @param driverFactory the factory to use
     * @param maxBufferSize the maximum buffer size
     * @param keepAlive clients keepAlive setting
     * @return the connection
     * @throws Exception if there was a problem
     */
    public fConnection establishConnection( fDriverFactory driverFactory, int maxBufferSize, boolean keepAlive ) throws Exception
    {
        // The event factory is built from the release reported in the server's login response, so
        // events are encoded and decoded for that server's release.
        fDriver aServer = driverFactory.connect(keepAlive);
        
        nEventFactory aFactory = getFactory( keepAlive, aServer.getLoginResponse().getRelease() );
        // The driver's streams are cast to event streams, so the driver must supply
        // fEventInputStream and fEventOutputStream.
        fConnection myConnection = new fConnection(aServer, (fEventOutputStream) aServer.getOutputStream(), (fEventInputStream) aServer.getInputStream(), aFactory, true);
        myConnection.getInputStream().setMaxBufferSize(maxBufferSize);        
        // The same factory instance is set on both the input and output streams.
        myConnection.getInputStream().setFactory(aFactory);
        myConnection.getOutputStream().setEventFactory(aFactory);
        
        return myConnection;
    }
    
    /**
     * Creates the factory that will be used to decode the net data
     * @param usesKeepAlive has the client asked for keep alives to be used
     * @param release the release identifier of the connecting server
     * @return the event factory to use
     */
    public nEventFactory getFactory( boolean usesKeepAlive, ReleaseIdentifiers release )
    {
        return new nEventFactory(release);
    }
    
    /**
     * Are external factories allowed to override the connection factory
     * @return true if its allowed, false otherwise
     */
    public boolean allowOverride()
    {
        return true;
    }
}
