/*
 * Stand-in for the realm server, the host that the client library (nSessionFactory, nSession)
 * connects to. The realm server itself is not part of this code; this small stand-in lets the
 * client run on one machine. It is glue over the project's own server-side classes: it listens
 * with fServerDriverFactory, logs clients in with the server login context of the drivers
 * (ServerLoginContextNegotiator), reads and writes events with nEventFactory over fConnection,
 * keeps each channel or queue as an nChannelList over a store from fStoreFactory, and filters
 * with MessageFilter / fFilter. Every reply is computed from what the clients sent.
 */
package com.zalvavio.nirvana.server;

import com.zalvavio.foundation.drivers.configuration.fDriverConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.drivers.fServerDriver;
import com.zalvavio.foundation.drivers.fServerDriverFactory;
import com.zalvavio.foundation.drivers.handlers.fAcceptHandler;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.store.fStore;
import com.zalvavio.foundation.store.fStoreAttributes;
import com.zalvavio.foundation.store.fStoreFactory;
import com.zalvavio.foundation.store.fStoreType;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.nChannelAttributes;
import com.zalvavio.nirvana.base.nConstants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A realm: its interfaces (server drivers), its channels and queues, and the sessions of the
 * clients connected to it.
 */
public class nRealmServer implements fAcceptHandler
{
	/** Largest event buffer the realm accepts; told to each client in the handshake. */
	static final long sMaxBufferSize = 20L * 1024 * 1024;

	private final String myName;
	private final File myDataDir;
	private final List<fServerDriver> myInterfaces = new CopyOnWriteArrayList<fServerDriver>();
	private final List<String> myURLs = new CopyOnWriteArrayList<String>();
	private final List<fDriverConfig> myConfigs = new CopyOnWriteArrayList<fDriverConfig>();
	private final Map<String, nServerStore> myStores = new ConcurrentHashMap<String, nServerStore>();
	private final Map<Long, nServerStore> myStoresById = new ConcurrentHashMap<Long, nServerStore>();
	private final Set<nServerSession> mySessions = ConcurrentHashMap.newKeySet();
	private final AtomicLong mySessionIds = new AtomicLong(System.currentTimeMillis() << 8);
	/** The other realms that clients have added to this one. */
	final nServerRealms myRealmList = new nServerRealms(this);
	/** The transactions of the realm's clients. */
	final nServerTransactions myTransactions = new nServerTransactions(this);

	/**
	 * @param name the realm name, told to every client in the handshake
	 * @param dataDir where persistent and mixed stores keep their files
	 */
	public nRealmServer(String name, File dataDir)
	{
		myName = name;
		myDataDir = dataDir;
	}

	public String getName()
	{
		return myName;
	}

	/** Where the stores and durables keep their files. */
	File getDataDir()
	{
		return myDataDir;
	}

	/**
	 * Starts listening on the interface the URL names, for example nsp://127.0.0.1:9000,
	 * nhp://127.0.0.1:9001 or shm:///path/to/dir.
	 */
	public synchronized void addInterface(String url) throws IOException
	{
		addInterface(url, null, null);
	}

	/**
	 * As addInterface(url); an nsps or nhps interface uses the key store given as its key and
	 * trust store.
	 */
	public synchronized void addInterface(String url, String keyStore, String password) throws IOException
	{
		fConnectionDetails cd = new fConnectionDetails(url);
		fDriverConfig config = nServerInterfaces.config(myName + "-" + cd.getDriverType() + "-" + cd.getPort(), cd,
				keyStore, password);
		myInterfaces.add(fServerDriverFactory.getServerDriver(config.getName(), config, this, cd.getDriverType()));
		myConfigs.add(config);
		myURLs.add(cd.toString());
	}

	/**
	 * Goes down as a realm that stops does: closes every interface and every session. The
	 * channels and queues stay, and startInterfaces listens again where the realm listened.
	 */
	public synchronized void stopInterfaces()
	{
		for (fServerDriver sd : myInterfaces)
		{
			try
			{
				sd.close();
			}
			catch (IOException e)
			{
				nConstants.logger.warn(e);
			}
		}
		myInterfaces.clear();
		for (nServerSession session : mySessions)
		{
			session.close();
		}
	}

	public synchronized void startInterfaces() throws IOException
	{
		for (fDriverConfig config : myConfigs)
		{
			myInterfaces.add(fServerDriverFactory.getServerDriver(config.getName(), config, this,
					config.getProtocolIdentifier()));
		}
	}

	/**
	 * Closes every interface and every session, then closes the stores.
	 */
	public synchronized void stop()
	{
		stopInterfaces();
		myConfigs.clear();
		myURLs.clear();
		for (nServerStore store : myStores.values())
		{
			store.closeStore();
		}
		myStores.clear();
		myStoresById.clear();
	}

