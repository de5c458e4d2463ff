/*
 * Carries a full nChannelAttributes object on top of the synchronous event fields. After the
 * superclass fields are read or written, the work goes to a protocol table indexed by the stream
 * factory's release identifier ordinal. Version0Protocol, the only entry loaded, writes the
 * attributes through writeExternal and reads them into a fresh object.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;
import java.util.Collections;

/**
 * User based event
 */
public abstract class nBaseUser extends nSynchronous
{
    /**
     * Built once for the class from a single Version0Protocol; performRead and performWrite choose
     * an entry by the release identifier's ordinal.
     */
    private static final nEventSerialization<nBaseUser>[] serialization = EventShim.<nBaseUser>loadProtocol(Collections.singletonList(new Version0Protocol()));
	private nChannelAttributes myChannelAttributes;

	public nBaseUser(int id)
	{
		super(id);
	}

	public nBaseUser(int id, nChannelAttributes ca)
	{
		this(id);
		try
		{
			myChannelAttributes = ca;
		}
		catch (Exception e)
		{
			nConstants.logger.error("nBaseUser error :" + e.toString());
		}
	}

	public void setChannelAttributes(nChannelAttributes ca)
	{
		try
		{
			myChannelAttributes = ca;
		}
		catch (Exception e)
		{
			nConstants.logger.error("nBaseUser error :" + e.toString());
		}
	}

	public nChannelAttributes getChannelAttributes()
	{
		try
		{
			return myChannelAttributes;
		}
		catch (Exception e)
		{
			nConstants.logger.error("nBaseUser error :" + e.toString());
		}
		return null;
	}

	@Override
	protected void performRead(fEventInputStream in) throws IOException
	{
		super.performRead(in);
		serialization[in.getFactory().getReleaseIdentifier().ordinal()].performRead(in, this);
	}

	@Override
	protected void performWrite(fEventOutputStream out) throws IOException
	{
		super.performWrite(out);
		serialization[out.getFactory().getReleaseIdentifier().ordinal()].performWrite(out, this);
	}	
	
    @Override
    public String toString()
    {
        return super.toString() + " " + myChannelAttributes.toString();
    }

	private static class Version0Protocol implements nEventSerialization<nBaseUser>
	{
		@Override
		public void performWrite(fEventOutputStream out, nBaseUser user) throws IOException
		{
			// The attributes must be set before writing, because they are written directly with no
			// null check.
			user.myChannelAttributes.writeExternal(out);
		}

		@Override
		public void performRead(fEventInputStream in, nBaseUser user) throws IOException
		{
			// Reading replaces any attributes already held with a newly built object.
			user.myChannelAttributes = new nChannelAttributes();
			user.myChannelAttributes.readExternal(in);
		}
	}
}
