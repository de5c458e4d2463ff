/*
 * Carries the session handshake between client and server as a synchronous event: session id,
 * transaction TTL, buffer limit, realm name, client and server identity strings, comma-joined
 * server names and a set of boolean options. Setters fill the fields before performWrite
 * serializes them after the inherited request id, and performRead restores them in the same order
 * on the other side. Booleans travel in a one-byte flag field plus, when that byte's top bit is
 * set, an extra long of flags. The master realm name follows only when the cluster flag and the
 * master-realm flag are both set.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;

public class nServerHandshake extends nSynchronous
{
    /**
     * Session id and transaction TTL are the first two longs on the wire after the request id, and
     * myMaxBufferSize is the third.
     */
    private long mySessionId, myTransactionTTL;
    private long myMaxBufferSize;
    private String realmOrSessionName;
    private String myClientHostname;
    private String myClientUser;
    private String myJavaVersion;
    private String myOSVersion;
    private String myOSName;
    private String myBuildName;
    private String myBuildDate;
    private String myServerRNames;
    private String myMasterRealmName;
    private boolean myGetMasterRealm;
    private boolean myEnableDataStream;
    private boolean isMemberOfCluster;
    /**
     * These four flags, together with unthrottledConnection and clientAppIdSet, travel in the
     * extended long of flags, not in the one-byte flag field.
     */
    private boolean myMulticastSupport = false;
    private boolean isAdmin = false;
    private boolean followTheMaster = false;
    private boolean myMaxBufferSizeClientCheck = false;
    public static final String java = "Java";
    public static final String dotnet = ".Net";
    public static final String cplus = "C++";
    public static final String javascript = "JavaScript";
    private boolean unthrottledConnection = false;

    /**
     * Returns the optional data.
     * 
     * @return the optional data
     */
    public nRemoteClientStateEvent getOptionalData()
    {
        // Neither performRead nor performWrite reads or writes this value, so it does not survive
        // serialization of the event.
        return myOptionalData;
    }

    /**
     * Sets the optional data.
     * 
     * @param myOptionalData
     *            the optional data
     */
    public void setOptionalData(nRemoteClientStateEvent myOptionalData)
    {
        this.myOptionalData = myOptionalData;
    }

    /**
     * Optional data
     */
    private nRemoteClientStateEvent myOptionalData;
    
    // bit indicating whether or not arbitrary client application ID String is already set

    private boolean clientAppIdSet = false;

    /**
     * Leaves every string field null and every number zero, ready for performRead or the setters;
     * the nSynchronous constructor still draws the next request id from the shared counter.
     */
    public nServerHandshake()
    {
        super(nEventFactory.SERVER_HANDSHAKE);
    }

    /**
     * Besides the session values, fills the Java and OS strings from fSystemConfiguration for the
     * local process and stamps the build name and date.
     */
    public nServerHandshake(long aSessionId, long aTransactionTTL)
    {
        this();
        mySessionId = aSessionId;
        myTransactionTTL = aTransactionTTL;
        myJavaVersion = "Java "+fSystemConfiguration.getProperty("java.version");
        myOSName = fSystemConfiguration.getProperty("os.name");
        myOSVersion = fSystemConfiguration.getProperty("os.version");
        // The same build values are repeated in clearServerDetails, so change both places
        // together.
        myBuildName = "10.15.0.9.566";
        myBuildDate = "May 18 2023 release/1015oct2022 Fix ";
    }

    public void setBuildName(String aBuild)
    {
        myBuildName = aBuild;
    }

    public void setBuildDate(String aDate)
    {
        myBuildDate = aDate;
    }

    /**
     * Sets the same inherited isSync field as setSynchronous.
     */
    public void setSyncMode(boolean aValue)
    {
        isSync = aValue;
    }

    /**
     * One field backs both getRealmName and setRealmName, and it is the first string written after
     * the three longs.
     */
    public String getRealmName()
    {
        return realmOrSessionName;
    }

    /**
     * Together with isMemberOfCluster, this also decides whether the master realm name is written
     * and read.
     */
    public boolean sendMasterRealm()
    {
        return myGetMasterRealm;
    }

    public void setSendMasterRealm(boolean aMasterReaml)
    {
        myGetMasterRealm = aMasterReaml;
    }

    public String getClientUser()
    {
        return myClientUser;
    }

    public void setClientUser(String aName)
    {
        myClientUser = aName;
    }

    public String getClientHostName()
    {
        return myClientHostname;
    }

    public void setClientHostName(String aName)
    {
        myClientHostname = aName;
    }

    public void setRealmName(String aRName)
    {
        realmOrSessionName = aRName;
    }

    /**
     * @return the mySessionId
     */
    public long getSessionId()
    {
        return mySessionId;
    }

    /**
     * @param aSessionId
     *            the mySessionId to set
     */
    public void setSessionId(long aSessionId)
    {
        mySessionId = aSessionId;
    }

    public long getTransactionTTL()
    {
        return myTransactionTTL;
    }

    public void setTransactionTTL(long aTTL)
    {
        myTransactionTTL = aTTL;
    }

    public String getJavaVersion()
    {
        return myJavaVersion;
    }

    public String getOSVersion()
    {
        return myOSVersion;
    }

    public String getOSName()
    {
        return myOSName;
    }

    /**
     * @return the isMemberOfCluster
     */
    public boolean isMemberOfCluster()
    {
        return isMemberOfCluster;
    }

    /**
     * @param aIsMemberOfCluster
     *            the isMemberOfCluster to set
     */
    public void setMemberOfCluster(boolean aIsMemberOfCluster)
    {
        isMemberOfCluster = aIsMemberOfCluster;
    }

    public void setMasterRealm(String aRealmname)
    {
        myMasterRealmName = aRealmname;
    }

    public String getMasterRealm()
    {
        return myMasterRealmName;
    }

    public void setJavaVersion(String aJavaVersion)
    {
        myJavaVersion = aJavaVersion;
    }

    public void setOSName(String aOSName)
    {
        myOSName = aOSName;
    }

    public void setOSVersion(String aString)
    {
        myOSVersion = aString;
    }

    public long getMaxBufferSize()
    {
        return myMaxBufferSize;
    }

    public void setMaxBufferSize(long aMaxBufferSize)
    {
        myMaxBufferSize = aMaxBufferSize;
    }

    public void setMaxBufferSizeClientCheck(boolean aMaxBufferSizeClientCheck)
    {
        myMaxBufferSizeClientCheck = aMaxBufferSizeClientCheck;
    }

    public boolean getMaxBufferSizeClientCheck()
    {
        return myMaxBufferSizeClientCheck;
    }

    public String getBuildName()
    {
        return myBuildName;
    }

    public String getBuildDate()
    {
        return myBuildDate;
    }

    public String getServerRNames()
    {
        return myServerRNames;
    }

    /**
     * Joins the names with commas and no spaces, so {"r1","r2","r3"} becomes "r1,r2,r3". An empty
     * array gives an empty string, a null array throws NullPointerException, and a null element is
     * appended as the text "null". getServerRNames returns this joined string, not the array.
     */
    public void setServerRNames(String[] aNames)
    {
        StringBuilder aRNamesBuffer = new StringBuilder();
        for (int aIndex = 0; aIndex < aNames.length; aIndex++)
        {
            // Putting the comma only before the second and later names avoids a leading or
            // trailing comma.
            if (aIndex > 0)
            {
                aRNamesBuffer.append(",");
            }
            aRNamesBuffer.append(aNames[aIndex]);
        }
        myServerRNames = aRNamesBuffer.toString();
    }

    /**
     * @return the myMulticastSupport
     */
    public boolean isMulticastSupport()
    {
        return myMulticastSupport;
    }

    /**
     * @param aMulticastSupport
     *            the myMulticastSupport to set
     */
    public void setMulticastSupport(boolean aMulticastSupport)
    {
        this.myMulticastSupport = aMulticastSupport;
    }
    
    /**
     * Returns whether or not the transport type can support passed in byte[].
     * 
     * @return whether or not the transport type can support passed in byte[].
     */
    public boolean isEnableDataStream()
    {
        // Private and set only in performRead, from bit 8 of the flag byte.
        return myEnableDataStream;
    }

    /**
     * Sets whether or not the transport is an admininstrative command.
     * 
     * @param aIsAdmin
     *            whether or not the transport is an admininstrative command.
     */
    public void setAdmin(boolean aIsAdmin)
    {
        this.isAdmin = aIsAdmin;
    }

    /**
     * Returns if the transport is an admininstrative command.
     * 
     * @return if the transport is an admininstrative command.
     */
    public boolean isAdmin()
    {
        return isAdmin;
    }

    /**
     * Returns if the transport is an admininstrative command and should follow the session to the master realm.
     * Returns the myFollowTheMaster boolean
     * 
     * @return the myFollowTheMaster
     */
    public boolean isFollowTheMaster()
    {
        return followTheMaster;
    }

    /**
     * Set the myFollowTheMaster boolean
     * 
     * @param aFollowTheMaster
     *            the myFollowTheMaster to set
     */
    public void setFollowTheMaster(boolean aFollowTheMaster)
    {
        this.followTheMaster = aFollowTheMaster;
    }

    public void setRequestUnthrottledConnection(boolean aUnthrottledConnection)
    {
        unthrottledConnection = aUnthrottledConnection;
    }

    public boolean isRequestUnthrottledConnection()
    {
        return unthrottledConnection;
    }

    /**
     * Resets the build details to this release and clears the Java and OS details
     */
    public void clearServerDetails()
    {
        // Keep these in step with the constructor's build values; the Java and OS strings become
        // empty rather than null.
        myBuildDate = "May 18 2023 release/1015oct2022 Fix ";
        myBuildName = "10.15.0.9.566";
        myJavaVersion = "";
        myOSName = "";
        myOSVersion = "";
    }

    @Override
    public String getEventName()
    {
        return "Server Handshake";
    }

    @Override
    protected void performRead(fEventInputStream aStream) throws IOException
    {
        // The inherited part reads the request id first. The field order below must match
        // performWrite exactly, or every later field is misread.
        super.performRead(aStream);
        mySessionId = aStream.readLong();
        myTransactionTTL = aStream.readLong();
        myMaxBufferSize = aStream.readLong();
        realmOrSessionName = aStream.readString();
        myClientHostname = aStream.readString();
        myClientUser = aStream.readString();
        myJavaVersion = aStream.readString();
        myOSName = aStream.readString();
        myOSVersion = aStream.readString();
        myBuildName = aStream.readString();
        myBuildDate = aStream.readString();
        myServerRNames = aStream.readString();
        // Bits of this byte as read here: 1 means master realm, 8 means data stream, 32 means
        // cluster member, 16 means an extra string follows, and the top bit means a long of
        // further flags follows.
        byte aFlagField = aStream.readByte();
        myGetMasterRealm = (aFlagField & 1) != 0;
        myEnableDataStream = ((aFlagField & 8) != 0);
        isMemberOfCluster = (aFlagField & 32) != 0;
        // As an int, -128 has only the low byte's top bit among its low eight bits, so this tests
        // that bit. For example, a byte written as 161 is stored as -95, and -95 & -128 is -128,
        // which is non-zero.
        if ((aFlagField & -128) != 0)
        {
            long aFlags5to8 = aStream.readLong();
            myMulticastSupport = (aFlags5to8 & 1) != 0;
            isAdmin = (aFlags5to8 & 2) != 0;
            myMaxBufferSizeClientCheck = (aFlags5to8 & 4) != 0;
            followTheMaster = (aFlags5to8 & 8) != 0;
            unthrottledConnection = (aFlags5to8 & 16) != 0;
            clientAppIdSet = (aFlags5to8 & 32) != 0;
        }
        // The string is read only to keep the stream aligned for the fields after it; its value is
        // discarded.
        if ((aFlagField & 16) != 0)
        {
            aStream.readString();
        }
        // The master realm name is present only when both conditions hold, which mirrors
        // performWrite.
        if (isMemberOfCluster && myGetMasterRealm)
        {
            myMasterRealmName = aStream.readString();
        }
    }

    @Override
    protected void performWrite(fEventOutputStream out) throws IOException
    {
        // Keep the same order as performRead; the inherited call writes the request id first.
        super.performWrite(out);
        out.writeLong(mySessionId);
        out.writeLong(myTransactionTTL);
        out.writeLong(myMaxBufferSize);
        out.writeString(realmOrSessionName);
        out.writeString(myClientHostname);
        out.writeString(myClientUser);
        out.writeString(myJavaVersion);
        out.writeString(myOSName);
        out.writeString(myOSVersion);
        out.writeString(myBuildName);
        out.writeString(myBuildDate);
        out.writeString(myServerRNames);
        // The byte starts at 2, or at 1 when the master realm is requested.
        byte aFlagField = 2;
        if (myGetMasterRealm)
        {
            aFlagField = 1;
        }
        if (isMemberOfCluster)
        {
            // Example: master realm requested plus cluster member gives 1 + 32 + 128 = 161. The
            // compound assignment narrows this so the byte holds -95, and the reader's bit tests
            // still find 1, 32 and the top bit.
            aFlagField += 32;
        }
        // Because the top bit is always set, the reader always expects the long of extended flags
        // that follows.
        aFlagField += 128;
        out.writeByte(aFlagField);
        // The bit values 1, 2, 4, 8, 16 and 32 used here must match the masks tested in
        // performRead.
        long aFlags5to8 = 0;
        if (myMulticastSupport)
        {
            aFlags5to8 |= 1;
        }
        if (isAdmin)
        {
            aFlags5to8 |= 2;
        }
        if (myMaxBufferSizeClientCheck)
        {
            aFlags5to8 |= 4;
        }
        if (followTheMaster)
        {
            aFlags5to8 |= 8;
        }
        if (unthrottledConnection)
        {
            aFlags5to8 |= 16;
        }
        if (clientAppIdSet)
        {
            aFlags5to8 |= 32;
        }
        out.writeLong(aFlags5to8);
        // Same condition as on the read side; writing the name under any other condition would
        // shift the stream for the reader.
        if (isMemberOfCluster && myGetMasterRealm)
        {
            out.writeString(myMasterRealmName);
        }
    }

    /**
     * Marks that a client app ID has already been set.
     */
    public void markClientAppIdSet()
    {
        // Only sets the flag to true; within this class, only performRead reading a zero bit can
        // clear it again.
        clientAppIdSet = true;
    }

    /**
     * Gets whether or not a client app id has already been set.
     * 
     * @return true if a client app ID has been set
     */
    public boolean isClientAppIdSet()
    {
        return clientAppIdSet;
    }
}
