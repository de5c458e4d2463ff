/*
 * Holds one custom HTTP header entry, made of a key, a value and a user-agents string, and moves
 * it across the event streams as three strings in that order.
 */
package com.zalvavio.foundation.drivers.configuration;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

public class fCustomHeader {
    private String myKey;
    private String myValue;
    private String myUserAgents;

    /**
     * fHTTPConfig.readExternal uses this constructor and fills the fields through readExternal
     * right after construction.
     */
    public fCustomHeader() {
    }

    public fCustomHeader(String myKey, String myValue, String myUserAgents) {
        this.myKey = myKey;
        this.myValue = myValue;
        this.myUserAgents = myUserAgents;
    }

    public String getMyKey() {
        return myKey;
    }

    public String getMyValue() {
        return myValue;
    }

    public String getMyUserAgents() {
        return myUserAgents;
    }

    public void setMyValue(String myValue) {
        this.myValue = myValue;
    }

    public void setMyUserAgents(String myUserAgents) {
        this.myUserAgents = myUserAgents;
    }

    /**
     * The order must match readExternal exactly, since fHTTPConfig writes headers back to back
     * after a count with no separators.
     */
    public void writeExternal(fEventOutputStream out) throws IOException {
        out.writeString(myKey);
        out.writeString(myValue);
        out.writeString(myUserAgents);
    }

    public void readExternal(fEventInputStream in) throws IOException {
        myKey = in.readString();
        myValue = in.readString();
        myUserAgents = in.readString();
    }
}
