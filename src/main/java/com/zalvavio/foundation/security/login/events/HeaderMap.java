/*
 * String-keyed map of byte-array values, with string values stored as bytes through
 * fStringByteConverter. The wire form is an entry count followed by key and byte-array pairs in
 * HashMap iteration order. readExternal adds to the current contents rather than replacing them.
 */
package com.zalvavio.foundation.security.login.events;

import com.zalvavio.foundation.base.fExternalable;
import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;
import com.zalvavio.foundation.utils.fStringByteConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class HeaderMap implements fExternalable {

	private final Map<String, byte[]> values = new HashMap<String, byte[]>();

	public HeaderMap() {
	}

	public void add(String key, byte[] value) {
		// Adding an existing key replaces its previous value.
		values.put(key, value);
	}

	public void add(String key, String value) {
		values.put(key, fStringByteConverter.convert(value));
	}

	public byte[] get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		return fStringByteConverter.convert(values.get(key));
	}

	@Override
	public void writeExternal(fEventOutputStream os) throws IOException {
		os.writeInt(values.size());
		for (Map.Entry<String, byte[]> value : values.entrySet()) {
			os.writeString(value.getKey());
			os.writeByteArray(value.getValue());
		}
	}

	@Override
	public void readExternal(fEventInputStream is) throws IOException {
		int mapSize = is.readInt();
		// If the stream repeats a key, the later value wins.
		for (int i = 0; i < mapSize; i++)
			values.put(is.readString(), is.readByteArray());
	}
}
