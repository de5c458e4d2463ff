/*
 * Event for a channel's join information, identified through the unique id passed to the
 * cached-attributes base class, and carrying an nJoinInformation array set with setInfo.
 * performWrite and performRead must stay in step: after the base fields come a presence boolean,
 * an entry count, then per entry a name, hop count, selector, a flag byte and the last EID.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nJoinInformation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Wrapper event representing a request to get the join information for a
 * channel. 
 * 
 * @see com.zalvavio.nirvana.base.nJoinInformation
 */
public class nGetJoin extends nCachedChannelAttributes {
	
	/**
	 * Null is written as a false presence flag, whereas an empty array is written as true with
	 * count 0 and reads back as an empty array, so the two cases stay distinct.
	 */
	private nJoinInformation[] myInfo;
	
	
	public nGetJoin() {
		super(nEventFactory.USER_GET_JOIN);
	}

	
	public nGetJoin(nChannelAttributes attr) {
		super(nEventFactory.USER_GET_JOIN, attr.getUniqueId());
	}

	
	public nJoinInformation[] getInfo() {
		return myInfo;
	}

	
	public void setInfo(nJoinInformation[] info) {
		myInfo = info;
	}

	
	public String getEventName() {
		return "Get Join";
	}

	
	protected void performRead(fEventInputStream in) throws IOException {
		super.performRead(in);
		
		int num = 0;
		int hopCount = 0;
		String selector = null;
		String source = null;
		byte temp = 0;
		long lastEID = 0;
		boolean sourceSet = false;
		boolean archive = false;
		boolean purgeRequests = false;
		// When the presence flag is false, myInfo is left as it was rather than cleared.
		boolean ok = in.readBoolean();
		if(ok){
			num = in.readInt();
			if (num < 0) {
				throw new IOException("Invalid join information count: " + num);
			}
			ArrayList<nJoinInformation> infoList = new ArrayList<nJoinInformation>();
			for(int i=0;i<num;i++){
				source = in.readString();
				hopCount = in.readInt();
				selector = in.readString();
				temp = in.readByte();
				lastEID = in.readLong();
				// The flag byte packs three booleans; for example 5 (0x1 + 0x4) gives sourceSet
				// and archive true and purgeRequests false.
				if ((temp & 0x1) != 0)
					sourceSet = true;
				else
					sourceSet = false;	
				if ((temp & 0x2) != 0)
					purgeRequests = true;
				else
					purgeRequests = false;
				if ((temp & 0x4) != 0)
					archive = true;
				else
					archive = false;
				
				infoList.add(new nJoinInformation(source, hopCount, selector, sourceSet, lastEID, purgeRequests,archive));
				
			}
			myInfo = infoList.toArray(new nJoinInformation[infoList.size()]);
		}
	}

	
	protected void performWrite(fEventOutputStream out) throws IOException {
		super.performWrite(out);
		
		byte temp = 0;
		if(myInfo == null){
			out.writeBoolean(false);
		}else{
			out.writeBoolean(true);
			out.writeInt(myInfo.length);
			
			for(int i=0;i<myInfo.length;i++){
				  // Flags: 0x1 source, 0x2 purge requests allowed, 0x4 archival
				  temp = 0;
				  if(myInfo[i].isSource())
					  temp = 0x1;
				  if(myInfo[i].allowPurgeRequests())
					  temp += 0x2;
				  if(myInfo[i].isArchival())
					  temp += 0x4;
				  
				  // Source entries write their destination in the name slot and other entries
				  // write their source; the reader passes this value as the source argument either
				  // way.
				  if(myInfo[i].isSource()){
					  out.writeString(myInfo[i].getDestination());
				  }else{
					  out.writeString(myInfo[i].getSource());
				  }
				  out.writeInt(myInfo[i].getHopCount());
				  out.writeString(myInfo[i].getSelector());
				  out.writeByte(temp);
				  out.writeLong(myInfo[i].getLastEID());
				  
			}
		}
	}
}
