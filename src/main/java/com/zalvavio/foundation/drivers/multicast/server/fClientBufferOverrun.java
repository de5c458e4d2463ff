/*
 * Single-method callback that receives a list of fConnectionInfo records.
 */
package com.zalvavio.foundation.drivers.multicast.server;

import java.util.ArrayList;

public interface fClientBufferOverrun 
{
	public void bufferExceeded(ArrayList<fConnectionInfo> ackList);
}
