package com.zalvavio.foundation.drivers.shm;

import com.zalvavio.foundation.utils.fEnvironment;

public class SHMConstants
{

	/**
	 * This is the timeout in milliseconds
	 */
	public static final long sTimeOutPoll = 10000;
	
	/**
	 * Layout of the connect-request file: command long at 0, client random id at 8, then name
	 * length and buffer size ints at 16, and name bytes from 24. The longs are read and written
	 * atomically, so they sit on 8 byte boundaries (unaligned atomic access faults on some CPUs).
	 */
	public static final int sAcceptFileSize = 8192;
	public static final int sCommandPos = 0;
	public static final int sRandomId = 8;	
	public static final int sNameLenPos = 16;
	public static final int sNamePos = 24;
    public static final boolean sDebug = fEnvironment.isDebugEnabled("shm");
    /**
     * Command states: the client sets active, and the server answers with confirm.
     */
    public static final long idle = 0;
	public static final long active = 1;
	public static final long confirm = 2;
    
    public static final String SHM_BASE_MAP_FILE_NAME = "NirvanaMemoryMap";

}
