/*
 * Redirect manager for the multi-connection client that serves no redirects. Every channel, queue,
 * realm-redirect and store-delete method throws UnsupportedOperationException, which is unchecked
 * and appears in none of the declared throws lists, and close does nothing. Callers that reach
 * these methods get that runtime exception rather than any declared checked one.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealm;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

class nRedirectManagerImpl implements nRedirectManager {


	@Override
	public nChannel getChannel(nChannelAttributes channelAttribs, nRedirection prefs, long timeout)
			throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException,
			nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException {
		// Throws before reading any argument, so neither the timeout value nor a null
		// channelAttribs or prefs changes the outcome.
		throw new UnsupportedOperationException();
	}


	@Override
	public void close() {
		
	}

	@Override
	public nChannel getChannel(nChannelAttributes channelAttributes, nRedirection realm)
			throws nSessionPausedException, nRequestTimedOutException, nUnknownRemoteRealmException,
			nIllegalArgumentException, nSessionNotConnectedException, nIllegalChannelMode,
			nUnexpectedResponseException, nChannelNotFoundException, nSecurityException {
		// Gives the same result as the timed overload, and no default timeout is applied.
		throw new UnsupportedOperationException();
	}


	@Override
	public nQueue getOrCreateQueue(nChannelAttributes channelAttribs, nRedirection redirect)
			throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException,
			nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException,
			nSessionPausedException, nUnexpectedResponseException {
		// Neither looks up nor creates the queue, so nChannelAlreadyExistsException never comes
		// from this body.
		throw new UnsupportedOperationException();	
	}


	@Override
	public nQueue getQueue(nChannelAttributes channelAttribs, nRedirection redirect)
			throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException,
			nIllegalArgumentException, nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException,
			nChannelNotFoundException, nIllegalChannelMode {
		// Does no lookup either, so nChannelNotFoundException and nIllegalChannelMode are declared
		// but never thrown here.
		throw new UnsupportedOperationException();	
	}


	@Override
	public void processRealmRedirect(nRedirection redirection, nRealm realm)
			throws nIllegalArgumentException, nRealmNotFoundException, nRealmUnreachableException, nSessionPausedException,
			nNameSpaceConflictException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException,
			nRealmAlreadyBoundException, nSecurityException {
		// The given realm is neither bound nor contacted, so none of the declared realm exceptions
		// can arise from this body.
		throw new UnsupportedOperationException();	
	}


	@Override
	public void deleteStore(nChannelAttributes realmStores, nRedirection redirect)
			throws nChannelNotFoundException, nUnknownRemoteRealmException, nSessionPausedException,
			nSessionNotConnectedException, nSecurityException, nRequestTimedOutException,
			nIllegalArgumentException, nUnexpectedResponseException {
		// No store is removed; the call throws UnsupportedOperationException whatever realmStores
		// and redirect hold.
		throw new UnsupportedOperationException();	
	}


}
