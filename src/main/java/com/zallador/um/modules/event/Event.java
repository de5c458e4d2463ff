package com.zallador.um.modules.event;

import com.zalvavio.foundation.base.fEventDictionary;
import com.zalvavio.foundation.io.fBaseEvent;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;
import com.zallador.um.modules.io.PrimitiveTypeInputStream;
import com.zallador.um.modules.io.PrimitiveTypeOutputStream;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A generic Event object, you must extend this class and implement the write, read, getID and isPersistent methods
 * 
 *
 */
public abstract class Event {
	private long key;
	/**
	 * Each Event owns one proxy for its whole life, so getProxy() always returns the same
	 * instance.
	 */
	private EventProxy proxy = new EventProxy();

    public Event() {
    }

	/**
	 * Implement to return the unique id of this Event type
	 * @return the unique event id
	 */
	public abstract int getID();

	/**
	 * Implement to write the Event to an output stream
	 * @param to the output stream to write to
	 * @throws IOException
	 */
	public abstract void write(DataOutput to) throws IOException;
	
	/**
	 * Implement to state whether delivery of the event must be guaranteed
	 * @return true if messaging must be guaranteed
	 */
	public abstract boolean isPersistent();
	
	/**
	 * Implement to read the Event from a InputStream
	 * @param from the input stream to read the event from
	 * @throws IOException
	 */
	public abstract void read(DataInput from) throws IOException;
	
	/**
	 * Get the key attached to this event, after publication.
	 * @return the Key attached
	 */
	public long getKey() {
		return key;
	}
	
	public void setKey(long key) {
        this.key = key;
    }
	
	/**
	 * Defaults to 0, if you have data which can be easily calculated has the size then you can override this method and provide the size 
	 * for efficiency. 
	 * 
	 * @return the size in bytes of the Event, if the size if unknown then 0 can be returned which would imply it must be deterimined
	 */
	public int getSize() {
		// For a caller, 0 means "unknown", not an empty event.
		return 0;
	}
	
	/**
	 * Defaults to 0
	 * @return the expiry time of the event
	 */
	public long getTTL() {
		return 0;
	}
	
	/**
	 * @return proxy event object which wraps this event
	 */
	public fBaseEvent getProxy() {
		return proxy;
	}
	
	/**
	 * Adapts this Event to fBaseEvent; the key, TTL, id, size and persistence are read from or
	 * written to the enclosing Event.
	 */
	public class EventProxy implements fBaseEvent {

		@Override
		public fEventDictionary getDictionary() {
			// No dictionaries are kept; setDictionary below discards its argument.
			return null;
		}
		
		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getHeaderDictionary()
		 */
		@Override
		public fEventDictionary getHeaderDictionary() {
			return null;
		}


		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getTTL()
		 */
		@Override
		public long getTTL() {
			return Event.this.getTTL();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#isPersistant()
		 */
		@Override
		public boolean isPersistant() {
			return Event.this.isPersistent();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getClone()
		 */
		@Override
		public fBaseEvent getClone() {
			// Cloning is not supported, so callers get null.
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getId()
		 */
		@Override
		public int getId() {
			return Event.this.getID();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#setDictionary(com.zalvavio.foundation.base.fEventDictionary)
		 */
		@Override
		public void setDictionary(fEventDictionary dd) {
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getKey()
		 */
		@Override
		public long getKey() {
			return Event.this.getKey();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#setKey(long)
		 */
		@Override
		public void setKey(long key) {
			Event.this.setKey(key);
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getData()
		 */
		@Override
		public byte[] getData() {
			// The payload is produced only through writeExternal, never as a byte array.
			return new byte[0];
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getIndentifier()
		 */
		@Override
		public String getIndentifier() {
			return null;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getSize()
		 */
		@Override
		public int getSize() {
			return Event.this.getSize();
		}

		public boolean isMarked() {
			return false;
		}

		public void setMarked() {
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#processLoopback()
		 */
		@Override
		public void processLoopback() {
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#writeExternal(com.zalvavio.foundation.io.fEventOutputStream)
		 */
		@Override
		public void writeExternal(fEventOutputStream to) throws IOException {
			// The wrapping stream is made once per output stream and kept as its context, so later
			// events written to the same stream reuse it.
			if(to.getContext()==null) {
				to.setContext(new PrimitiveTypeOutputStream(to));
			}
			// The cast assumes any context already set on the stream is a
			// PrimitiveTypeOutputStream; anything else throws ClassCastException.
			Event.this.write((PrimitiveTypeOutputStream) to.getContext());
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#readExternal(com.zalvavio.foundation.io.fEventInputStream)
		 */
		@Override
		public void readExternal(fEventInputStream from) throws IOException {
			// Same reuse as writeExternal: the first event read on a stream creates the wrapper
			// kept in its context.
			if(from.getContext()==null) {
				from.setContext(new PrimitiveTypeInputStream(from));
			}
			Event.this.read((PrimitiveTypeInputStream) from.getContext());
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#isSynchronous()
		 */
		@Override
		public boolean isSynchronous() {
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#resetCache()
		 */
		public void resetCache() {
			
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#getHeapUsageEstimate()
		 */
		@Override
		public long getHeapUsageEstimate() {
			// This uses the Event's own size estimate, which is 0 unless a subclass overrides
			// getSize().
			return getSize();
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#isFilterableEvent()
		 */
		@Override
		public boolean isFilterableEvent() {
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see com.zalvavio.foundation.io.fBaseEvent#isDeleted()
		 */
		@Override
		public boolean isDeleted() {
			return false;
		}

        @Override
        public int getPriority() {
            return 0;
        }

		@Override
		public boolean isSupported(ReleaseIdentifiers identifier) {
			return true;
		}

		@Override
		public int getId(ReleaseIdentifiers identifier) {
			return getId();
		}

		@Override
		public boolean isProducerEvent() {
			return false;
		}
	
	}
}
