/*
 * Static holder for the policy-file request marker and the handler set to answer it.
 */
package com.zalvavio.foundation.intercept;

import com.zalvavio.foundation.security.fPolicyServerHandler;

public class PolicyServerIntercept
{      
    /**
     * Encoded with the platform default charset.
     */
    public static final byte[] sPolicyRequest = "<policy-file-request/>".getBytes();
    public static fPolicyServerHandler myPolicyHandler;    
    public PolicyServerIntercept()
    {
    }	
    
    public static void setPolicyServer(fPolicyServerHandler theHandler)
	{
		myPolicyHandler = theHandler;
	}
}
