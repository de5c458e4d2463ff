package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * This event is sent to check whether the cluster has quorum.
 */
public class nHasQuorum extends nSynchronous 
{
	private boolean hasQuorum = false;
	/**
	 * Constructor, set event id
	 */
	public nHasQuorum() {
		// The number 68 is this event's type id.
		super(nEventFactory.HASQUORUM);
	}
	/**
	 * Gets quorom value
	 * @return hasQuorum's value
	 */
	public boolean hasQuorum(){
		return hasQuorum;
	}
	/**
	 * Sets the new quorum 
	 * @param b value for quorum
	 */
	public void setQuorum(boolean b){
		hasQuorum = b;
	}
	/** 
	 * @return the name of this event
	 */
	public String getEventName() {
		return "CLuster Quorum Check";
	}
	/**
	 * Convenience method to read the variable in from a input stream
	 * @param in inputstream
	 * @throws IOException exception thrown
	 */
	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);
		// The stream carries exactly one boolean after the parent's fields.
		hasQuorum = in.readBoolean();
		
	}
	/**
	 * Convenience method to writ the variables out to a output stream
	 * @param out outputstream
	 * @throws IOException exception thrown
	 */
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);
		out.writeBoolean(hasQuorum);
	}
}
