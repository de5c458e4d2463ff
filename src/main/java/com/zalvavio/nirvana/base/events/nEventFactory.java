/*
 * Maps numeric event ids to new, empty event objects and moves events over connections as an int
 * id followed by the event's own body. write checks that the stream's negotiated release supports
 * the event, then writes the id and the body. read does the reverse: getEvent builds the object
 * from the id, then the object fills itself from the stream. Ids with no event object go to
 * out-of-band handlers, to a switch of the connection to multiplexing, or to skipping a four-byte
 * payload. The release identifier given at construction is final and stays fixed for the factory's
 * life.
 */
package com.zalvavio.nirvana.base.events;

import com.zalvavio.foundation.io.ConnectionSingletons;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fBaseEventFactory;
import com.zalvavio.foundation.io.fConnection;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.io.fOutOfBandEventHandler;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zalvavio.nirvana.base.nConstants;

import java.io.IOException;

/**
 * Implementation of an nEvent factory. Returns an nEvent based on the event ID
 * passed in.
 * 
 */
public class nEventFactory implements fBaseEventFactory
{
	/**
	 * Wire ids for each event type; getObject maps them to concrete classes. An id must stay below
	 * MAX_EVENT_ID for getEvent to accept it, and values with no case, such as the gap at 24, fall
	 * to the default branch.
	 */
	public static final int ADD_CHANNEL = 1;
	public static final int DEL_CHANNEL = 2;
	public static final int GET_LAST_EID = 3;
	public static final int PURGE = 4;
	public static final int USER_FIND = 5;
	public static final int MOD_CHANNEL = 6;
	public static final int GET_LAST_STORED_EID = 7;
	public static final int PUBLISH_REQUEST = 9;
	public static final int PUBLISHED = 10;
	public static final int PUBLISHED_JOIN = 11;
	public static final int USER_SUBSCRIBE = 12;
	public static final int USER_TX_PUBLISH_REQUEST = 13;
	public static final int USER_TX_COMMIT = 14;
	public static final int USER_TX_ABORT = 15;
	public static final int USER_TX_ACK = 16;
	public static final int USER_UNSUBSCRIBE = 17;
	public static final int USER_DISCONNECT = 18;
	public static final int USER_TX_ISCOMMITTED = 19;
	public static final int USER_TX_PUBLISH_COMMIT = 20;
	public static final int USER_CONNECTION_REQUEST = 21;
	public static final int USER_FLOW_CONTROL = 22;
	public static final int USER_GET_CHANNEL_LIST = 23;
	public static final int ADD_JOIN = 25;
	public static final int DEL_JOIN = 26;
	public static final int JOIN_FIND = 27;
	public static final int GET_JOIN = 28;
	public static final int USER_GET_JOIN = 29;
	public static final int ADD_REALM = 30;
	public static final int DEL_REALM = 31;
	public static final int GET_REALM = 32;
	public static final int QUEUE_POP = 33;
	public static final int QUEUE_DETAILS = 34;
	public static final int QUEUE_PEEK = 35;
	public static final int CLIENT_CANCEL_REQUESTS = 36;
	public static final int ADD_CHANNELS = 37;
	public static final int DEL_CHANNELS = 38;
	public static final int PING = 39;
	public static final int SECURITY_EXCEPTION = 40;
	public static final int SERVER_DISCONNECT = 41;
	public static final int REDIRECTION = 42;
	public static final int DISCONNECT_USER = 43;
	public static final int MAINTAIN_CHANNEL = 44;

	public static final int SERVER_REDIRECT = 47;

	public static final int SECURITY_REQUEST = 49;
	public static final int SECURITY_CHANNEL_ACL = 50;
	public static final int SECURITY_REALM_ACL = 51;
	public static final int REQUEST_CONFIG = 52;
	public static final int SET_CONFIG = 53;
	public static final int UPDATE_CONFIG = 54;

	public static final int SERVER_MAP = 55;
	public static final int REALM_MAP = 56;
	public static final int CHANNEL_MAP = 57;
	public static final int TIMEOUT_VALUES = 58;

