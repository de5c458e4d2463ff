/*
 * Pairs a URL with a release identifier from the foundation login package and exposes the
 * identifier's major, minor, service pack, fix and protocol numbers, plus text forms built from
 * them.
 */
package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

public class ReleaseIdentifier {
    private String myUrl;
    private com.zalvavio.foundation.security.login.ReleaseIdentifier myReleaseIdentifier;
    
    public ReleaseIdentifier(String url, com.zalvavio.foundation.security.login.ReleaseIdentifier releaseIdentifier){
        this.myReleaseIdentifier = releaseIdentifier;
        this.myUrl = url;
    }
    
    public String getUrl() {
        return myUrl;
    }

    /**
     * The number getters delegate to the wrapped identifier, so a null identifier makes them throw
     * NullPointerException.
     */
    public int getMajor() {
        return this.myReleaseIdentifier.getMajor();
    }

    public int getMinor() {
        return this.myReleaseIdentifier.getMinor();
    }
    
    /**
     * Only major and minor are used: major 10 with minor 7 gives "10.7".
     */
    public String getReleaseVersion() {
        return "" + getMajor() + "." + getMinor();
    }
    public int getServicePack() {
        return this.myReleaseIdentifier.getServicePack();
    }

    public int getFix() {
        return this.myReleaseIdentifier.getFix();
    }
    
    public int getProtocol() {
        return this.myReleaseIdentifier.getProtocol();
    }

    @Override
    public String toString(){
        // Compared by reference with the identifier held by ReleaseIdentifiers.UNKNOWN; a match
        // prints that constant's text, otherwise the form is (url : major.minor.servicePack.fix).
        if (this.myReleaseIdentifier == ReleaseIdentifiers.UNKNOWN.getReleaseIdentifier()) {
            return "(" + myUrl + " : " + ReleaseIdentifiers.UNKNOWN.toString() + ")";
        } else {
            return "(" + myUrl + " : " + getMajor() + "." + getMinor() + "." + getServicePack() + "." + getFix() + ")";
        }
    }
}
