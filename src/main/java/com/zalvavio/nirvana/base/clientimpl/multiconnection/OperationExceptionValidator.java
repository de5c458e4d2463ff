/*
 * Records, per store name, which sessions reported which error codes, and decides whether an error
 * should be raised only when every current connection has reported it. Reports come in through
 * addInnerSessionException. validateException checks them against the unique ids of all
 * connections now in the list, so removing a connection lowers the number of reports needed.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OperationExceptionValidator {
    private final List<ClientConnectionManager> myClientConnections;

    /**
     * Keyed by store name. Each wrapper holds the session id and error code pairs seen for that
     * store.
     */
    private final Map<String, ExceptionWrapper> exceptionWrapperList = new HashMap<>();

    public OperationExceptionValidator(List<ClientConnectionManager> myClientConnections ) {
        this.myClientConnections = myClientConnections;
    }

    public void addInnerSessionException(int errorCode, String storeName, String clientSessionID) {
        ExceptionWrapper exceptionWrapper = this.exceptionWrapperList.get(storeName);
        if (exceptionWrapper == null) {
            ExceptionWrapper exceptions = new ExceptionWrapper();
            exceptions.add(clientSessionID, errorCode );
            this.exceptionWrapperList.put(storeName, exceptions);
        } else if(!exceptionWrapper.contaisSingleException(clientSessionID, errorCode)) {
            exceptionWrapper.add(clientSessionID, errorCode);
        }
    }

    public boolean validateException(int errorCode, String storeName) {
        // Only code 38 is checked against the sessions; every other code returns false.
        switch (errorCode) {
            case 38:
                return validateShouldThrow(storeName, errorCode);
        }
        return false;
    }

    /**
     * Obtains all session ids of the current client
     */
    private String[] getAllClientUniqueSessionIDs() {
        String[] ids = new String[myClientConnections.size()];
        for (int i=0; i<myClientConnections.size(); i++) {
            // Each manager is cast to the single-connection implementation to read its unique id,
            // so any other implementation throws ClassCastException.
            ids[i] = ((com.zalvavio.nirvana.base.clientimpl.singleconnection.ClientConnectionManagerImpl) myClientConnections.get(i)).getUniqueClientAllocatedID();
        }
        return ids;
    }

    private boolean validateShouldThrow(String channelName, int errorCode) {
        ExceptionWrapper exceptionMap = this.exceptionWrapperList.get(channelName);
        if (exceptionMap != null) {
            // True only when the code is recorded for this store and every current connection's id
            // has it. For example, with two connections and one report, the result is false.
            if (exceptionMap.containsKey(errorCode) && exceptionMap.containsAll(getAllClientUniqueSessionIDs(), errorCode)) {
                return true;
            }
        }
        return false;
    }

    public void removeStoreEntries(String storeUniqueName) {
        this.exceptionWrapperList.remove(storeUniqueName);
    }

    public void removeClientConnectionManager(String clientAllocatedSessionId) {
        ClientConnectionManager removalManager = null;
        for (ClientConnectionManager connectionManager : this.myClientConnections) {
            // With several matches the last one is removed. With no match, null is passed to
            // remove.
            if (connectionManager.getClientAllocatedSessionID().equals(clientAllocatedSessionId)) removalManager = connectionManager;
        }
        this.myClientConnections.remove(removalManager);
    }
}