	public static final int SERVER_JOIN = 60;
	public static final int JOIN_RESTART = 61;

	public static final int SECURITY_INTERFACE_ACL = 62;
	public static final int SECURITY_CONTAINER_ACL = 63;
	public static final int SECURITY_GROUP = 64;

	public static final int HEARTBEAT = 65;
	public static final int SERVER_HANDSHAKE = 66;
	public static final int CLIENTHEARTBEAT = 67;
	public static final int HASQUORUM = 68;
	public static final int REMOTE_CLIENT_STATE = 69;

	public static final int FIND_SUBSCRIBE = 72;
	public static final int INDEX_STORE_RECOVERY = 74;
	public static final int EXCEPTION = 75;
	public static final int CHANNEL_CONNECTION_UPDATE = 76;
	public static final int LOG_MESSAGE = 77;
	public static final int AUDIT_EVENT = 78;
	public static final int INDEXED_DURABLE_PURGE = 79;
	public static final int MANAGE_ADAPTER = 80;
	public static final int CONTROL_ADAPTER = 81;
	public static final int GET_ADAPTER = 82;
	public static final int GET_PLUGIN = 83;
	public static final int CLUSTER_INDEX_MANAGEMENT = 84;
	public static final int MGR_NAMEDSUB = 85;
	public static final int ACK_NAMEDSUB = 86;
	public static final int SHARED_DURABLE_ITERATE = 87;
	public static final int SERVER_EXTENSION = 88;
	public static final int CHANNEL_ITERATE = 89;
	public static final int QUEUE_TRANSACTION = 90;
	public static final int DATA_STREAM_PUBLISH = 91;
	public static final int DATA_GROUP_ADMIN = 92;
	public static final int SECURITY_GROUP_UPDATE = 94;
	public static final int PURGE_REQUEST = 95;
	public static final int PHYSICAL_CONNECTION_MANAGEMENT = 96;
	public static final int MULTICAST_CONNECTION_DETAILS = 98;
	public static final int BATCH_PUBLISH = 99;
	public static final int ADMIN_CONTAINER = 100;
	public static final int CLUSTER_EVENT = 101;
	public static final int CLUSTER_REQUEST = 102;
	public static final int DIAG_COMMAND = 105;
	public static final int DELAY_TRIGGER = 106;
	public static final int SERVER_EVENT = 107;
	public static final int CLUSTER_PUBLISH_SLAVE_ALLOCATION = 108;
	public static final int CLUSTER_STORE_STATE = 109;
	public static final int CL_STORE_RECOVERY = 110;
	public static final int MANAGE_REMOTE_INTEREST = 111;
	public static final int ZONE_EVENT = 112;
	public static final int TEMP_CHANNELS_INFO = 113;
	public static final int CHANNEL_NOT_FOUND_EXCEPTION_EVENT = 114;
	public static final int PLACE_HOLDER = 115;
	public static final int USER_PAUSE = 116;
	public static final int CLUSTER_ROUND_TRIP_EVENT = 117;
	public static final int REALM_STATUS_EVENT = 118;
	public static final int CLUSTER_STATUS_EVENT = 119;
	public static final int CHANNEL_STATUS_EVENT = 122;
	public static final int CONNECTION_STATUS_EVENT = 123;
	public static final int DURABLE_STATUS_EVENT = 124;
	public static final int INTERFACE_STATUS_EVENT = 125;
	public static final int THREAD_POOL_STATUS_EVENT = 126;
	/**
	 * Exclusive upper bound: getEvent accepts only ids 1 to 126, so a new event id must be below
	 * this value or be raised along with it.
	 */
	public static final int MAX_EVENT_ID = 127;

	/**
	 * Above MAX_EVENT_ID, so getEvent yields null for it, and read can route it only through an
	 * out-of-band handler at that index.
	 */
	public static final int OOB_PLACEHOLDER = 150;

