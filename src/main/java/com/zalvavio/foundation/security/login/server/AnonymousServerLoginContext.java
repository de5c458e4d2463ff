/*
 * Login context that accepts every connection. It never reads or writes the streams and returns a
 * successful default response.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;

public class AnonymousServerLoginContext extends AbstractServerLoginContext 
{
    /**
    * Construct ServerLoginContext
    */
    AnonymousServerLoginContext() 
    {
        // do nothing here
    }


    public fLoginResponse login(fDriver driver, fEventInputStream inStream, fEventOutputStream outStream) 
    {
        // No subject is attached to the driver and no validator is consulted here.
        return new fDefaultResponse(true);
    }
}
