/*
 * Resolves channels and queues from channel attributes plus a redirection, follows realm
 * redirects, deletes stores and can be closed. nRedirectManagerHelper supplies one per nSession.
 * Every operation except close declares both nSessionNotConnectedException and nSecurityException,
 * so callers always handle a lost connection and a denied request.
 */
package com.zalvavio.nirvana.base.clientimpl;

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

public interface nRedirectManager {
    /**
     * The flagged getChannel declares nChannelAlreadyExistsException but not
     * nChannelNotFoundException. That is the reverse of the two-argument form below, which also
     * declares nIllegalChannelMode.
     */
    nChannel getChannel(nChannelAttributes ca, nRedirection redirect, long flags)
            throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException,
            nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException,
            nSessionPausedException, nUnexpectedResponseException;

    nChannel getChannel(nChannelAttributes chan, nRedirection redirect) throws nSessionPausedException,
            nRequestTimedOutException, nUnknownRemoteRealmException, nIllegalArgumentException,
            nSessionNotConnectedException, nIllegalChannelMode, nUnexpectedResponseException,
            nChannelNotFoundException, nSecurityException;

    /**
     * getOrCreateQueue declares exactly the same exceptions as the flagged getChannel. getQueue
     * declares exactly those of the two-argument getChannel, including nChannelNotFoundException
     * and nIllegalChannelMode.
     */
    nQueue getOrCreateQueue(nChannelAttributes ca, nRedirection redirect)
            throws nSessionNotConnectedException, nUnknownRemoteRealmException, nSecurityException,
            nChannelAlreadyExistsException, nIllegalArgumentException, nRequestTimedOutException,
            nSessionPausedException, nUnexpectedResponseException;

    nQueue getQueue(nChannelAttributes ca, nRedirection redirect) throws nSessionNotConnectedException,
            nUnknownRemoteRealmException, nSecurityException, nIllegalArgumentException, nRequestTimedOutException,
            nSessionPausedException, nUnexpectedResponseException, nChannelNotFoundException, nIllegalChannelMode;

    /**
     * Takes a redirection plus the base realm. Its exceptions add realm not found, realm
     * unreachable, realm already bound and namespace conflict to the usual connection, timeout and
     * security failures.
     */
    void processRealmRedirect(nRedirection redirection, nRealm baseRealm) throws nIllegalArgumentException, nRealmNotFoundException, nRealmUnreachableException, nSessionPausedException, nNameSpaceConflictException, nSessionNotConnectedException, nRequestTimedOutException, nUnexpectedResponseException, nRealmAlreadyBoundException, nSecurityException;

    /**
     * Declares nChannelNotFoundException and, unlike the creating lookups, no already-exists
     * exception.
     */
    void deleteStore(nChannelAttributes nChannelAttributes, nRedirection nRedirection) throws nChannelNotFoundException, nUnknownRemoteRealmException, nSessionPausedException, nSessionNotConnectedException, nSecurityException, nRequestTimedOutException, nIllegalArgumentException, nUnexpectedResponseException;

    void close();
}