	/**
	 * Returned by getReleaseIdentifier; write and read check support against the release of the
	 * stream's own factory rather than reading this field directly.
	 */
	private final ReleaseIdentifiers releaseProtocol;
	/**
	 * Constructs an instance of nEventFactory
	 * 
	 * @param releaseProtocol the release number for this connection
	 */
	public nEventFactory(ReleaseIdentifiers releaseProtocol)
	{
		super();
		this.releaseProtocol = releaseProtocol;
	}


	@Override
	public boolean isMulticastEnabled()
	{
		return true;
	}


	@Override
	public ReleaseIdentifiers getReleaseIdentifier()
	{
		return releaseProtocol;
	}


	@Override
	public boolean enableCompression()
	{
		return true;
	}


	/**
	 * Hook for the published event types: it returns null here, so every nPublished and
	 * nPublishedJoin built by getObject gets a null converter unless a subclass overrides this
	 * protected method.
	 */
	protected nDataConverter getDictionaryConverter(nPublished published)
	{
		return null;
	}

	/**
	 * Gets the nEvent to go along with the passed event ID
	 * 
	 * @param id The id of the event to get an nEvent for
	 * @return An empty nEvent, or null if the id is out of range or has no event
	 */
	public nEvent getEvent(int id)
	{
		// Ids outside 1..126 return null without a lookup; for example 0, -3 and 127 all yield
		// null, which read takes as a cue to try out-of-band handlers and special ids.
		if (id > 0 && id < MAX_EVENT_ID)
			return getObject(id);
		return null;
	}

	protected nEvent getObject(int id)
	{
		// Each call builds a new instance, so the caller owns the returned event and fills it
		// through readExternal.
		switch (id)
		{
			case ADD_CHANNEL:
				return new nMakeChannel();
			case DEL_CHANNEL:
				return new nDeleteChannel();
			case GET_LAST_EID:
				return new nGetLastEID();
			case PURGE:
				return new nPurge();
			case USER_FIND:
				return new nUserFind();
			case MOD_CHANNEL:
				return new nChangeAttributes();
			case GET_LAST_STORED_EID:
				return new nGetLastStoredEID();
			// Id 8 maps to no event; read consumes its four-byte payload separately.
			case 8:
				return null;
			// Both ids share nPublished, which is built with the id passed in, so one class serves
			// both.
			case PUBLISH_REQUEST:
			case PUBLISHED:
				nPublished myPublished = new nPublished(id);
				myPublished.setDictionaryConverter(getDictionaryConverter(myPublished));
				return myPublished;
			case PUBLISHED_JOIN:
				nPublishedJoin myPublishedJoin = new nPublishedJoin();
				myPublishedJoin.setDictionaryConverter(getDictionaryConverter(myPublishedJoin));
				return myPublishedJoin;
			case USER_SUBSCRIBE:
				return new nUserSubscribe();
			case USER_TX_PUBLISH_REQUEST:
				return new nTXPublishRequest();
			case USER_TX_COMMIT:
				return new nTXCommit();
			case USER_TX_ABORT:
				return new nTXAbort();
			case USER_UNSUBSCRIBE:
				return new nRemoveSub();
			case USER_TX_ISCOMMITTED:
				return new nTXIsCommitted();
			case USER_TX_PUBLISH_COMMIT:
				return new nTXPublishCommit();
			case USER_CONNECTION_REQUEST:
				return new nConnectionSubscribe();
			case USER_FLOW_CONTROL:
				return new nFlowControl();
			case USER_GET_CHANNEL_LIST:
				return new nGetChannelList();
			case ADD_JOIN:
				return new nAddJoin();
			case DEL_JOIN:
				return new nDelJoin();
			case USER_GET_JOIN:
				return new nGetJoin();
			case ADD_REALM:
				return new nAddRealm();
			case DEL_REALM:
				return new nDelRealm();
			case GET_REALM:
				return new nGetRealm();
			case QUEUE_POP:
				return new nPopQueue();
			case QUEUE_DETAILS:
				return new nGetDetails();
			case QUEUE_PEEK:
				return new nPeekQueue();
			case CLIENT_CANCEL_REQUESTS:
				return new nCancelRequests();
			case ADD_CHANNELS:
				return new nMakeChannels();
			case DEL_CHANNELS:
				return new nDeleteChannels();
			case PING:
				return new nPing();
			case SECURITY_EXCEPTION:
				return new nSecurity();
			case SERVER_DISCONNECT:
				return new nServerDisconnect();
			case REDIRECTION:
				return new nRedirection();
			case SERVER_REDIRECT:
				return new nServerRedirect();
			case TIMEOUT_VALUES:
				return new nTimeOutUpdate();
			case HEARTBEAT:
				return new nHeartBeat();
			case SERVER_HANDSHAKE:
				return new nServerHandshake();
			case CLIENTHEARTBEAT:
				return new nClientHeartBeat();
			case HASQUORUM:
				return new nHasQuorum();
			case FIND_SUBSCRIBE:
				return new nFindAndSubscribe();
			case EXCEPTION:
				return new nExceptionEvent();
			case CHANNEL_CONNECTION_UPDATE:
				return new nConnectionUpdate();
			case INDEXED_DURABLE_PURGE:
				return new nIndexedDurablePurgeEvent();
			case MGR_NAMEDSUB:
				return new nManageNamedSub();
			case ACK_NAMEDSUB:
				return new nAckEvent();
			case SHARED_DURABLE_ITERATE:
				return new nIndexedDurableViewerEvent();
			case SERVER_EXTENSION:
				return new nServerExtensionEvent();
			case CHANNEL_ITERATE:
				return new nChannelIterate();
			case QUEUE_TRANSACTION:
				return new nQueueTransactionStatus();
			case DATA_STREAM_PUBLISH:
				return new nDataStreamPublish();
			case DATA_GROUP_ADMIN:
				return new nDataGroupAdmin();
			case PURGE_REQUEST:
				return new nPurgeRequest();
			case MULTICAST_CONNECTION_DETAILS:
				return new nMulticastDetails();
			case BATCH_PUBLISH:
				return new nBatchPublish();
			case CHANNEL_NOT_FOUND_EXCEPTION_EVENT:
				return new nChannelNotFoundExceptionEvent();
			case PLACE_HOLDER:
				return new nPlaceHolder();
			case USER_PAUSE:
				return new nPauseSub();

			// These ids also yield null; read handles 120 itself by switching the connection to
			// multiplexing.
			case 120:
			case 121:
		    	return null;

			// Any other id in range reaches this branch, including gap values such as 24 and
			// defined ids with no case here such as GET_JOIN. It is logged as fatal yet still
			// returns an nEmptyEvent carrying the id, so read goes on to call readExternal on it.
			default:
				nConstants.logger.fatal("Unknown event requested, see stack trace, requesting Event ID > " + id + " result in a null");
				return new nEmptyEvent(id);
		}
	}

