package com.zalvavio.foundation.security.login.server;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthentication;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fDefaultResponse;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fReverseDNSUtility;
import com.zalvavio.foundation.utils.fSystemConfiguration;
import com.zallador.security.jaas.login.SagCredentials;

import java.io.IOException;

/**
 * Subclass to handle the client connect for no authentication
 *
 */
public class SimpleServerLoginContext extends AbstractServerLoginContext {
    
    /**
     * This is read once at class load, so a change to the property needs a restart.
     */
    private static final boolean simpleAuthenticationEnabled = loadSimpleAuthenticationEnabled();
    
    private static boolean loadSimpleAuthenticationEnabled() {
        final boolean defaultValue = false;
        final boolean isEnabled = fSystemConfiguration.getBoolean("com.zallador.um.server.authentication.simpleAuthenticationEnabled", 
                                                                  defaultValue);
        // The setting is only logged when it differs from the default of false.
        if(isEnabled != defaultValue && fConstants.logger.isInfoEnabled()) {
            fConstants.logger.info("Simple authentication enable flag set to : '" + isEnabled +"'");
        }
        
        return isEnabled;
    }
    
    /**
     * Reads and sets up the supplied drivers login context.
     *
     * @param driver
     *            the driver being logged in
     * @param in
     *            the input stream to read from
     * @param out
     *            the output stream to write to
     * @return the login response
     * @throws IOException
     *             Thrown if there is a communication error or the login is
     *             unsuccessful
     * @throws fAuthenticationException
     *             Thrown if the authentication fails
     */
    @Override
    public fLoginResponse login(fDriver driver, fEventInputStream in, fEventOutputStream out)
                                                                                             throws IOException, fAuthenticationException
    {
        final fSubject subject = new fSubject();
    
        // Ensure that we just fill in the subject
        subject.readExternal(in);
        // These are the principals the client claims. Only the part before '@' of each name is
        // kept.
        Vector<fPrincipal> v = subject.getPrincipals();
    
        Vector<fPrincipal> newSubjects;
        // With client authentication, the rewritten principals are added to the certified
        // subject's own principal list.
        if (driver.isRequireClientAuth())
        { // if we require authentication then retrieve subject from original driver
            if (driver.getSubject() == null)
                throw new fAuthenticationException("We require a subject from the client authentication, an issue occured and we were unable to create it.");
            newSubjects = driver.getSubject().getPrincipals();
        }
        else
        {
            newSubjects = new Vector<fPrincipal>();
        }
    
        String actualSource = null;
        // A principal name with no '@' is kept whole before the host is added.
        for (int i = 0; i < v.size(); i++)
        {
            String s = v.elementAt(i).getName();
            int index = s.indexOf("@");
            // The host part sent by the client is always replaced by the resolved remote address.
            // A null result is tried once more.
            actualSource = fReverseDNSUtility.resolveAddress(Util.getRemoteAddress(driver));
            if (actualSource == null)
                actualSource = fReverseDNSUtility.resolveAddress(Util.getRemoteAddress(driver));
            // For example, "bob@anything" from a peer that resolves to host1 becomes "bob@host1".
            newSubjects.add(new fPrincipal((index < 0 ? s : s.substring(0, index)) + "@" + actualSource));
        }
        // The subject starts out marked as authenticated, and that is what exempt clients and
        // non-mandatory setups end up with.
        fSubject authenticatedSubject = new fSubject(newSubjects, true);
    
        if (fAuthentication.authenticationMandatory && fAuthentication.isNotExempt(authenticatedSubject.getUser(), authenticatedSubject.getHost()))
        { // if we are dealing with a exempt client or authentication is not manadatory then ignore
    
            if (simpleAuthenticationEnabled)
            {
                // This only resolves the address if no principal was sent, because the loop above
                // never ran.
                if (actualSource == null)
                    actualSource = fReverseDNSUtility.resolveAddress(Util.getRemoteAddress(driver));
                SagCredentials creds = new SagCredentials();
                creds.setExtendedProperty("UM_REMOTE_HOST", actualSource);
                Util.extractDriverCredentials(creds, driver); // extract driver data
                creds.setUserName(authenticatedSubject.getUser());
    
                // create a authentication item with subject data only
                String userName = fAuthentication.authenticate(creds);
                // The subject is rebuilt from the name the authenticator returns, so it may differ
                // from the name the client claimed.
                authenticatedSubject = new fSubject(userName, actualSource, true);
            }
            else
            {
                // Without client authentication the subject is marked as not authenticated,
                // otherwise the certified subject is kept

                if (!driver.isRequireClientAuth())
                {
                    authenticatedSubject = new fSubject(newSubjects, false);
                }
            }
        }
        // The reply carries only the authenticated flag. It is sent before the subject is stored
        // on the driver.
        fDefaultResponse response = new fDefaultResponse(authenticatedSubject.isAuthenticated());
        out.writeExternalable(response);
        out.flush();
        driver.setSubject(authenticatedSubject);
        return response;
    }
}
