/*
 * Base for server-side login contexts: it stores a connection validator set by callers and works
 * out the client address of a driver for classes in this package. The address comes from the
 * protocol type first, with a fallback that parses the driver id.
 */
package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fHTTPDSession;
import com.zalvavio.foundation.security.fConnectionValidator;
import com.zalvavio.foundation.security.fLoginContext;

public abstract class AbstractServerLoginContext implements fLoginContext
{
    private fConnectionValidator myValidator;
    
    public void setConnectionValidator(fConnectionValidator aValidator) {
        this.myValidator = aValidator;
    }

    public fConnectionValidator getConnectionValidator() {
        return this.myValidator;
    }

    // this is package level visible
    String getRemoteAddress(fDriver driver) throws fException{
        String rem=null;
        if(driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhp|| driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.nhps){
            // The cast relies on nhp and nhps drivers being fHTTPDSession instances.
            fHTTPDSession aSession = (fHTTPDSession)driver;
            rem = aSession.getClientHost();
        } else if(driver.getProtocolIdentifier() == fConnectionDetails.PROTOCOL_IDENTIFIER.shm){
            rem="localhost";
        }

        if ( rem == null || rem.equalsIgnoreCase("unknown") ) {
            String id = driver.getId();
            int index = id.lastIndexOf(":");
            if (index == -1) {
                throw new fException("Authentication failed on remote address, connection ID was: " + id);
            }
            rem = id.substring(0,index);
        }
        return rem;
    }
}
