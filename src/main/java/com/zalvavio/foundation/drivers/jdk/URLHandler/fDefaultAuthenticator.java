/*
 * Parses a "user:password" string into two fields. Installed through setAuthenticator as the
 * JVM-wide default Authenticator, it gives those fields out only for proxy challenges.
 */
package com.zalvavio.foundation.drivers.jdk.URLHandler;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.StringTokenizer;

public class fDefaultAuthenticator extends Authenticator
{
    private String myUsername;
    private String myPassword;
    
    public fDefaultAuthenticator() {
    }
    
    public fDefaultAuthenticator(String credentials) {
        if (credentials != null) {
            // Only the first two colon-separated tokens are kept, so "bob:pw" gives user "bob" and
            // password "pw"; a string with a single token makes the second nextToken throw
            // NoSuchElementException.
            StringTokenizer st = new StringTokenizer(credentials, ":");
            this.myUsername = st.nextToken();
            this.myPassword = st.nextToken();
        }
        else {
            throw new IllegalArgumentException("The provided credentials cannot be null");
        }
    }
    
    public String getUsername() {
        return this.myUsername;
    }
    
    public String getPassword() {
        return this.myPassword;
    }
    
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        // The stored credentials are the proxy's, so a server's challenge gets none.
        if (this.getRequestorType() != RequestorType.PROXY) {
            return null;
        }
        return new PasswordAuthentication(this.myUsername, this.myPassword.toCharArray());
    }
    
    /**
     * Null credentials throw before Authenticator.setDefault runs, so any default already
     * installed stays in place.
     */
    public static void setAuthenticator(String credentials) {
        Authenticator.setDefault(new fDefaultAuthenticator(credentials));
    }
}
