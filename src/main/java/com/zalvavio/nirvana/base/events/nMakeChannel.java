package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nIllegalArgumentException;
import com.zalvavio.nirvana.base.nStorePermission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Event representing a request to create a channel, built from a
 * {@link com.zalvavio.nirvana.base.nChannelAttributes} object.
 *
 * @see com.zalvavio.nirvana.base.nChannelAttributes
 */
public class nMakeChannel extends nBaseUser {
    /**
     * Holds one serializer per release, indexed by ReleaseIdentifiers ordinal. The protocols
     * listed cover up to R9_10_0_0 (Version4Protocol) and from R9_12_0_0 (Version11Protocol).
     */
    private static final nEventSerialization<nMakeChannel>[] serialization = EventShim.loadProtocol(
            Arrays.asList(new nEventSerialization[]{new Version4Protocol(), new Version11Protocol()}));
	protected long myStartEID;
	private long myMask;
	private nStorePermission [] storePermissions;
	

    /**
     * Create a new nMakeChannel instance
     */
    public nMakeChannel() {
        super(nEventFactory.ADD_CHANNEL);
        // The value -1 means the start EID and mask were not supplied.
        myMask =-1;
        myStartEID= -1;		
    }

    /**
     * Create a new nMakeChannel instance
     * @param newAttr attributes for the channel definition
     */
    public nMakeChannel(nChannelAttributes newAttr) {
        this(newAttr, -1, -1);
    }

    /**
     * Create a new nMakeChannel instance
     * @param newAttr attributes for the channel definition
     * @param startEID the seed for the new channel to start at
     */
    public nMakeChannel(nChannelAttributes newAttr, long startEID) {
        this(newAttr, startEID, -1);
    }

    /**
     * Create a new nMakeChannel instance
     * @param newAttr  attributes for the channel definition
     * @param eid the seed for the new channel to start at
     * @param mask the mask for the new channel 
     */
    public nMakeChannel(nChannelAttributes newAttr, long eid, long mask)
    {
        this(newAttr,eid,mask, null);

    }
    
    /**
     * Create a new nMakeChannel instance
     * @param entry  attributes for the channel definition
     * @param permissions new channel permissions
     */
    public nMakeChannel(nChannelAttributes entry, nStorePermission[] permissions){
        this(entry, -1, -1, permissions);
    }
    
    /**
     * 
     * @param entry channel attributes
     * @param seed the seed for the new channel to start at
     * @param permissions new channel permissions in order to perform store based authorisation 
     */
    public nMakeChannel(nChannelAttributes entry, long seed, nStorePermission[] permissions){
        this(entry, seed, -1, permissions);
    }
    
    /**
     * 
     * @param newAttr channel attributes
     * @param eid the seed for the new channel to start at
     * @param mask the mask for the new channel 
     * @param permissions new channel permissions in order to perform store based authorisation 
     */
    public nMakeChannel(nChannelAttributes newAttr, long eid, long mask, nStorePermission [] permissions)
    {
        // All the public overloads funnel here, defaulting eid and mask to -1 and permissions to
        // null.
        super(nEventFactory.ADD_CHANNEL, newAttr);
        myStartEID = eid;
        myMask = mask;
        storePermissions = permissions;        
    }
    
	/**
	 * Gets the initial EID of the channel
	 * 
	 * @return the initial EID the channel should start at
	 */
	public long getInitialEID()
	{
		return myStartEID;
	}

	/**
	 * 
	 * @return mask the channel is to be created with
	 */
	public long getMask(){
		return myMask;
	}
	
    /**
     * Retrieve permission set for this channel
     * @return channel permissions, which can be null
     */
    public nStorePermission [] getPermissions() {
        return storePermissions;
    }
    
    /**
     * @return true if permissions are set against this event
     */
    public boolean isPermissionSetAvailable(){
        // An empty array counts the same as no permissions.
        return (storePermissions != null) && (storePermissions.length > 0);
    }
    

    /**
     * @return "Make Channel"
     */
    public String getEventName() {
        return "Make Channel";
    }

    /**
     * Does the reading of data from an input stream
     *
     * @param str stream to read data from
     *
     * @throws IOException if there is an error reading the data from the stream
     */
    protected void performRead(fEventInputStream str) throws IOException {
        super.performRead(str);
        // The serializer is picked by the stream's negotiated release, so the bytes read depend on
        // the peer version.
        serialization[str.getFactory().getReleaseIdentifier().ordinal()].performRead(str, this );
    }

    /**
     * Does the writing of data to an output stream
     *
     * @param str stream to write data to
     *
     * @throws IOException if there is an error writing the data to the stream
     */
    protected void performWrite(fEventOutputStream str) throws IOException {
        super.performWrite(str);
        serialization[str.getFactory().getReleaseIdentifier().ordinal()].performWrite(str, this);
    }
    private static class Version11Protocol implements nEventSerialization<nMakeChannel>{

		public ReleaseIdentifiers getLowestSupportedRelease() {
			return ReleaseIdentifiers.R9_12_0_0;
		}

		public void performWrite(fEventOutputStream str, nMakeChannel data) throws IOException {
            str.writeLong(data.myStartEID);
            str.writeLong(data.myMask);

            // Null permissions are sent as a count of 0, so after a round trip the receiver's
            // field is left as it was, not set to an empty array.
            int elements = (data.storePermissions == null) ? 0 : data.storePermissions.length;
            str.writeInt(elements);

            for (int i = 0; i < elements; i++) {
                str.writeString(data.storePermissions[i].getSubject());
                str.writeLong(data.storePermissions[i].getPermissions());
                str.writeBoolean(data.storePermissions[i].isGroup());
            }
			
		}

		public void performRead(fEventInputStream str, nMakeChannel data) throws IOException {
			data.myStartEID = str.readLong();
            data.myMask = str.readLong();

            // A count of 0 returns early and leaves storePermissions unchanged.
            int permissionCount = str.readInt();
            if (permissionCount == 0) {
                return;
            }

            // A negative count is rejected as a corrupt stream.
            if (permissionCount < 0) {
                throw new IOException("Invalid permission count: " + permissionCount);
            }

            ArrayList<nStorePermission> permissions = new ArrayList<nStorePermission>();

            for (int i = 0; i < permissionCount; i++) {
                nStorePermission permission = null;
                try {
                    // All three fields are read before the constructor runs, so a rejected
                    // permission still consumes its bytes and the stream stays aligned.
                    String perm = str.readString();
                    long access = str.readLong();
                    boolean isGroup = str.readBoolean();

                    permission = new nStorePermission(perm, access, isGroup, false);
                } catch (nIllegalArgumentException e) {
                    // Ignore it.. no valid permission to store
                }
                // A rejected entry is still added as null, so the array length matches the count
                // but elements may be null.
                permissions.add(permission);
            }

            data.storePermissions = permissions.toArray(new nStorePermission[permissions.size()]);
			
		}
    }
    private static class Version4Protocol implements nEventSerialization<nMakeChannel>{

		public ReleaseIdentifiers getHighestSupportedRelease() {
			return ReleaseIdentifiers.R9_10_0_0;
		}

		/**
		 * Older peers get only the EID and mask; permissions are dropped on the wire.
		 */
		public void performWrite(fEventOutputStream str, nMakeChannel data) throws IOException {
            str.writeLong(data.myStartEID);
            str.writeLong(data.myMask);
			
		}

		public void performRead(fEventInputStream str, nMakeChannel data) throws IOException {
			data.myStartEID = str.readLong();
            data.myMask = str.readLong();
			
		}
    	
    }
}