	@Override
	public nEvent getKeepAlive()
	{
		// Builds a heartbeat with default values through the same switch, giving a fresh event on
		// each call.
		return getObject(HEARTBEAT);
	}

	@Override
	public long getKeepAliveTime()
	{
		// The interval comes from a process-wide setting, not from this factory or its release.
		return ConnectionSingletons.getKeepAlive();
	}

	@Override
	public nEvent getKeepAlive(fConnection con)
	{
		// Copies the connection's current, minimum and maximum response times into the heartbeat.
		return new nHeartBeat(con.getCurrentResponseTime(), con.getMinResponseTime(), con.getMaxResponseTime());
	}

	@Override
	public void write(fBaseEvent msg, fEventOutputStream out) throws IOException
	{
		//don't write unsupported event!!!
		if(!msg.isSupported(out.getFactory().getReleaseIdentifier()))
		{
			// The check uses the release identifier of the stream's own factory. An unsupported
			// event is logged and rejected with IOException before any byte is written, so nothing
			// partial reaches the stream.
			String errorMsg = "Attempted to write event \"" + msg.getClass().getName() + "\" to connection with protocol version "
					+ out.getFactory().getReleaseIdentifier() + " which does not support event type.";
			nConstants.logger.fatal(errorMsg);
			throw new java.io.IOException("Illegal event serialization attempt: " + errorMsg);
		}
		
		// The event supplies its id for the stream's release, so the written id can depend on the
		// release; read expects this int first, then the body.
		out.writeInt(msg.getId(out.getFactory().getReleaseIdentifier()));
		msg.writeExternal(out);
	}

