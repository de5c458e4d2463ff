/*
 * Carries the connect-time handshake header: an authentication mode, the list of supported
 * releases, one release identifier, a connection mode and a header map of byte values.
 * writeExternal and readExternal must stay field-for-field mirrors: mode version int, release
 * count int, each release identifier, the remote release identifier, connection mode int, then the
 * header map. The no-argument constructor gives readExternal an empty instance to fill. The full
 * constructor never takes the remote release as an argument.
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

public class ConnectHeader implements fExternalable{

	private AuthenticationMode supportedAuthenticationMode;
	private List<ReleaseIdentifiers> supportedReleases;
	private ReleaseIdentifier remoteReleaseVersion;
	private ConnectionMode connectionMode;
	private HeaderMap headerMap;

	public ConnectHeader(){
	}

	public ConnectHeader(AuthenticationMode supportedAuthenticationMode,
			List<ReleaseIdentifiers> supportedReleases, ConnectionMode connectionMode, HeaderMap headerMap){
		this.supportedAuthenticationMode = supportedAuthenticationMode;
		this.supportedReleases = supportedReleases;
		// The sender always advertises the identifier of HIGHEST_SUPPORT_RELEASE here, whatever
		// releases were passed in.
		this.remoteReleaseVersion = ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE.getReleaseIdentifier();
		this.connectionMode = connectionMode;
		this.headerMap = headerMap;
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException{
		os.writeInt(supportedAuthenticationMode.version());
		// The count prefix lets readExternal size its list and know how many identifiers follow;
		// two releases write 2 and then two identifiers.
		os.writeInt(supportedReleases.size());
		for (ReleaseIdentifiers rId : supportedReleases)
			rId.getReleaseIdentifier().writeExternal(os);
		remoteReleaseVersion.writeExternal(os);

		os.writeInt(connectionMode.getMode());
		headerMap.writeExternal(os);
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException{
		supportedAuthenticationMode = AuthenticationMode.lookup(is.readInt());
		int numReleases = is.readInt();
		supportedReleases = new ArrayList<ReleaseIdentifiers>(numReleases);
		for (int i = 0; i < numReleases; i++) {
			ReleaseIdentifier r = readReleaseIdentifier(is);
			// The wire form holds only the plain identifier, so each one is mapped back to its
			// ReleaseIdentifiers constant by protocol and fix.
			supportedReleases.add(ReleaseIdentifiers.lookup(r.getProtocol(), r.getFix()));
		}
		remoteReleaseVersion = readReleaseIdentifier(is);

		try {
			// ConnectionMode.lookup throws the checked fException, which is wrapped so this method
			// keeps the IOException signature that fExternalable declares.
			connectionMode = ConnectionMode.lookup(is.readInt());
		} catch (fException e) {
			throw new IOException(e);
		}

		// A new map is needed because HeaderMap.readExternal adds entries to whatever the map
		// already holds.
		headerMap = new HeaderMap();
		headerMap.readExternal(is);
	}

	private ReleaseIdentifier readReleaseIdentifier(fEventInputStream is) throws IOException {
		ReleaseIdentifier m = new ReleaseIdentifier();
		m.readExternal(is);
		return m;
	}

	public AuthenticationMode getAuthenticationMode(){
		return supportedAuthenticationMode;
	}

	public List<ReleaseIdentifiers> getSupportedReleases(){
		return supportedReleases;
	}

	public ReleaseIdentifier getRemoteReleaseVersion(){
		return remoteReleaseVersion;
	}

	public ConnectionMode getConnectionMode(){
		return connectionMode;
	}

}
