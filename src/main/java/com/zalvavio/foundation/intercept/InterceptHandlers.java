/*
 * Keeps a global list of connection interceptors ordered by descending stream offset, plus the
 * number of leading stream bytes needed to test all of them.
 */
package com.zalvavio.foundation.intercept;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.io.fConnectionInterception;

public class InterceptHandlers  
{
    public static final Vector<fConnectionInterception> myInterceptors = new Vector<fConnectionInterception>();
    public static int myInterceptorDetectionSize =0;

    public static void setInterceptor(fConnectionInterception theInterceptor)
	{
		fConstants.logger.log("Adding " + theInterceptor.getName() + " to interception list");
		boolean myAdded = false;
		// Tracks the largest offset plus header length; for example, offset 4 with a 6-byte header
		// needs 10 bytes.
		if (myInterceptorDetectionSize < theInterceptor.getStreamOffset() + theInterceptor.getUniqueHeader().length)
		{
			myInterceptorDetectionSize = theInterceptor.getStreamOffset() + theInterceptor.getUniqueHeader().length;
		}
		// Inserted before the first entry with a smaller offset, so entries with equal offsets
		// keep their insertion order.
		for(int i=0;i<myInterceptors.size();i++)
		{
			if ((myInterceptors.elementAt(i)).getStreamOffset() < theInterceptor.getStreamOffset())
			{
				myInterceptors.add(i,theInterceptor);
				myAdded = true;
				break;
			}
		}
		if (!myAdded)
			myInterceptors.add(theInterceptor);
	}
}
