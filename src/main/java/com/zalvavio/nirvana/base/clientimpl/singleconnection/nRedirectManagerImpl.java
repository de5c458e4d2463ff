/*
 * Serves stores and realm operations that a server redirected to another realm. It opens a session
 * to that realm and caches the results. Sessions are cached by realm name. Channels and queues
 * share one cache keyed by the caller's store name, then "@", then the realm name. Each get method
 * checks that cache first. Otherwise handleRedirect reuses a connected session or builds a new one
 * from the realm's connection list, and the attributes are renamed to the redirect's normalized
 * name. The store is then created or found on the target session and cached under the original
 * key. Neither map is synchronized here, so concurrent callers need outside locking.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;
import com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper;
import com.zalvavio.nirvana.base.events.nRedirection;
import com.zalvavio.nirvana.base.nRealm;
import com.zalvavio.nirvana.client.nAbstractChannel;
import com.zalvavio.nirvana.client.nChannel;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAttributes;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nIllegalArgumentException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nQueue;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSecurityException;
import com.zalvavio.nirvana.client.nSession;
import com.zalvavio.nirvana.client.nSessionAttributes;
import com.zalvavio.nirvana.client.nSessionFactory;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;

import java.util.LinkedHashMap;
import java.util.Map;

public class nRedirectManagerImpl implements nRedirectManager
{
    /**
     * Keyed by realm name. A session is reused only while it reports connected.
     */
    private final LinkedHashMap<String, nSession> mySessionMap;
    /**
     * Holds both channels and queues, keyed as in the example "orders@realmB" for store "orders"
     * on realm "realmB".
     */
    private final LinkedHashMap<String, nAbstractChannel> myChannelMap;
    private final String myUsername;
    private final nRedirectManagerHelper myRedirectManagerHelper;
    
    protected nRedirectManagerImpl(String userName, nRedirectManagerHelper helper)
    {
        myChannelMap = new LinkedHashMap();
        mySessionMap  = new LinkedHashMap();
        myUsername = userName;
        myRedirectManagerHelper = helper;
    }

    public nChannel getChannel(nChannelAttributes attr, nRedirection redirect,
            long timeout) throws nSessionNotConnectedException,
            nUnknownRemoteRealmException, nSecurityException,
            nChannelAlreadyExistsException, nIllegalArgumentException,
            nRequestTimedOutException, nSessionPausedException,
            nUnexpectedResponseException
    {
        // The key is built from the name before setName changes it, so a repeat call with the same
        // original name hits the cache.
        String entry = attr.getName()+"@"+redirect.getRealm().getName();
        if (myChannelMap.containsKey(entry)) return (nChannel)myChannelMap.get(entry);
        
        nSession targetRealm = handleRedirect(redirect.getRealm());
        // Unlike the other methods, this does not catch a rename failure, so
        // nIllegalArgumentException reaches the caller.
        attr.setName(redirect.getNormalizedName());
        // The target realm is given the caller's timeout plus one.
        nChannel newChannel = targetRealm.createChannel(attr, timeout + 1);
        // Stores the new channel only if no entry has appeared under the key in the meantime.
        if (!myChannelMap.containsKey(entry)) myChannelMap.put(entry, newChannel);
        
        return newChannel;
    }

    public nChannel getChannel(nChannelAttributes attr, nRedirection redirect)
            throws nSessionPausedException, nRequestTimedOutException,
            nUnknownRemoteRealmException, nIllegalArgumentException,
            nSessionNotConnectedException, nIllegalChannelMode,
            nUnexpectedResponseException, nChannelNotFoundException,
            nSecurityException {
        
        String entry = attr.getName()+"@"+redirect.getRealm().getName();
        if (myChannelMap.containsKey(entry)) return (nChannel)myChannelMap.get(entry);
        
        nSession targetRealm = handleRedirect(redirect.getRealm());
        // A rename failure is ignored, and the lookup then proceeds with the original name.
        try{attr.setName(redirect.getNormalizedName());}catch(nIllegalArgumentException e){}
        nChannel channel = targetRealm.findChannel(attr);
        // Stored unconditionally, replacing any entry under the same key.
        myChannelMap.put(entry, channel);
        
        return channel;
    }
    
    public nQueue getOrCreateQueue(nChannelAttributes attr, nRedirection redirect)
            throws nSessionNotConnectedException, nUnknownRemoteRealmException,
            nSecurityException, nChannelAlreadyExistsException, nIllegalArgumentException,
            nRequestTimedOutException, nSessionPausedException, nUnexpectedResponseException {
        
        String entry = attr.getName()+"@"+redirect.getRealm().getName();
        if (myChannelMap.containsKey(entry)) return (nQueue)myChannelMap.get(entry);
        
        nSession targetRealm = handleRedirect(redirect.getRealm());
        try{attr.setName(redirect.getNormalizedName());}catch(nIllegalArgumentException e){}
        // The new queue is cached unconditionally under the original key.
        nQueue queue = targetRealm.createQueue(attr);
        myChannelMap.put(entry, queue);
        
        return queue;
    }
    
    public nQueue getQueue(nChannelAttributes attr, nRedirection redirect)
            throws nSessionNotConnectedException, nUnknownRemoteRealmException,
            nSecurityException, nIllegalArgumentException,
            nRequestTimedOutException, nSessionPausedException,
            nUnexpectedResponseException, nChannelNotFoundException,
            nIllegalChannelMode {
        
        String entry = attr.getName()+"@"+redirect.getRealm().getName();
        if (myChannelMap.containsKey(entry)) return (nQueue)myChannelMap.get(entry);
        
        nSession targetRealm = handleRedirect(redirect.getRealm());
        try{attr.setName(redirect.getNormalizedName());}catch(nIllegalArgumentException e){}
        nQueue queue = targetRealm.findQueue(attr);
        // Only added when the key is still absent, like the timed getChannel.
        if (!myChannelMap.containsKey(entry))  myChannelMap.put(entry, queue);
        
        return queue;
    }
    
    private nSession handleRedirect(nRealm realm) {
        // A cached but disconnected session is discarded here and replaced by a fresh one below.
        if (mySessionMap.get(realm.getName())!=null)
        {
            nSession session = mySessionMap.get(realm.getName());
            if (session.isConnected()) return session;
            mySessionMap.remove(realm.getName());
        }
        
        Vector rConnections = realm.getConnections();
        // Each connection entry is turned into a URL string with toString, in the realm's order.
        String [] connectionURLs = new String[rConnections.size()];
        for (int i=0;i<rConnections.size();i++) {
            connectionURLs[i]=rConnections.elementAt(i).toString(); 
        }
        
        try
        {
            nSession targetRealm;
            // Sessions are opened under the stored user name only when one was given.
            if (myUsername != null)
                targetRealm = nSessionFactory.create(new nSessionAttributes(connectionURLs), myUsername);
            else 
                targetRealm = nSessionFactory.create(new nSessionAttributes(connectionURLs));
            nRedirectManager redMgr = myRedirectManagerHelper.getRedirectManager(targetRealm);
            // Only a manager of this same class can take the shared cache entries. Any other kind
            // is logged and rejected, and the catch below wraps that rejection.
            if (!(redMgr instanceof nRedirectManagerImpl)) {
                nIllegalArgumentException e = new nIllegalArgumentException("Illegal redirection manager, unknwon state for the redirect");
                Constants.logger.log(e);
                throw e;
            }
            ((nRedirectManagerImpl)redMgr).put(myChannelMap);
            targetRealm.init();
            // Cached only after init returns, so a failed init leaves no session behind.
            mySessionMap.put(realm.getName(), targetRealm);
            return targetRealm;
        }catch(Exception e)
        {
            // Every failure, including the rejected manager, surfaces as an unchecked
            // RuntimeException rather than one of the declared exceptions.
            throw new RuntimeException(e);
        }
    }
    
    private void put(Map<String,nAbstractChannel> channels) {
        // Entries with the same key are overwritten by the incoming ones.
        myChannelMap.putAll(channels);
    }

    public void processRealmRedirect(nRedirection info, com.zalvavio.nirvana.client.nRealm realm)
            throws nIllegalArgumentException, nRealmNotFoundException,
            nRealmUnreachableException, nSessionPausedException,
            nNameSpaceConflictException, nSessionNotConnectedException,
            nRequestTimedOutException, nUnexpectedResponseException,
            nRealmAlreadyBoundException, nSecurityException
    {
        nSession targetRealm = handleRedirect(info.getRealm());  
        // The realm is mounted under the redirect's normalized name on the target session.
        realm.setMountPoint(info.getNormalizedName());
        targetRealm.addRealm(realm);
    }

    public void deleteStore(nChannelAttributes attrs, nRedirection redirect)
            throws nChannelNotFoundException, nUnknownRemoteRealmException,
            nSessionPausedException, nSessionNotConnectedException,
            nSecurityException, nRequestTimedOutException,
            nIllegalArgumentException, nUnexpectedResponseException {
        
        String entry = attrs.getName()+"@"+redirect.getRealm().getName();
        // The cache entry is removed before the delete is sent, so it is gone even if the delete
        // then fails.
        if (myChannelMap.containsKey(entry)) myChannelMap.remove(entry);
        
        nSession targetRealm = handleRedirect(redirect.getRealm());  
        // A rename failure is ignored, and the delete is then sent under the original name.
        try{attrs.setName(redirect.getNormalizedName());}catch(nIllegalArgumentException e){}
        targetRealm.deleteChannel(attrs);
    }
    
    /**
     * Closes the sessions and drops the cached stores; a closed session is then found not connected
     * and replaced.
     */
    public void close() {
        for (nSession session : mySessionMap.values())
                session.close();
        myChannelMap.clear();
    }
}
