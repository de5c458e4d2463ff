package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nConstants;

/**
 * A controller for allowing the serialization protocols to manage themselves across overlapping release boundaries.
 */
public class EventShim
{
	/**
	 * Builds a lookup table of serializations indexed by release ordinal.
	 * @param list the serializations, whose supported release ranges must neither overlap nor leave gaps
	 * @return	A mapping of each Release to its appropriate nEventSerialization
	 */
	public static <T extends nEvent> nEventSerialization<T>[] loadProtocol(Iterable<nEventSerialization<T>> list)
	{
		// The table holds one slot per release ordinal, so every supported release range must lie
		// within that set.
		nEventSerialization<T>[]  protocol = new nEventSerialization[ReleaseIdentifiers.values().length];
		
		int min = Integer.MAX_VALUE;
		int max = -1;
		for(nEventSerialization<T> ser : list )
		{
			// The min and max ordinals across all serializations bound the gap check below; an
			// empty list leaves min above max, so that check does nothing.
			min = Math.min(min, ser.getLowestSupportedRelease().ordinal());
			max = Math.max(max, ser.getHighestSupportedRelease().ordinal());
			for (int i = ser.getLowestSupportedRelease().ordinal(); i <= ser.getHighestSupportedRelease().ordinal(); i++)
			{
				// A filled slot means two serializations claim the same release, which is rejected
				// instead of letting the later one win.
				if (protocol[i] != null)
				{
					IllegalStateException e = new IllegalStateException("We must not have overlapping nEventSerialization support ranges, development error. " + protocol[i].getClass() + " conflicting with " + ser.getClass());
					nConstants.logger.log(e);
					throw e;
				}
				protocol[i] = ser;
			}
			
		}
		
		// Releases between the overall lowest and highest must all be covered, for example ranges
		// 2-3 and 5-6 fail on ordinal 4.
		for (int i = min; i <= max; i++){
			if (protocol[i] == null){
				IllegalStateException e = new IllegalStateException("We must not have a gap in nEventSerialization support ranges, development error. Missing a entry for " + ReleaseIdentifiers.values()[i]);
				nConstants.logger.log(e);
				throw e;
			}
		}
		
		return protocol;
	}
}