	/**
	 * Each client that has logged in gets a connection over the driver's event streams, with the
	 * event factory of the release the login agreed, and a session that answers its requests.
	 */
	@Override
	public void accept(fDriver clientDriver, fServerDriver sd)
	{
		// The accept socket timeout only bounds the login.
		clientDriver.setTimeout(0);
		nEventFactory factory = new nEventFactory(clientDriver.getLoginResponse().getRelease());
		fEventInputStream in = (fEventInputStream) clientDriver.getInputStream();
		fEventOutputStream out = (fEventOutputStream) clientDriver.getOutputStream();
		in.setMaxBufferSize((int) sMaxBufferSize);
		in.setFactory(factory);
		out.setEventFactory(factory);
		fConnection con = new fConnection(clientDriver, out, in, factory, true);
		nServerSession session = new nServerSession(this, con);
		mySessions.add(session);
		session.start();
		nServerInterfaces.watchClose(clientDriver);
	}

	/** Sends the event to every connected client. */
	void broadcast(com.zalvavio.nirvana.base.events.nEvent event)
	{
		for (nServerSession session : mySessions)
		{
			session.send(event);
		}
	}

	void removeSession(nServerSession session)
	{
		mySessions.remove(session);
		for (nServerStore store : myStores.values())
		{
			store.removeSubscriber(session.getConnection());
			store.myDurables.removeConsumer(session);
		}
	}

	long allocateSessionId()
	{
		// A client numbers its transactions from its session id up, so session ids lie far apart.
		return mySessionIds.addAndGet(1L << 24);
	}

	/** The URLs of the interfaces, which the handshake tells the client. */
	String[] getURLs()
	{
		return myURLs.toArray(new String[0]);
	}

	nServerStore find(String name)
	{
		return name == null ? null : myStores.get(name);
	}

	nServerStore find(long uniqueId)
	{
		return myStoresById.get(uniqueId);
	}

	Collection<nServerStore> getStores()
	{
		return new ArrayList<nServerStore>(myStores.values());
	}

	/**
	 * Creates the channel or queue the attributes describe, over a store of the type they name.
	 *
	 * @return the new store, or null if one of that name exists already
	 */
	synchronized nServerStore create(nChannelAttributes requested, long initialEID) throws IOException
	{
		if (myStores.containsKey(requested.getName()))
		{
			return null;
		}
		nChannelAttributes attributes = new nChannelAttributes(requested);
		attributes.regenerateUniqueId();
		fStoreAttributes storeAttributes = new fStoreAttributes(fStoreType.lookupIntRepresentation(attributes.getType()),
				new File(myDataDir, attributes.getName().replace('/', '_')).getPath(),
				new nEventFactory(ReleaseIdentifiers.HIGHEST_SUPPORT_RELEASE));
		storeAttributes.setCapacity(attributes.getMaxEvents());
		storeAttributes.setTtl(attributes.getTTL());
		// Above zero, a persistent or mixed store is split into files of this many events.
		storeAttributes.setEventsPerSpindle(attributes.getMetaData().getInt(nChannelAttributes.sMultiFileEventsPerSpindle));
		// The client sends the event id before the first one it wants the channel to use.
		if (initialEID >= 0)
		{
			storeAttributes.setInitialID(initialEID);
		}
		fStore store = fStoreFactory.getInstance().createStore(storeAttributes);
		nServerStore result = new nServerStore(attributes, store);
		if (!result.isChannel())
		{
			result.myQueue = new nServerQueue(result, storeAttributes.getFileName() + "_queue");
		}
		myStores.put(attributes.getName(), result);
		myStoresById.put(attributes.getUniqueId(), result);
		return result;
	}

	/**
	 * Deletes the named channel or queue and its store.
	 *
	 * @return the deleted store, or null if there was none of that name
	 */
	synchronized nServerStore delete(String name)
	{
		nServerStore store = myStores.remove(name);
		if (store != null)
		{
			myStoresById.remove(store.getAttributes().getUniqueId());
			store.deleteStore();
		}
		return store;
	}

	/**
	 * Starts a stand-in realm on nsp at the port given, and on each further URL given, for example
	 * nhp://127.0.0.1:9001 or shm:///path/to/dir: {@code nRealmServer <port> [realmName] [dataDir] [url ...]}.
	 * An nsps or nhps URL uses the key store of the javax.net.ssl.keyStore and
	 * javax.net.ssl.keyStorePassword system properties. It runs until the process is stopped.
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.out.println("Usage: nRealmServer <port> [realmName] [dataDir] [url ...]");
			System.exit(1);
		}
		int port = Integer.parseInt(args[0]);
		String name = args.length > 1 ? args[1] : "standin" + port;
		File dir = args.length > 2 ? new File(args[2]) : Files.createTempDirectory(name).toFile();
		final nRealmServer realm = new nRealmServer(name, dir);
		realm.addInterface("nsp://127.0.0.1:" + port);
		for (int i = 3; i < args.length; i++)
		{
			realm.addInterface(args[i], System.getProperty("javax.net.ssl.keyStore"),
					System.getProperty("javax.net.ssl.keyStorePassword"));
		}
		Runtime.getRuntime().addShutdownHook(new Thread(realm::stop));
		System.out.println("Realm " + name + " listening on " + String.join(" ", realm.getURLs()) + " (data in " + dir + ")");
		Thread.currentThread().join();
	}
}
