/*
 * TLS variant of fChannelDriver: it reuses the channel and stream handling, reports protocol nsps,
 * and expects the PacketChannel's Channel to be an SSLChannel, from which it takes the session and
 * handshake listeners. The peer subject is extracted from the session only when client
 * authentication is required, and is cached once set.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fSSLDriver;
import com.zalvavio.foundation.drivers.fSubjectHelper;
import com.zalvavio.foundation.drivers.jdk.fBufferManagement;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.drivers.nio.ssl.SSLChannel;
import com.zalvavio.foundation.security.fLoginContext;
import com.zalvavio.foundation.security.fSubject;

import java.nio.channels.SocketChannel;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;

public class fSSLChannelDriver extends fChannelDriver implements fSSLDriver {

	private final boolean requireClientAuth;

	fSSLChannelDriver(SocketChannel aSocket, fLoginContext aContext,SelectorThread monitor,fBufferManagement bufferManager,ChannelFactory factory,boolean requireClientAuth) throws Exception {
		super(aSocket, aContext,monitor,bufferManager,factory);
		// Replaces the nsp identifier set by the superclass constructor.
		setProtocolIdentifier(fConnectionDetails.PROTOCOL_IDENTIFIER.nsps);
		this.requireClientAuth=requireClientAuth;
	}
	
    @Override
    public fSubject getSubject() {
        // When client authentication is not required, mySubject is returned unchanged.
        if (mySubject == null) {
            if (isRequireClientAuth() == true) {
                mySubject = fSubjectHelper.extractSubject(myChannel.socket(), ((SSLChannel)myPacketChannel.getChannel()).getSession(), myAuthHandler);
            }
        }
        return mySubject;
    }

    @Override
	public SSLSession getSSLSession() {
		// Throws ClassCastException if the factory produced a Channel that is not an SSLChannel.
		return  ((SSLChannel)getChannel()).getSession();
	}

	@Override
	public boolean isRequireClientAuth() {
		return requireClientAuth;
	}

    @Override
    public boolean isSecure() {
        return true;
    }

    /**
     * Both listener methods delegate to the SSLChannel; removal takes no argument, so which
     * listener it removes is decided by SSLChannel.
     */
    public void addHandshakeCompletedListener(HandshakeCompletedListener aListener) {
        ((SSLChannel)myPacketChannel.getChannel()).addHandshakeCompletedListener(aListener);
    }

    public void removeHandshakeCompletedListener() {
        ((SSLChannel)myPacketChannel.getChannel()).removeHandshakeCompletedListener();
    }
}
