/*
 * Maps between public and per-connection transaction and store identifiers for the transactional
 * handlers, using the store manager's store groups and the indexed list of client connections.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection.eventhandlers;

import com.zalvavio.nirvana.base.clientimpl.ClientConnectionManager;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.StoreGroup;
import com.zalvavio.nirvana.base.clientimpl.multiconnection.nStoreManagerImpl;
import com.zalvavio.nirvana.client.nAbstractChannel;

import java.util.List;

public class TransactionalHandlerHelper
{
	private final nStoreManagerImpl storeManager;
	private final List<ClientConnectionManager> clientConnectionManagers;

	public TransactionalHandlerHelper(nStoreManagerImpl storeManager, List<ClientConnectionManager> clientConnectionManagers)
	{
		this.storeManager = storeManager;
		this.clientConnectionManagers = clientConnectionManagers;
	}

	// The upper 32 bits of the identifier carry the connection part
	public int extractConnectionFromTransaction(long channelTransactionId)
	{
		// The arithmetic shift means 0x0000000300000005 gives 3, and a negative ID yields a
		// negative number.
		return (int) (channelTransactionId >> 32);
	}

	public long lookUpHiddenStoreIdentifier(long publicSessionId, int connectionNumber)
	{
		StoreGroup storeGroup = storeManager.getStoreList(publicSessionId);
		// connectionNumber indexes the hidden store list, and a number past its end throws; -1 is
		// returned when that connection has no hidden store.
		nAbstractChannel channel = storeGroup.getHiddenStoreList()[connectionNumber];
		if (channel != null)
		{
			return (storeManager.getStoreManagerHelper().getAttributes(channel).getUniqueId());
		}
		else
		{
			return -1;
		}
	}
	
	public nAbstractChannel lookUpPublicStore(long publicStoreId)
	{
		StoreGroup storeGroup = storeManager.getStoreList(publicStoreId);
		return storeGroup.getPublicStore();
	}
	
	public long createTransactionalIdentifier(int connectionNumber, long publicTransactionalOrSessionId)
	{
		long sessionID = clientConnectionManagers.get(connectionNumber).getServerProvidedSessionID();
		// Only the low 32 bits of the public ID are added to the session ID; for example, session
		// 0x0000000300000000 plus public 0x0000000700000005 gives 0x0000000300000005, whose upper
		// half is 3.
		sessionID = sessionID + (publicTransactionalOrSessionId & 0xffffffffL);
		return sessionID;
	}
}
