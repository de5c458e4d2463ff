package com.zalvavio.nirvana.client;

import static org.junit.Assert.*;

import com.zalvavio.foundation.drivers.jdk.fCertGenerator;
import com.zalvavio.foundation.drivers.jdk.fJDKHelper;
import org.junit.BeforeClass;
import org.junit.ClassRule;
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
 * Sessions over nhp, nsps, nhps and shm each publish to a channel and receive from it.
 */
public class nTransportsTest
{
	private static final String PASSWORD = "changeit";

	/**
	 * A class-level folder, because the file named in javax.net.ssl.trustStore must last for every
	 * test in the class. A per-test folder would be deleted after the first test.
	 */
	@ClassRule
	public static TemporaryFolder classFolder = new TemporaryFolder();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Rule
	public StandInRealmRule realm = new StandInRealmRule();

	/**
	 * The key store the realm serves nsps and nhps with in publishAndReceiveOverEachTransport.
	 * Sessions are given no trust store, so they use the JVM's default SSL context, which reads
	 * javax.net.ssl.trustStore once, at the first SSL use in the JVM (each test class runs in a JVM
	 * of its own); so this store is made, and named there, before any test runs.
	 */
	private static File sRealmKeyStore;

	@BeforeClass
	public static void trustRealmKeyStore() throws Exception
	{
		sRealmKeyStore = keyStore(classFolder);
		System.setProperty("javax.net.ssl.trustStore", sRealmKeyStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
	}

	/** A key store with a self-signed key for localhost, from the project's certificate generator. */
	private static File keyStore(TemporaryFolder dir) throws Exception
	{
		fCertGenerator generator = fJDKHelper.getCertGenerator();
		generator.init("RSA", "SHA256withRSA");
		generator.generate(2048);
		// Made for localhost, the host name the nsps and nhps URLs use.
		Certificate cert = generator.getSelfCertificate("localhost", "test", "test", "here", "here", "GB", 3600);
		KeyStore store = KeyStore.getInstance("JKS");
		// Loading with nulls sets up an empty store; KeyStore refuses setKeyEntry before a load.
		store.load(null, null);
		store.setKeyEntry("realm", generator.getPrivateKey(), PASSWORD.toCharArray(), new Certificate[]{cert});
		File file = dir.newFile("realm.jks");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			store.store(out, PASSWORD.toCharArray());
		}
		return file;
	}

	@Test(timeout = 60000)
	public void publishAndReceiveOverEachTransport() throws Exception
	{
		// The TLS URLs use localhost, the name the certificate is made for, rather than 127.0.0.1.
		String[] urls = {"nhp://127.0.0.1:" + StandInRealmRule.freePort(),
				"nsps://localhost:" + StandInRealmRule.freePort(),
				"nhps://localhost:" + StandInRealmRule.freePort(),
				"shm://" + folder.newFolder("shm").getPath()};
		for (String url : urls)
		{
			// Each transport is added to the same realm; the key store is passed for every URL.
			realm.getRealm().addInterface(url, sRealmKeyStore.getPath(), PASSWORD);
			nSession session = realm.session(new nSessionAttributes(new String[]{url}));
			assertEquals(StandInRealmRule.REALM_NAME, session.getServerRealmName());

			// The channel is named by scheme, e.g. "/transports/nhp", so each transport gets its
			// own channel.
			String name = "/transports/" + url.substring(0, url.indexOf(':'));
			nChannel channel = session.createChannel(new nChannelAttributes(name));
			BlockingQueue<nConsumeEvent> events = new LinkedBlockingQueue<nConsumeEvent>();
			channel.addSubscriber(events::add);
			channel.publish(new nConsumeEvent("tag", ("over " + url).getBytes("UTF-8")));
			nConsumeEvent received = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("nothing received over " + url, received);
			assertEquals("over " + url, new String(received.getEventData(), "UTF-8"));
		}
	}

	/** A client that does not trust the realm's certificate (a key of its own) does not get a session. */
	@Test(timeout = 30000, expected = nRealmUnreachableException.class)
	public void untrustedRealmIsUnreachable() throws Exception
	{
		String url = "nsps://localhost:" + StandInRealmRule.freePort();
		// A freshly made store holds a different key from the trusted one, so the handshake fails
		// and the session cannot reach the realm.
		realm.getRealm().addInterface(url, keyStore(folder).getPath(), PASSWORD);
		realm.session(new nSessionAttributes(new String[]{url}));
	}
}
