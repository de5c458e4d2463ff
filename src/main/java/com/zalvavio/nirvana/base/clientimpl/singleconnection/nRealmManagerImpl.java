/*
 * Maps string keys to realms in an insertion-ordered map. Each lookup and update synchronizes on
 * the map. put replaces any realm already stored under the same key, and get returns null for an
 * unknown key.
 */
package com.zalvavio.nirvana.base.clientimpl.singleconnection;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.nRealm;

import java.util.LinkedHashMap;
import java.util.Map;

public class nRealmManagerImpl implements nRealmManager
{

    private final Map<String, nRealm> myRealmMap;
    
    nRealmManagerImpl() {
        myRealmMap    = new LinkedHashMap();
    }
    
    public void put(String resourceName, nRealm realm) {
        synchronized (myRealmMap) {
            myRealmMap.put(resourceName, realm);
        }
    }
    
    public void remove(String mountPoint) {
        synchronized (myRealmMap) {
            myRealmMap.remove(mountPoint);
        }
    }
    
    public nRealm get(String mountPoint) {
        synchronized (myRealmMap) {
            return myRealmMap.get(mountPoint);
        }
    }
}
