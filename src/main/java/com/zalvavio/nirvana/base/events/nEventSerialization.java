/*
 * Contract for a per-type event serializer: performWrite and performRead move a typed event to and
 * from event streams. The default release bounds cover the full supported span unless an
 * implementation overrides them.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public interface nEventSerialization<T extends nEvent>
{
	default ReleaseIdentifiers getLowestSupportedRelease()
	{
		return ReleaseIdentifiers.LOWEST_SUPPORT_RELEASE;
	}
	
	default ReleaseIdentifiers getHighestSupportedRelease()
	{
		return ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE;
	}
	
	void performWrite(fEventOutputStream stream, T event) throws IOException;
	void performRead(fEventInputStream stream, T event) throws IOException;
}
