/*
 * Creates server-side SSL channels. The constructor builds an SSLContext from the SSL
 * configuration, records the cipher suites the engine supports and logs the enabled list. Each
 * createChannel call wraps the accepted socket in an SSLChannel with a fresh engine from
 * createEngine. The configuration's enabled-cipher list is shared state: if it is null, the first
 * engine fills it from its own defaults, and every later engine applies it.
 */
package com.zalvavio.foundation.drivers.nio.ssl;

import com.zalvavio.foundation.drivers.configuration.fBaseSSLConfig;
import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import com.zalvavio.foundation.drivers.nio.handlers.Channel;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelFactory;
import com.zalvavio.foundation.drivers.nio.handlers.ChannelListener;
import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

/**
 * Channel factory used to create SSL channel objects
 *
 */
@SuppressWarnings("PMD.DefaultPackage")
public class SSLChannelFactory implements ChannelFactory
{
	private fBaseSSLConfig myConfig;
	private SSLContext context;

	public SSLChannelFactory(fBaseSSLConfig myConfig) throws IOException
	{
		this.myConfig = myConfig;
		context = (SSLContext)fJDKHelper.getSSLContextFactory().getContext(this.myConfig);
		//Get supported list
		SSLEngine engine = createEngine();
		this.myConfig.setConfigredCiphers(engine.getSupportedCipherSuites());		
		//Log the enabled cipher list
		if(this.myConfig.getEnabledCiphers()!=null)
		{
			logCipherList((fDriverConfig)this.myConfig,this.myConfig.getEnabledCiphers());			
		}else
		{
			// Reached when the list is still null after createEngine; the engine's defaults are
			// stored so they can be logged.
			this.myConfig.setEnabledCiphers(engine.getEnabledCipherSuites());
			logCipherList((fDriverConfig)this.myConfig,this.myConfig.getEnabledCiphers());	
		}		
	}
	
	protected SSLEngine createEngine() throws IOException
	{
		SSLEngine eng = context.createSSLEngine();
		// A configured list is applied to every engine; otherwise this engine's defaults become
		// the list that later engines reuse.
		if(this.myConfig.getEnabledCiphers()!=null)
		{
			eng.setEnabledCipherSuites(this.myConfig.getEnabledCiphers());
		}else
		{
			this.myConfig.setEnabledCiphers(eng.getEnabledCipherSuites());			
		}
		// Engines take the server side of the handshake, and a client certificate is demanded only
		// when the config asks for one.
		eng.setUseClientMode(false);
		eng.setNeedClientAuth(this.myConfig.getCertRequired());
		
		eng.setEnableSessionCreation(true);
		
		String set = fSystemConfiguration.getProperty(
			  "SSLProtocols", "TLSv1,TLSv1.1,TLSv1.2");
		// Keeps each requested protocol that ends with a supported name. For example, with the
		// default "TLSv1,TLSv1.1,TLSv1.2" and an engine supporting only TLSv1.2, just TLSv1.2 is
		// enabled and the other two are logged as dropped.
		if (set != null) {
			String[] protocols = set.split(",");
			String[] supported = eng.getSupportedProtocols();
			ArrayList protocolList = new ArrayList();
			for (String p : protocols) {
				// Trimmed so that a list with spaces after its commas still matches.
				p = p.trim();
				boolean supportedFound = false;
				for (String s : supported) {
					if (p.endsWith(s)) {
						protocolList.add(p);
						supportedFound = true;
						break;
					}
				}
				if (!supportedFound) {
					fConstants.logger.log("Requested SSL protocol " + p +
						" not available, dropping from list");
				}
			}
			String[] acceptedProtocols = new String[protocolList.size()];
			protocolList.toArray(acceptedProtocols);
			eng.setEnabledProtocols(acceptedProtocols);
		}

		for (String p : eng.getEnabledProtocols()) {
			fConstants.logger.debug("Protocols Enabled : " + p);
		}
		return eng;
	}
	
	private void logCipherList(fDriverConfig config,String[] cipherList)
	{
		for(int i=0;i<cipherList.length;i++)
		{
			fConstants.logger.log("SSL CipherList for "+config.getURL()+" "+cipherList[i]);
		}
	}


	@Override
	public Channel createChannel(SocketChannel socketChannel,
			SelectorThread selectorThread
			,ChannelListener listener) throws IOException
	{
		return new SSLChannel(selectorThread,socketChannel,listener,createEngine());		
	}

}
