/*
 * Turns a connection string into a Vector of fConnectionDetails, one per server entry. Commas
 * split it into groups that keep their given order, and semicolons split each group into servers
 * whose order within the group is shuffled at random. A string with neither separator becomes a
 * single entry without any splitting.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.foundation.collections.Vector;
import com.zalvavio.foundation.drivers.fConnectionDetails;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProcessRnameList {
	
	public static Vector<fConnectionDetails> processURL(String anUrl) throws nIllegalArgumentException, IOException {
		Vector<fConnectionDetails> list = new Vector<fConnectionDetails>();
		
		// For "a;b,c" the groups are "a;b" and "c", so the result is a, b, c or b, a, c.
		if (!anUrl.contains(",") && !anUrl.contains(";")) {
			list.add(new fConnectionDetails(anUrl));
			return list;
		}
		
		List<String> serverGroupArray = new ArrayList<String>(10);
		Collections.addAll(serverGroupArray, anUrl.split(","));		
		
		List<String> serverList = new ArrayList<String>(10);
		
		for (String aServerGroup : serverGroupArray) {
			String[] serverGroup = aServerGroup.split(";");
			List<String> shuffle = new ArrayList<String>(5);
			Collections.addAll(shuffle, serverGroup);
			Collections.shuffle(shuffle);
			for (String element : shuffle) {
				serverList.add(element);
			}
		}
		
		// String.split drops trailing empty strings, so an input such as "," yields no groups at
		// all and ends up here.
		if(serverList.size() == 0)  {
			throw new nIllegalArgumentException("Invalid URL : " + anUrl);
		}			

		for (String aServer : serverList) {
			list.add(new fConnectionDetails(aServer));
		}

		return list;
	}
}