	@Override
	public nEvent read(fConnection con, fOutOfBandEventHandler[] handlers) throws IOException
	{
		// Reads the id first; each branch below decides how many further bytes belong to this
		// event.
		int id = con.eventIn.readInt();
		nEvent res = getEvent(id);
		if (res != null)
		{
			// Mirrors write: an event the negotiated release does not support is rejected before
			// its body is read.
			if(!res.isSupported(con.getFactory().getReleaseIdentifier()))
			{
				String errorMsg = "Attempted to read event \"" + res.getClass().getName() + "\" from connection with protocol version "
						+ con.getFactory().getReleaseIdentifier().toString() + " which did not negotiate to support this event type.";
				nConstants.logger.fatal(errorMsg);
				throw new java.io.IOException("Illegal event serialization attempt: " + errorMsg);
			}
			res.readExternal(con.eventIn);
		}
		else if ((handlers != null) && (id >= 0) && (id < handlers.length) && (handlers[id] != null))
		{
			// Reached only when getEvent returned null. The handler at index id reads the rest of
			// the frame from the connection, and a placeholder is returned so the caller sees a
			// non-null result. For example, id 150 with a handlers array of length 151 and
			// handlers[150] set comes here.
			handlers[id].handleRequest(con);
			res = new nOOBPlaceHolder();
		}
		else if (id == 120)
		{
			// Holds the output stream lock while the transport mode changes. If a change to
			// multiplexing is already under way, notify wakes one thread waiting on the lock, and
			// wait releases the lock for up to one second so that thread can proceed. Otherwise
			// this side starts the multiplexed driver itself.
			synchronized (con.getOutputStreamLock())
			{
				if (con.isChangingToMultiplexing())
				{
					con.getOutputStreamLock().notify();
					try
					{
						con.getOutputStreamLock().wait(1000);
					}
					catch (InterruptedException e1)
					{
						// Interruption is only logged at debug level; reading continues and a
						// placeholder is returned.
						nConstants.logger.debug(e1);
					}
				}
				else
				{
					con.initialiseMultipexedDriver(true, null);
				}
			}
			res = new nOOBPlaceHolder();
		}
		else if (id == 8)
		{
			// Id 8 carries a four-byte payload that is read and discarded. The loop keeps reading
			// until four bytes have arrived and throws if a read reports end of stream; res stays
			// null for this id.
			byte data[] = new byte[4];
			int read = con.eventIn.read(data);
			while (read != 4)
			{
				int l2 = con.eventIn.read(data, read, 4 - read);
				if (l2 < 0)
				{
					throw new java.io.IOException("Stream closed");
				}
				read += l2;
			}
		}
		// Null here means the id matched no event, handler or special case (121 with no handler,
		// for instance), or was id 8 after its payload was skipped.
		return res;
	}

	/**
	 * Reads an nEvent from the given stream
	 * 
	 * @param in The stream to read from
	 * @return The new nEvent
	 * @throws IOException Thrown if there is an error reading from the stream
	 */
	public nEvent read(fEventInputStream in) throws IOException
	{
		// Stream-only variant: it takes no out-of-band handlers, has no multiplexing case and
		// makes no release check.
		int id = in.readInt();
		// Id 8 is skipped with a single read of up to four bytes, throwing at end of file, and
		// then the next event is read recursively, so a caller never receives null for id 8
		// itself.
		if (id == 8)
		{
			byte data[] = new byte[4];
			int x = in.read(data);
			if (x == -1)
				throw new IOException("End of file reached");
			return read(in);
		}
		// No release support check runs before readExternal here; ids that getEvent rejects return
		// null, and nothing past the id is read.
		nEvent res = getEvent(id);
		if (res != null)
		{
			res.readExternal(in);
		}
		return res;
	}

	/**
	 * Nothing to release, since the factory holds only its release identifier.
	 */
	@Override
	public void close()
	{
	}
}
