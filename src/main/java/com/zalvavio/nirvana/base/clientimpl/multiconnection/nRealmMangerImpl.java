/*
 * Realm registry for the multi-connection client in which put, remove and get each throw
 * UnsupportedOperationException, so no realm is stored or found here.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.clientimpl.nRealmManager;
import com.zalvavio.nirvana.base.nRealm;

public class nRealmMangerImpl implements nRealmManager {

	@Override
	public void put(String realmName, nRealm newRealm) {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void remove(String realmName) {
		throw new UnsupportedOperationException();			
	}

	@Override
	public nRealm get(String name) {
		throw new UnsupportedOperationException();	
	}
	

}
