package com.zalvavio.foundation.io;

import java.io.IOException;

/**
 * Writes events to a stream through the given factory
 *
 */
public class fBaseEventFactoryWriter 
{
	/**
	 * Delegates the write entirely to the factory. No buffering or flushing is done here.
	 */
	public void write(fBaseEventFactory theFactory,fBaseEvent theEvent, fEventOutputStream theStream) throws IOException
	{
		theFactory.write(theEvent, theStream);
	}
}
