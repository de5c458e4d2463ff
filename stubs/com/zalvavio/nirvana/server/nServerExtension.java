/*
 * Part of the stand-in for the realm server (see nRealmServer): the realm's one server extension.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.nirvana.base.events.nServerExtensionEvent;

/**
 * A client's extension data (nServerExtensionEvent, id 88) is answered to that client under the
 * same extension id: the bytes it sent in reverse order, with its properties and the number of
 * bytes received as "length".
 */
class nServerExtension
{
	private nServerExtension()
	{
	}

	static nServerExtensionEvent answer(nServerExtensionEvent request)
	{
		byte[] data = request.getData();
		byte[] reversed = null;
		if (data != null)
		{
			reversed = new byte[data.length];
			for (int i = 0; i < data.length; i++)
			{
				reversed[i] = data[data.length - 1 - i];
			}
		}
		fEventDictionary properties = request.getDictionary() == null ? new fEventDictionary() : request.getDictionary();
		properties.put("length", data == null ? 0 : data.length);
		return new nServerExtensionEvent(request.getUniqueId(), reversed, properties);
	}
}
