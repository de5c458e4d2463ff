package com.zalvavio.nirvana.client;

import static org.junit.Assert.*;

import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * J11: sessions over nhp, nsps, nhps and shm each publish to a channel and receive from it.
 */
public class nTransportsTest
{
	private static final String PASSWORD = "changeit";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	/** A key store with a self-signed key for localhost, from the project's certificate generator. */
	private File keyStore() throws Exception
	{
		fCertGenerator generator = fJDKHelper.getCertGenerator();
		generator.init("RSA", "SHA256withRSA");
		generator.generate(2048);
		Certificate cert = generator.getSelfCertificate("localhost", "test", "test", "here", "here", "GB", 3600);
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setKeyEntry("realm", generator.getPrivateKey(), PASSWORD.toCharArray(), new Certificate[]{cert});
		File file = folder.newFile("realm.jks");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			store.store(out, PASSWORD.toCharArray());
		}
		return file;
	}

	@Test(timeout = 60000)
	public void publishAndReceiveOverEachTransport() throws Exception
	{
		File keyStore = keyStore();
		String[] urls = {"nhp://127.0.0.1:" + StandInRealmRule.freePort(),
				"nsps://localhost:" + StandInRealmRule.freePort(),
				"nhps://localhost:" + StandInRealmRule.freePort(),
				"shm://" + folder.newFolder("shm").getPath()};
		for (String url : urls)
		{
			realm.getRealm().addInterface(url, keyStore.getPath(), PASSWORD);
			nSessionAttributes attributes = new nSessionAttributes(new String[]{url});
			attributes.setTrustStore(keyStore.getPath(), PASSWORD);
			nSession session = realm.session(attributes);
			assertEquals(StandInRealmRule.REALM_NAME, session.getServerRealmName());

			String name = "/j11/" + url.substring(0, url.indexOf(':'));
			nChannel channel = session.createChannel(new nChannelAttributes(name));
			BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
			channel.addSubscriber(events::add);
			channel.publish(new nConsumeEvent("tag", ("over " + url).getBytes("UTF-8")));
			nConsumeEvent received = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing received over " + url, received);
			assertEquals("over " + url, new String(received.getEventData(), "UTF-8"));
		}
	}

	/** A client that does not trust the realm's certificate does not get a session. */
	@Test(timeout = 30000, expected = nRealmUnreachableException.class)
	public void untrustedRealmIsUnreachable() throws Exception
	{
		String url = "nsps://localhost:" + StandInRealmRule.freePort();
		realm.getRealm().addInterface(url, keyStore().getPath(), PASSWORD);
		realm.session(new nSessionAttributes(new String[]{url}));
	}
}
