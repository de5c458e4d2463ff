/*
 * Gives base client code access to a session's redirect manager by reading that session's
 * myRedirectionManager field directly.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.nirvana.base.clientimpl.nRedirectManager;

class nRedirectManagerHelper implements com.zalvavio.nirvana.base.clientimpl.nRedirectManagerHelper
{
	@Override
	public nRedirectManager getRedirectManager(nSession session)
	{
		return session.myRedirectionManager;
		  
	}

}
