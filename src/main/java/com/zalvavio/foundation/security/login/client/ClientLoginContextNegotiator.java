/*
 * Runs the client side of a login. It exchanges connection headers with the remote end, checks
 * that the peer is a server offering a known release, then hands off to a login context chosen by
 * the server's authentication mode. If the client's requested mode differs from the server's,
 * login fails before that context runs. On success, the first release the server lists goes
 * through ReleaseIdentifiers.lookup and is returned with the server's connection mode and reported
 * version.
 */
package com.zalvavio.foundation.security.login.client;

import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.auth.fAuthenticationException;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fLoginResponse;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.Constants;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.foundation.security.login.ServerCompletedLoginResponse;
import com.zalvavio.foundation.security.login.events.ConnectHeader;

import java.io.IOException;

public class ClientLoginContextNegotiator extends AbstractClientLoginContext
{
	private final ConnectHeader connectHeader;
	/**
	 * Used only on the SASL path; the other contexts get the username and principals inherited
	 * from the superclass.
	 */
	private final String myPassword;
	
	public ClientLoginContextNegotiator(final ConnectHeader connectHeader, final String username, final String password, final String[] flags)
	{
		super(username, flags);
		this.connectHeader = connectHeader;
		myPassword = password;
	}
	

	@Override
	public fLoginResponse login(final fDriver driver,final fEventInputStream input,final fEventOutputStream output) throws IOException, fAuthenticationException
	{
		// The start marker and local header are flushed before reading, so the peer has the whole
		// header before this side blocks on the reply.
		output.write(Constants.UM_HEADER_START);
		this.connectHeader.writeExternal(output);
	    output.flush();
	    
	    ConnectHeader serverHeader = new ConnectHeader();
	    serverHeader.readExternal(input);
	 
	    // Fails when the server lists no release, or when every listed release compares equal to
	    // UNKNOWN's identifier.
	    if(serverHeader.getSupportedReleases().stream().noneMatch(r -> (r.compareTo(ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier()) != 0))) 
	    {
	    	throw new fAuthenticationException("Connected to an unsupported endpoint, we support releases " + this.connectHeader.getSupportedReleases() + " remote provided release " + serverHeader.getRemoteReleaseVersion());
		}
	    if (serverHeader.getConnectionMode() != ConnectionMode.UM_SERVER)
	    {
	      throw new fAuthenticationException("Connected to a unsupported endpoint, expected " + ConnectionMode.UM_SERVER + " however it is " + serverHeader.getConnectionMode());
	    }
	    
	    fLoginContext theContext = null;
	    switch (serverHeader.getAuthenticationMode()) 
	    {
	      // The server's mode decides. A client that requested another mode fails login.
	      case NONE:
	    	  if(this.connectHeader.getAuthenticationMode() != AuthenticationMode.NONE)
	    	  {
	    		  throw new fAuthenticationException("Requested authentication mode " + this.connectHeader.getAuthenticationMode() + " is not supported by the server " + AuthenticationMode.NONE);
	    	  }
	        theContext =new SimpleClientLoginContext(myUsername, myPrincipals); 
	        break;  
	      case SASL:
	    	  if(this.connectHeader.getAuthenticationMode() == AuthenticationMode.SASL)
	    	  {
	    		  theContext = new SASLClientLoginContext(myUsername, myPassword, myPrincipals);
	    	  }
	    	  else
	    	  {
	    		  throw new fAuthenticationException("Requested authentication mode " + this.connectHeader.getAuthenticationMode() + " is not supported by the server " + AuthenticationMode.SASL);
	    	  }
	        break;
	      case DIFFIE_HELLMAN_EXCHANGE:
	    	  if(this.connectHeader.getAuthenticationMode() == AuthenticationMode.DIFFIE_HELLMAN_EXCHANGE)
	    	  {
	    		  // The username serves as the certificate name used to verify the server's signed
	    		  // key.
	    		  theContext = new DiffieHellmanClientLoginContext(myUsername);
	    	  }
	    	  else
	    	  {
	    		  throw new fAuthenticationException("Requested authentication mode " + this.connectHeader.getAuthenticationMode() + " is not supported by the server " + AuthenticationMode.DIFFIE_HELLMAN_EXCHANGE);
	    	  }
	          break;
	      // Reached for UNKNOWN, the only mode without a case.
	      default:
	        throw new fAuthenticationException("No mutually negotiated login protocol, please check client and server configuration");
	    }
	    
	    // Reuses the same streams, so the chosen context continues straight after the header
	    // exchange.
	    fLoginResponse response = theContext.login(driver, input, output);
	    if(response.authenticated())
	    {
	    	// Index 0 is taken as the negotiated release; a pair outside the supported protocol
	    	// range becomes UNKNOWN through lookup.
	    	ReleaseIdentifier finalReleaseVers = serverHeader.getSupportedReleases().get(0);
	    	return new ServerCompletedLoginResponse(ReleaseIdentifiers.lookup(finalReleaseVers.getProtocol(), finalReleaseVers.getFix()), serverHeader.getConnectionMode(), serverHeader.getRemoteReleaseVersion()); 
	    }
	    else
	    {
	    	// A failed response is returned unchanged, without release details.
	    	return response;
	    }
	}

}
