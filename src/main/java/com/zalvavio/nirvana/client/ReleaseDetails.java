/*
 * Holds an ordered list of per-URL release identifiers, built either from one URL and identifier
 * or from an existing list, and renders them as text.
 */
package com.zalvavio.nirvana.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReleaseDetails {

    private ArrayList<ReleaseIdentifier> myReleaseIdentifierList = new ArrayList<ReleaseIdentifier>();

    public ReleaseDetails() {
    }

    public ReleaseDetails(String url, com.zalvavio.foundation.security.login.ReleaseIdentifier releaseIdentifier) {
        this();
        // A null identifier leaves the list empty instead of adding an entry.
        if(null != releaseIdentifier)
        {
            myReleaseIdentifierList.add(new ReleaseIdentifier(url, releaseIdentifier));
        }
    }
    
    public ReleaseDetails(List<ReleaseIdentifier> ri){
        this();
        // Entries are copied into this object's own list, so later adds or removes on ri do not
        // show here.
        myReleaseIdentifierList.addAll(ri);
    }
    
    public List<ReleaseIdentifier> getReleaseIdentifierList() {
        // Read-only view over the internal list; callers cannot add or remove entries through it.
        return Collections.unmodifiableList(myReleaseIdentifierList);
    }
    
    @Override
    public String toString(){
        // One entry prints as that entry's own text; any other count is wrapped in braces and
        // comma-joined, so two entries give {first,second} and an empty list gives {}.
        if (myReleaseIdentifierList.size() == 1) {
            return myReleaseIdentifierList.get(0).toString();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        for (int i = 0; i < myReleaseIdentifierList.size(); i++) {
            sb.append(myReleaseIdentifierList.get(i));
            if (i < myReleaseIdentifierList.size() - 1) {
                sb.append(",");
            }
        }
        sb.append("}");
        return sb.toString();
    }
}
