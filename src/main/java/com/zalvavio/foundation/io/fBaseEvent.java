/*
 * Declares the accessors of an event: numeric id and key, size, body and header fEventDictionary,
 * raw data, TTL, persistence and synchronous flags, and cloning. It is also fExternalable,
 * Cloneable and fPrioritized.
 */
package com.zalvavio.foundation.io;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.base.fPrioritized;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

public interface fBaseEvent extends fExternalable, Cloneable, fPrioritized
{
    public int getId();

    public long getKey();
    
    public void setKey(long theKey);
    
    public int getSize();

    public fEventDictionary getDictionary();

    public fEventDictionary getHeaderDictionary();
    
    public long getTTL();

    public boolean isPersistant();

    public fBaseEvent getClone();
    
    public void setDictionary(fEventDictionary eb);

    public byte[] getData();
    
    public String getIndentifier();

    public void processLoopback();

    public boolean isSynchronous();

    public long getHeapUsageEstimate();

	public boolean isFilterableEvent();

    public boolean isDeleted();
	
	public boolean isSupported(ReleaseIdentifiers identifier);
	
	/**
	 * An overload of getId that takes a ReleaseIdentifiers, the same argument type that
	 * isSupported takes.
	 */
	public int getId(ReleaseIdentifiers identifier);

	public boolean isProducerEvent();
}
