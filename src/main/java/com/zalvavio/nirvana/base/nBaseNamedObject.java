/*
 * Converts a named object's metadata to and from event streams: its name, last event id, unique
 * id, persistence, a flag byte, its length and an optional selector. The wire layout is chosen by
 * the release identifier on the stream's factory. A static table indexed by release ordinal maps
 * each server-supported release to one of five layout classes. readExternal and writeExternal on
 * the object look up that entry and delegate, passing this so the layout reads or fills the fields
 * directly. Both ends must use the same release, since the layouts differ in bit meanings, field
 * presence and trailing data.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;

public class nBaseNamedObject implements fExternalable {
    
    /**
     * Distinct powers of two, so flags can be added into one byte without overlapping. The largest
     * sum any writer here forms, 1+8+16+32+64 = 121, stays below the byte limit of 127. Layouts
     * from Version12Protocol on use these names; the older ones use raw 1, 2 and 4.
     */
    private static final byte sIsClusterWide = 1;
    private static final byte sIsPriorityEnabled = 2;
    private static final byte sIsQueued = 4;
    private static final byte sIsShared = 8;
    private static final byte sHasSelector = 16;
    private static final byte sHasQueueId = 32;
    private static final byte sIsSerial = 64;

    
    protected String myName;
    
    /**
     * Holds the value getEID returns; every layout writes it second, as an 8-byte long after the
     * name.
     */
    private long myLastACK;
    
    protected long myUniqueId;
    
    protected boolean isPersistent;
    
    protected boolean isClusterWide;
    
    protected boolean isPriorityEnabled;
    
    protected boolean isShared;
    
    protected boolean isQueued;
    
    /**
     * Stays -1 unless the full constructor sets it. Only Version12Protocol writes it, and only
     * when isQueued is true; no reader stores it back.
     */
    private long sharedQueueID = -1;
    
    private long myLength = 0;
    
    /**
     * Null or empty both mean no selector: writers then leave bit 16 clear and omit the string.
     * Readers from Version12Protocol on reset it to "" first, so a decoded object holds "" rather
     * than null when none was sent.
     */
    private String mySelectior;
    
    protected boolean isSerial;
    
    /**
     * Fixes the generic type to this class so one array can hold every layout.
     */
    private interface nBaseNamedObjectSerialization extends fExternalableSerialization<nBaseNamedObject> {
        
    }
    
    /**
     * Earliest layout: name, last event id, unique id, persistent boolean, flag byte, then length.
     */
    private static class Version9Protocol implements nBaseNamedObjectSerialization {

        @Override
        public void readExternal(fEventInputStream in, nBaseNamedObject thiz) throws IOException {
            thiz.myName = in.readString();
            thiz.myLastACK = in.readLong();//8
            thiz.myUniqueId = in.readLong();//8
            thiz.isPersistent = in.readBoolean();//1
            
            // In this layout bit 1 is cluster-wide and bit 2 is serial.
            byte lByte = in.readByte();//1

            thiz.isClusterWide = (lByte & 1) != 0;
            thiz.isSerial = (lByte & 2) != 0;
            // Bit 4 is decoded into the shared flag here.
            thiz.isShared = (lByte & 4) != 0;
            
            thiz.myLength = in.readLong(); //8
            
        }
        
        public void writeExternal(fEventOutputStream out, nBaseNamedObject thiz) throws IOException {
            out.writeString(thiz.getName());
            //8
            out.writeLong(thiz.getEID());
            //8
            out.writeLong(thiz.getID());
            //1
            out.writeBoolean(thiz.isPersistent());
            
            byte lByte = 0;
            if(thiz.isClusterWide()){
                lByte +=1;
            }
            if(thiz.isSerial()){
                lByte +=2;
            }
            if(thiz.isShared()){
                lByte +=4;
            }
            
            // The selector string itself is not written here, and readExternal never tests bit 16,
            // so the next read after the length stays aligned.
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                lByte += sHasSelector;
            }
            out.writeByte(lByte);
            
            //8
            out.writeLong(thiz.getLength());
            
        }
    }
    
    /**
     * Same header as Version9Protocol, but the selector string is appended after the length when
     * bit 16 is set.
     */
    private static class Version11Protocol implements nBaseNamedObjectSerialization{
        
        public void writeExternal(fEventOutputStream out, nBaseNamedObject thiz) throws IOException {
            out.writeString(thiz.getName());
            //8
            out.writeLong(thiz.getEID());
            //8
            out.writeLong(thiz.getID());
            //1
            out.writeBoolean(thiz.isPersistent());
            
            byte lByte = 0;
            if(thiz.isClusterWide()){
                lByte +=sIsClusterWide;
            }
            
            if(thiz.isSerial()){
                lByte += 2;
            }
            
            if(thiz.isShared()){
                lByte +=4;
            }
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                lByte += sHasSelector;
            }
            
            out.writeByte(lByte);
            
            //8
            out.writeLong(thiz.getLength());
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                out.writeString(thiz.getSelector());
            }
            
        }

        @Override
        public void readExternal(fEventInputStream in, nBaseNamedObject thiz) throws IOException {
            thiz.myName = in.readString();
            thiz.myLastACK = in.readLong();//8
            thiz.myUniqueId = in.readLong();//8
            thiz.isPersistent = in.readBoolean();//1

            byte lByte = in.readByte();//1
            
            thiz.isClusterWide = (lByte & 1) != 0;
            thiz.isSerial = (lByte & 2) != 0;
            // Both 4 and 8 decode as shared. A byte from a writer using sIsShared therefore reads
            // the same as one using the raw value 4.
            thiz.isShared = (lByte & 4) != 0|(lByte & 8) != 0;
            
            // Only the bit is captured here; the string is read after the length because the
            // writer puts it there.
            boolean lHasSelector = (lByte & sHasSelector) != 0;
            
            thiz.myLength = in.readLong(); //8
            
            if(lHasSelector){
                thiz.mySelectior = in.readString();
            }
            
        }
    }
    
    /**
     * Switches the flag byte to the named constants and may append a queue id after the selector.
     */
    private static class Version12Protocol implements nBaseNamedObjectSerialization{

        @Override
        public void readExternal(fEventInputStream in, nBaseNamedObject thiz) throws IOException {
            thiz.myName = in.readString();
            thiz.myLastACK = in.readLong();//8
            thiz.myUniqueId = in.readLong();//8
            thiz.isPersistent = in.readBoolean();//1

            byte lByte = in.readByte();//1
            
            thiz.isClusterWide = (lByte & sIsClusterWide) != 0;
            // Shared may arrive as 4 or 8, and serial as 64 or the older 2. For example, byte 69
            // (64+4+1) decodes as cluster-wide, shared and serial.
            thiz.isShared = (lByte & sIsQueued) != 0|(lByte & sIsShared) != 0;
            thiz.isSerial = (lByte & sIsSerial) != 0|(lByte & 2) != 0;
            
            boolean lHasSelector = (lByte & sHasSelector) != 0;
            
            thiz.myLength = in.readLong(); //8
            
            // Defaults to empty so a missing selector is never left over from an earlier value.
            thiz.mySelectior="";
            if(lHasSelector){
                thiz.mySelectior = in.readString();
            }
            
            // The long must be consumed so the stream ends exactly after this object's bytes.
            // Neither isQueued nor sharedQueueID is restored by this reader.
            if( (lByte & sHasQueueId) != 0){
              // the queue id is read and discarded
              in.readLong();
            }

        }

        @Override
        public void writeExternal(fEventOutputStream out, nBaseNamedObject thiz) throws IOException {
            out.writeString(thiz.getName());
            //8
            out.writeLong(thiz.getEID());
            //8
            out.writeLong(thiz.getID());
            //1
            out.writeBoolean(thiz.isPersistent());
            
            byte lByte = 0;
            // This bit and the queue id write at the end are both keyed on isQueued, so reader and
            // writer agree on whether 8 more bytes follow. For example, a queued, shared object
            // with selector "x" writes 32+8+16 = 56, then the length, "x" and the queue id.
            if(thiz.isQueued()){
                lByte += sHasQueueId;
            }
            if(thiz.isClusterWide()){
                lByte +=sIsClusterWide;
            }
            
            if(thiz.isShared()){
                lByte +=sIsShared;
            }
            
            if(thiz.isSerial()){
                lByte += sIsSerial;
            }
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                lByte += sHasSelector;
            }
            
            out.writeByte(lByte);
            
            //8
            out.writeLong(thiz.getLength());
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                out.writeString(thiz.getSelector());
            }
            
            if (thiz.isQueued()) {
                out.writeLong(thiz.sharedQueueID);
            }
            
        }
    }

    /**
     * Same as Version12Protocol but with no queue id, and each flag is read from one bit only,
     * with no fallback to 2 or 4.
     */
    private static class Version17Protocol implements nBaseNamedObjectSerialization {

        @Override
        public void readExternal(fEventInputStream in, nBaseNamedObject thiz) throws IOException {
            thiz.myName = in.readString();
            thiz.myLastACK = in.readLong();//8
            thiz.myUniqueId = in.readLong();//8
            thiz.isPersistent = in.readBoolean();//1

            byte lByte = in.readByte();//1
            
            thiz.isClusterWide = (lByte & sIsClusterWide) != 0;
            thiz.isShared = (lByte & sIsShared) != 0;
            thiz.isSerial = (lByte & sIsSerial) != 0;
            
            boolean lHasSelector = (lByte & sHasSelector) != 0;
            
            thiz.myLength = in.readLong(); //8
            
            thiz.mySelectior="";
            if(lHasSelector){
                thiz.mySelectior = in.readString();
            }
            
        }
        
        /**
         * Writes the fields in exactly the order readExternal above consumes them.
         */
        public void writeExternal(fEventOutputStream out, nBaseNamedObject thiz) throws IOException {
            out.writeString(thiz.getName());
            //8
            out.writeLong(thiz.getEID());
            //8
            out.writeLong(thiz.getID());
            //1
            out.writeBoolean(thiz.isPersistent());
            
            byte lByte = 0;
            if(thiz.isClusterWide()){
                lByte +=sIsClusterWide;
            }
            
            if(thiz.isShared()){
                lByte +=sIsShared;
            }
            
            if(thiz.isSerial()){
                lByte += sIsSerial;
            }
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                lByte += sHasSelector;
            }
            
            out.writeByte(lByte);
            
            //8
            out.writeLong(thiz.getLength());
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                out.writeString(thiz.getSelector());
            }
            
        }
    }
    
    
    /**
     * Drops the persistent boolean, so the flag byte follows the unique id directly. Reading does
     * not touch isPersistent, which keeps whatever value it already had.
     */
    private static class Version20Protocol implements nBaseNamedObjectSerialization {

        @Override
        public void readExternal(fEventInputStream in, nBaseNamedObject thiz) throws IOException {
            thiz.myName = in.readString();
            thiz.myLastACK = in.readLong();//8
            thiz.myUniqueId = in.readLong();//8
            
            byte lByte = in.readByte();//1
            
            thiz.isClusterWide = (lByte & sIsClusterWide) != 0;
            thiz.isShared = (lByte & sIsShared) != 0;
            thiz.isSerial = (lByte & sIsSerial) != 0;
            
            boolean lHasSelector = (lByte & sHasSelector) != 0;
            
            thiz.myLength = in.readLong(); //8
            
            thiz.mySelectior="";
            if(lHasSelector){
                thiz.mySelectior = in.readString();
            }
            
        }
        
        /**
         * Writes the same fields as Version17Protocol minus the persistent boolean.
         */
        public void writeExternal(fEventOutputStream out, nBaseNamedObject thiz) throws IOException {
            out.writeString(thiz.getName());
            //8
            out.writeLong(thiz.getEID());
            //8
            out.writeLong(thiz.getID());
            
            byte lByte = 0;
            if(thiz.isClusterWide()){
                lByte +=sIsClusterWide;
            }
            
            if(thiz.isShared()){
                lByte +=sIsShared;
            }
            
            if(thiz.isSerial()){
                lByte +=sIsSerial;
            }
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                lByte += sHasSelector;
            }
            
            out.writeByte(lByte);
            
            //8
            out.writeLong(thiz.getLength());
            
            if (thiz.getSelector()!=null && !thiz.getSelector().isEmpty()) {
                out.writeString(thiz.getSelector());
            }
            
        }
    }

    /**
     * Has one slot for every release identifier, indexed by ordinal. Slots for releases not
     * returned by getServerSupportedReleases stay null.
     */
    private static nBaseNamedObjectSerialization[] serialization = new nBaseNamedObjectSerialization[ReleaseIdentifiers.values().length];
    
    static {
        // Maps releases to layouts in a switch, so the order of the case labels does not matter.
        // Any supported release not named here falls to the default and uses Version20Protocol.
        for(ReleaseIdentifiers ri : ReleaseIdentifiers.getServerSupportedReleases()){
            switch(ri){
                case R9_10_0_0:
                case R9_9_0_0:
                    serialization[ri.ordinal()] = new Version9Protocol();
                    break;
                case R10_0_0_0:
                case R10_1_0_0:
                case R10_2_0_0:
                case R10_3_0_0:
                case R10_4_0_0:
                    serialization[ri.ordinal()] = new Version12Protocol();
                    break;
                case R9_12_0_0:
                    serialization[ri.ordinal()] = new Version11Protocol();
                    break;
                case R10_11_0_0:                    
                case R10_5_0_0:
                case R10_7_0_0:
                    serialization[ri.ordinal()] = new Version17Protocol();
                    break;
                default:
                    serialization[ri.ordinal()] = new Version20Protocol();
                    break;
            }
        }        
    }
    
    /**
     * Fields keep their defaults until readExternal fills them from a stream.
     */
    public nBaseNamedObject() {
    }

    /**
     * aLastEID is stored as myLastACK. isPriorityEnabled is kept only in memory, because no layout
     * writes a bit for it.
     */
    public nBaseNamedObject(String aName, long aLastEID, long aUniqueID, long aLength, boolean aPersistent, boolean aClusterWide, boolean aPriorityEnabled, boolean aShared, boolean aQueued, long aQueueID, String aSelector, boolean isSerial) {
        myName = aName;
        myLastACK = aLastEID;
        myUniqueId = aUniqueID;
        isPersistent = aPersistent;
        isClusterWide = aClusterWide;
        isPriorityEnabled = aPriorityEnabled;
        isShared = aShared;
        isQueued = aQueued;
        sharedQueueID = aQueueID;
        myLength = aLength;
        mySelectior = aSelector;
        this.isSerial = isSerial;
    }

    /**
     * Returns the channel identifier
     * 
     * @return The channels name
     */
    public String getName() {
        return myName;
    }

    /**
     * Returns the last eid published on a channel
     * 
     * @return The last eid on a channel
     */
    public long getEID() {
        return myLastACK;
    }

    /**
     * Returns the unique identifer for a channel
     * 
     * @return The unique id for a channel
     */
    public long getID() {
        return myUniqueId;
    }

    /**
     * Returns true if a channel is persistent
     * 
     * @return true if a channel is persistent
     */
    public boolean isPersistent() {
        return isPersistent;
    }

    /**
     * Returns true if a channel is cluster wide
     * 
     * @return true if a chanel is cluster wide
     */
    public boolean isClusterWide() {
        return isClusterWide;
    }

    /**
     * returns true if the channel is a priority enable
     * 
     * @return true if the channel is priority enabled
     */
    public boolean isPriorityEnabled() {
        return isPriorityEnabled;
    }

    /**
     * Returns true if the channel is a shared
     * 
     * @return true if the channel is shared
     */
    public boolean isShared() {
        return isShared;
    }

    /**
     * Returns true if the channel is a queued
     * 
     * @return true if the channel is queued
     */
    public boolean isQueued() {
        return isQueued;
    }

    /**
     * Travels as bit 2 in the older layouts and as sIsSerial (64) from Version12Protocol on.
     */
    public boolean isSerial() {
        return isSerial;
    }

    /**
     * Returns the length of the chanenl
     * 
     * @return the length of the channel
     */
    public long getLength() {
        return myLength;
    }

    /**
     * Returns the channels filter
     * 
     * @return the channels filter
     */
    public String getSelector() {
        return mySelectior;
    }
    
    /**
     * Chooses the layout from the input stream factory's release, so the sender's release must
     * match for the fields to line up.
     */
    public void readExternal(fEventInputStream in) throws IOException {
        serialization[in.getFactory().getReleaseIdentifier().ordinal()].readExternal(in, this);
    }

    /**
     * Mirrors readExternal, using the output stream factory's release to pick the layout.
     */
    public void writeExternal(fEventOutputStream out) throws IOException {
        serialization[out.getFactory().getReleaseIdentifier().ordinal()].writeExternal(out, this);
    }

}
