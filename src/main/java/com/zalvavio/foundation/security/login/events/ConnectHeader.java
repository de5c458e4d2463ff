/*
 * Carries the values a peer announces when it connects: one authentication mode, a list of
 * supported releases, the sender's own release, a connection mode and a header map. writeExternal
 * and readExternal use one fixed order: the mode as an int, the release count followed by each
 * release, the sender's release, the connection mode as an int, and then the header map. Both
 * sides must keep that order or every later field is misread. The no-argument constructor leaves
 * every field null until readExternal fills it, so writeExternal needs an instance built with the
 * full constructor or one that has already been read.
 */
package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.AuthenticationMode;
import com.zalvavio.foundation.security.login.ConnectionMode;
import com.zalvavio.foundation.security.login.ReleaseIdentifier;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connect header announcing the supported authentication mode, releases and connection mode
 *
 */

public class ConnectHeader implements fExternalable {
    
    private AuthenticationMode supportedAuthenticationMode;
    private List<ReleaseIdentifier> supportedReleases;
    private ReleaseIdentifier remoteReleaseVersion;
    private ConnectionMode connectionMode;
    private HeaderMap headerMap;
    
    public ConnectHeader() {
    }
    
    public ConnectHeader(AuthenticationMode supportedAuthenticationMode, List<ReleaseIdentifier> supportedReleases, 
                         ConnectionMode connectionMode, HeaderMap headerMap) {
        this.supportedAuthenticationMode = supportedAuthenticationMode;
        this.supportedReleases = supportedReleases;
        // This value is not a parameter, so a sender always announces
        // ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE. After readExternal, the field holds the
        // peer's value instead.
        this.remoteReleaseVersion = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier();
        this.connectionMode = connectionMode;
        this.headerMap = headerMap;
    }

    @Override
    public void writeExternal(fEventOutputStream stream) throws IOException {
        stream.writeInt(supportedAuthenticationMode.modeIdentifier());
        // The count prefix tells readExternal how many release entries follow before the single
        // remote release.
        stream.writeInt(supportedReleases.size());
        for (ReleaseIdentifier identifier: supportedReleases) {
            identifier.writeExternal(stream);
        }
        remoteReleaseVersion.writeExternal(stream);
        stream.writeInt(connectionMode.getMode());
        headerMap.writeExternal(stream);
    }

    @Override
    public void readExternal(fEventInputStream stream) throws IOException {
        // The mode travels as the int from modeIdentifier and is mapped back here through
        // AuthenticationMode.lookup.
        supportedAuthenticationMode = AuthenticationMode.lookup(stream.readInt());
        int entries = stream.readInt();
        // A count of zero gives an empty list and skips the loop. A negative count makes the
        // ArrayList constructor throw IllegalArgumentException.
        supportedReleases = new ArrayList<ReleaseIdentifier>(entries);
        for(int i=0;i<entries;i++) {
            ReleaseIdentifier identifier = readReleaseIdentifier(stream);
            supportedReleases.add(identifier);
        }
        remoteReleaseVersion = readReleaseIdentifier(stream);
        // ConnectionMode.lookup throws the checked fException, which is wrapped so this method can
        // still throw only IOException.
        try {
            connectionMode = ConnectionMode.lookup(stream.readInt());
        } catch (fException e) {
            throw new IOException(e);
        }
        // A new map is created because the field is null on an instance built with the no-argument
        // constructor.
        headerMap = new HeaderMap();
        headerMap.readExternal(stream);
    }
    
    private ReleaseIdentifier readReleaseIdentifier(fEventInputStream stream) throws IOException {
        ReleaseIdentifier identifier = new ReleaseIdentifier();
        identifier.readExternal(stream);
        return identifier;
    }

    public AuthenticationMode getAuthenticationMode() {
        return supportedAuthenticationMode;
    }

    /**
     * Returns the list held by the header itself, so changes made by a caller show up in a later
     * writeExternal.
     */
    public List<ReleaseIdentifier> getSupportedReleases() {
        return supportedReleases;
    }

    public ReleaseIdentifier getRemoteReleaseVersion() {
        return remoteReleaseVersion;
    }
    
    public ConnectionMode getConnectionMode() {
        return connectionMode;
    }
}
