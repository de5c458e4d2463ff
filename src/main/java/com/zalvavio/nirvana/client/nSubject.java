package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.security.fAclGroup;
import com.zalvavio.foundation.security.fPrincipal;
import com.zalvavio.foundation.security.fSubject;

/**
 * Nirvana subject
 *
 *
 */
public class nSubject
{

	/**
	 * Null when built with the no-argument constructor, in which case getName, getHost, getUser
	 * and toString throw NullPointerException.
	 */
	protected fSubject myMapper;

	/**
	 * Constructs an empty subject
	 */
	public nSubject()
	{

	}

	/**
	 * Constructs a nSubject based on a string. Used by the server to obtain a string based subject. For example if a mapping consists of
	 * <code>https=10.6.21.200</code> then: <code>nSubject mapper = new nSubject("10.6.21.200");</code>
	 *
	 * @param mapper string which can identify a user or the client host for mapping with Roles at runtime. For example: "10.6.23.200" as a string to map from
	 *        registered mapping of: <code>https=10.6.23.200</code>
	 */
	public nSubject(String mapper)
	{
		this.myMapper = new fSubject(mapper);
	}

	/**
	 * Construct a nSubject based on an fAclGroup.
	 *
	 * @param group group of principal objects
	 * @see #nSubject(String)
	 */
	public nSubject(fAclGroup group)
	{
		// An fAclGroup is stored directly as the fSubject, so it must be a subtype of fSubject.
		this.myMapper = group;
	}

	/**
	 * Nirvana subject constructor
	 *
	 * @param mapper fSubject object
	 */
	public nSubject(fSubject mapper)
	{
		this.myMapper = mapper;
	}

	/**
	 * Special constructor based on a single <code>fPrincipal</code> entry. This can be used to construct an <code>nSubject</code> with a specific
	 * principal instance to be used in Session creation at the API level, for instance.
	 *
	 * @param mapper fPrincipal representing mapping of name to itself registering this one as part of the mapper using "host =" notation, for instance
	 */
	protected nSubject(fPrincipal mapper)
	{
		// Wraps the single principal in a one-element list to build the subject.
		Vector entry = new Vector<>();
		entry.add(mapper);
		this.myMapper = new fSubject(entry);
	}

	/**
	 * Get the fSubject object that this nSubject wraps.
	 * 
	 * @return the fSubject object
	 */
	public fSubject getSubject()
	{
		return myMapper;
	}

	public String getName()
	{
		return myMapper.getName();
	}

	@Override
	public boolean equals(Object other) {
		if (other == this)
		{
			return true;
		}

		if (!(other instanceof nSubject))
		{
			return false;
		}
		nSubject that = (nSubject) other;

		// canEqual lets a subclass refuse equality with the base class while keeping the relation
		// symmetric.
		if (!that.canEqual(this))
		{
			return false;
		}

		// Equality and hashCode use only the name, so subjects with the same name but different
		// hosts compare equal.
		if (this.getName() == null)
		{
			return that.getName() == null;
		}
		else
		{
			return this.getName().equals(that.getName());
		}
	}

	public boolean canEqual(Object other)
	{
		return other instanceof nSubject;
	}

	@Override
	public int hashCode() {
		// Null name hashes to 0, consistent with equals treating two null names as equal.
		if (this.getName() == null)
		{
			return 0;
		}
		else
		{
			return this.getName().hashCode();
		}
	}

	/**
	 * returns the host
	 *
	 * @return the host
	 */
	public String getHost()
	{
		return myMapper.getHost();
	}

	/**
	 * returns the user
	 *
	 * @return the user
	 */
	public String getUser()
	{
		return myMapper.getUser();
	}

	/**
	 * returns the subject
	 *
	 * @return the subject
	 */
	@Override
	public String toString()
	{
		return myMapper.toString();
	}
}
