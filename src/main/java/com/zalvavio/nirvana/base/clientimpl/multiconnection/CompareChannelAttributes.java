/*
 * Decides whether two base channel attribute sets describe the same channel by comparing a fixed
 * set of fields after wrapping each one in the client attribute type.
 */
package com.zalvavio.nirvana.base.clientimpl.multiconnection;

import com.zalvavio.nirvana.base.nChannelAttributes;

public class CompareChannelAttributes {

    public static boolean areChannelAttributesValid(nChannelAttributes attributes1, nChannelAttributes attributes2){
        com.zalvavio.nirvana.client.nChannelAttributes first = new com.zalvavio.nirvana.client.nChannelAttributes(attributes1);
        com.zalvavio.nirvana.client.nChannelAttributes second =  new com.zalvavio.nirvana.client.nChannelAttributes(attributes2);
        // Only mode, type, name, the honor-capacity-when-full property, TTL, max events and merge
        // engine are compared. Any other difference between the two sets still counts as valid.
        return first.getChannelMode() == second.getChannelMode() &&
                first.getType() == second.getType() &&
                first.getName().equals(second.getName()) &&
                first.getProperties().getHonorCapacityWhenFull() == second.getProperties().getHonorCapacityWhenFull() &&
                first.getTTL() == second.getTTL() &&
                first.getMaxEvents() == second.getMaxEvents() &&
                first.isMergeEngine() == second.isMergeEngine();
    }
}
