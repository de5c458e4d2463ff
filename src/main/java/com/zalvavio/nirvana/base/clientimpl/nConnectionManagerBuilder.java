/*
 * Fluent builder that collects a session's collaborators and credentials, then creates a
 * ClientConnectionManager. Each setter stores one value and returns this, so calls can be chained
 * in any order before createConnectionManager reads the fields. The choice between the
 * multi-connection and single-connection implementation rests only on
 * sessionAttributes.isHorizontalScalabilitySession().
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.fCustomHTTPRequestHeader;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.ClientConnectionManagerImpl;
import com.zalvavio.nirvana.base.nThreadManager;
import com.zalvavio.nirvana.client.nSession;

import java.util.Set;

public class nConnectionManagerBuilder {

    /**
     * Every field starts as null, or false for isAdminApi, and a field that was never set is
     * passed on to the implementation as that default.
     */
    private String myUniqueClientAllocatedID;
    private nSession session;
    private SessionAttributes sessionAttributes;
    private nThreadManager threadManager;
    private nQueueReaderManagerHelper queueReaderManagerHelper;
    private nChannelIteratorHelper channelIteratorHelper;
    private nRedirectManagerHelper redirectManagerHelper;
    private nStoreManagerHelper storeManagerHelper;
    private nDurableHelper durableManagerHelper;
    private String username;
    private String password;
    /**
     * isAdminApi, connectCallback, extraHeaders and HTTPURLParameter are read only by the
     * single-connection branch. The multi-connection constructor gets only the first eleven
     * values.
     */
    private boolean isAdminApi;
    private ConnectCallback connectCallback;
    private Set<fCustomHTTPRequestHeader> extraHeaders;
    private String HTTPURLParameter;

    /**
     * Setters assign without validation. Calling one twice keeps the last value, and passing null
     * simply clears the field.
     */
    public nConnectionManagerBuilder setUniqueClientAllocatedID(String uniqueClientAllocatedID){
        this.myUniqueClientAllocatedID = uniqueClientAllocatedID;
        return this;
    }

    public nConnectionManagerBuilder setSession(nSession session){
        this.session = session;
        return this;
    }

    public nConnectionManagerBuilder setSessionAttributes(SessionAttributes sessionAttributes){
        this.sessionAttributes = sessionAttributes;
        return this;
    }

    public nConnectionManagerBuilder setThreadManager(nThreadManager threadManager){
        this.threadManager = threadManager;
        return this;
    }

    public nConnectionManagerBuilder setQueueReaderManagerHelper(nQueueReaderManagerHelper queueReaderManagerHelper){
        this.queueReaderManagerHelper = queueReaderManagerHelper;
        return this;
    }

    public nConnectionManagerBuilder setChannelIteratorHelper(nChannelIteratorHelper channelIteratorHelper){
        this.channelIteratorHelper = channelIteratorHelper;
        return this;
    }

    public nConnectionManagerBuilder setRedirectManagerHelper(nRedirectManagerHelper redirectManagerHelper){
        this.redirectManagerHelper = redirectManagerHelper;
        return this;
    }

    public nConnectionManagerBuilder setStoreManagerHelper(nStoreManagerHelper storeManagerHelper){
        this.storeManagerHelper = storeManagerHelper;
        return this;
    }

    public nConnectionManagerBuilder setDurableManagerHelper(nDurableHelper durableManagerHelper){
        this.durableManagerHelper = durableManagerHelper;
        return this;
    }

    public nConnectionManagerBuilder setUsername(String username){
        this.username = username;
        return this;
    }

    public nConnectionManagerBuilder setPassword(String password){
        this.password = password;
        return this;
    }

    public nConnectionManagerBuilder setAdminApiSession(boolean isAdminApi){
        this.isAdminApi = isAdminApi;
        return this;
    }

    /**
     * Keeps the caller's Set reference as given, so changes made to that set before
     * createConnectionManager are seen by the manager that gets built.
     */
    public nConnectionManagerBuilder setExtraHttpHeaders(Set<fCustomHTTPRequestHeader> extraHeaders) {
        this.extraHeaders = extraHeaders;
        return this;
    }

    public nConnectionManagerBuilder setHTTPURLParameter(String httpurlParameter){
        this.HTTPURLParameter = httpurlParameter;
        return this;
    }

    public nConnectionManagerBuilder setConnectCallback(ConnectCallback connectCallback) {
        this.connectCallback = connectCallback;
        return this;
    }

    /**
     * setSessionAttributes must be called first: with a null sessionAttributes, the
     * isHorizontalScalabilitySession call throws NullPointerException. Each call builds a new
     * manager from the current field values, so one builder can produce several managers.
     */
    public ClientConnectionManager createConnectionManager(){
        if(sessionAttributes.isHorizontalScalabilitySession()){
            // Multi-connection implementation, imported by its simple name and picked when the
            // attributes report a horizontal scalability session.
            return new ClientConnectionManagerImpl(myUniqueClientAllocatedID,
                    session, sessionAttributes, threadManager,
                    queueReaderManagerHelper,
                    channelIteratorHelper,
                    redirectManagerHelper,
                    storeManagerHelper,
                    durableManagerHelper,
                    username,
                    password
            );
        } else {
            // Named in full because its simple name clashes with the imported multi-connection
            // class. It also receives the admin flag, connect callback, extra headers and URL
            // parameter.
            return new com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl(myUniqueClientAllocatedID,
                    session, sessionAttributes, threadManager,
                    queueReaderManagerHelper,
                    channelIteratorHelper,
                    redirectManagerHelper,
                    storeManagerHelper,
                    durableManagerHelper,
                    username,
                    password,
                    isAdminApi,
                    connectCallback,
                    extraHeaders,
                    HTTPURLParameter
            );
        }
    }
}
