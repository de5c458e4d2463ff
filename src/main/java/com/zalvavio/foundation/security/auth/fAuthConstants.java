package com.zalvavio.foundation.security.auth;

import com.zalvavio.foundation.utils.fEnvironment;

public class fAuthConstants {
    /** Flag indicating whether debugging is activated */
    public static final boolean sDebug = fEnvironment.isDebugEnabled("AUTH") ||
								    			fEnvironment.isDebugEnabled("LDAP") ||
    											fEnvironment.isDebugEnabled("SASL");
    /** Call back name to obtain the identity to check authorization for */
    public static final String SASL_AUTHORIZATION_ID_KEY = "SASL_AUTHORIZATION_ID";
	/**
	 * Extended-credential key for the remote host, passed as the host when checking exemptions.
	 */
	public static final String CLIENT_REMOTE_HOST_PROPERTY = "UM_REMOTE_HOST";
}
