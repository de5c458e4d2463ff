/*
 * Pairs a name with an integer depth, both fixed at construction and read back through getters
 * only.
 */
package com.zalvavio.nirvana.base;

public class nChannelPublishKey {

    private final String myName;
    private final int myDepth;

    public nChannelPublishKey(String xName, int depth) {
        myName = xName;
        myDepth = depth;
    }
    
    public String getName(){
        return myName;
    }
    
    public int getDepth(){
        return myDepth;
    }

}
