package com.zalvavio.foundation.security;

import com.zalvavio.foundation.drivers.fDriver;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This interface provides the extension points to create an external policy
 * server
 */
public interface fPolicyServerHandler {

   /**
    * Handles requests from the client and the server to return authorisation
    * responses
    *
    * @param driver
    * @param in
    * @param out
    */
   void handlePolicyRequest(fDriver driver, InputStream in, OutputStream out);

   /**
    * Configures an instance of an extenal policy server
    *
    * @param UserName
    *           The user name used to encode the server communication
    * @param Password
    *           The Password used to encode the server communication
    * @return the configured policy server handler
    */
   fPolicyServerHandler createInstance(String UserName, String Password);
}
