/*
 * Holds the HTTP version, connection-type and request-method names as enums, each also keeping its
 * text as bytes converted once when the enum loads, plus header-name constants and a helper that
 * compares a byte pattern against a buffer at an offset.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.utils.fStringByteConverter;

public class HttpHeaderDefinitions {
	/**
	 * Followed by a version's text, e.g. "1.1", it forms the token "HTTP/1.1".
	 */
	final public static String HTTP_VERSION_BASE = "HTTP/";

	public enum HttpVersion {
		unknown("UNKNOWN"),
		version_1_0("1.0"),
		version_1_1("1.1");

		private final String verb;
		private final byte[] verbBytes;
		
		HttpVersion(String v) {
			verb = v;
			verbBytes = fStringByteConverter.convert(verb);
		}
		
		/**
		 * Returns the stored array itself, not a copy, so a caller that changes it changes it for
		 * every later user; the other two enums behave the same way.
		 */
		public byte[] getVerbBytes() {
			return verbBytes;
		}
		public String toString() {
			return verb;
		}
	}
	
	public enum ConnectionType {
		unknown("UNKNOWN"),
		request("REQUEST"),
		connect("CONNECT"),
		requestJS("JR"),
		connectJS("JC");

		private final String verb;
		private final byte[] verbBytes;

		ConnectionType(String v) {
			verb = v;
			verbBytes = fStringByteConverter.convert(verb);
		}
		
		public byte[] getVerbBytes() {
			return verbBytes;
		}
		@Override
		public String toString() {
			return verb;
		}
	}
	
	public enum RequestMethods {
		unknown("UNKNOWN"),
		get("GET"),
		post("POST"),
		put("PUT"),
		delete("DELETE"),
		head("HEAD"),
		options("OPTIONS");

		private final String verb;
		private final byte[] verbBytes;

		RequestMethods(String v) {
			verb = v;
			verbBytes = fStringByteConverter.convert(verb);
		}
		
		public byte[] getVerbBytes() {
			return verbBytes;
		}
		@Override
		public String toString() {
			return verb;
		}
	}
	
	public static final String HEADER_UM_COOKIE					=	"nirvana_"; //$NON-NLS-1$
	public static final String HEADER_UM_CONNECTION_TYPE		=	"Connection-Type"; //$NON-NLS-1$
	public static final String HEADER_CONTENT_TYPE 				= 	"Content-Type"; //$NON-NLS-1$
	public static final String HEADER_CONTENT_LENGTH			= 	"Content-Length"; //$NON-NLS-1$
	public static final String HEADER_USER_AGENT 				= 	"User-Agent"; //$NON-NLS-1$
	public static final String HEADER_TRANSFER_ENCODING   		=   "Transfer-Encoding"; //$NON-NLS-1$
	public static final String HEADER_X_FORWARDED_FOR   		=   "X-Forwarded-For"; //$NON-NLS-1$
	public static final String HEADER_UPGRADE 					= 	"Upgrade"; //$NON-NLS-1$
	public static final String HEADER_WEBSOCKET_VERSION 		= 	"Sec-WebSocket-Version"; //$NON-NLS-1$
	public static final String HEADER_WEBSOCKET_KEY 			= 	"Sec-WebSocket-Key"; //$NON-NLS-1$
	public static final String HEADER_ORIGIN                    =   "Origin"; //$NON-NLS-1$

	public static final String CONTENT_TYPE_TEXT_HTML 			= 	"text/html"; //$NON-NLS-1$

	/**
	 * True if the bytes of data starting at offset are those of pattern.
	 */
	public static boolean checkCharacterArray(byte[] data, int offset, byte[] pattern) {
		// Checking the range first keeps the loop inside data: a negative offset or a pattern
		// running past the end gives false, e.g. data of length 5 at offset 3 with a three-byte
		// pattern gives false since 3 + 3 > 5.
		if (offset < 0 || offset + pattern.length > data.length) {
			return false;
		}
		// Stops at the first differing byte; an empty pattern matches at any offset from 0 up to
		// data.length.
		for (int i = 0; i < pattern.length; i++) {
			if (data[offset + i] != pattern[i]) {
				return false;
			}
		}
		return true;
	}
}
