/*
 * Parks threads and, at construction, times ten parks: if together they finish in under 100 ms,
 * nano-wait support is flagged and every later park scales its argument by
 * fJDKHelper.sNanoMultiplier.
 */
package com.zalvavio.foundation.drivers.jdk.v1_5;

import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.jdk.fThreadWait;

import java.util.concurrent.locks.LockSupport;

public class fThreadWaitImpl implements fThreadWait {

	private boolean nanoSupport;

	public fThreadWaitImpl() {
		long st = System.currentTimeMillis();
		nanoSupport = false;
		for(int i=0;i<10;i++) {
			park(100l);	
		}
		if ((System.currentTimeMillis() - st) < 100) {
			nanoSupport = true;
		}
	}
	
	@Override
	public void park(long nanos) {
        if (nanoSupport) {
		    LockSupport.parkNanos(fJDKHelper.sNanoMultiplier * nanos);
        } else {
            LockSupport.parkNanos(nanos);
        }
	}
	
	@Override
	public boolean supportNanoWait() {
		return nanoSupport;
	}
}
