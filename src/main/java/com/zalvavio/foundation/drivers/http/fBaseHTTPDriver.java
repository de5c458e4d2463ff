/*
 * Wraps an existing lower driver as an HTTP driver: timing, closing, timeouts, ids, subject,
 * security and connection details are passed to that driver, and output goes through a stream
 * built over its output stream. Class loading prepares fixed response pieces: an optional Server
 * header line and two padding byte arrays with their sizes as text. Each instance also collects
 * extra connect headers named by configuration and writes CORS response headers by matching a
 * request's Origin value against the parent server's configuration.
 */
package com.zalvavio.foundation.drivers.http;

import com.zalvavio.foundation.base.EnvironmentProperties;
import com.zalvavio.foundation.drivers.fServerHTTPDriver;
import com.zalvavio.foundation.base.fException;
import com.zalvavio.foundation.drivers.configuration.fHTTPConfig;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.drivers.fDriver;
import com.zalvavio.foundation.fConstants;
import com.zalvavio.foundation.security.fSubject;
import com.zalvavio.foundation.utils.fStringByteConverter;
import com.zalvavio.foundation.utils.fSystemConfiguration;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

abstract public class fBaseHTTPDriver extends fDriver implements fHTTPDriver {
    static final String sMyServerString;
    static final byte[] sEnd = "\r\n".getBytes();
    static final byte[] sCookieHeader = "SessionId: ".getBytes();
    static final byte[] sNonWebPadding = "n".getBytes();

    /**
     * Index of each padding kind into sPadding and sPaddingSize, matching the order of
     * sPropertyNames.
     */
    final static int sGenericPadding = 0;
    final static int sFirefoxPadding = 1;

    /**
     * Both arrays must stay the same length and order, since entry i of one supplies the default
     * for entry i of the other.
     */
    private final static String[] sPropertyNames = { "SILVERLIGHT_PADDING", "SILVERLIGHT_PADDING_FIREFOX" };
    private final static String[] sDefaultValues = { "4000",                "32000" };
    
    private static final byte[] sJSOrigin = "Access-Control-Allow-Origin: ".getBytes();
    private static final byte[] sJSOriginCredentials = "Access-Control-Allow-Credentials: true\r\n".getBytes();
    
    static {
        sMyServerString = setupServerString();
    }

    private static String setupServerString() {
        // The system property ServerHeader replaces the default name; set to an empty string, no
        // Server line is produced at all, otherwise the result is a complete header line ending in
        // CRLF.
        String hostString = System.getProperty("ServerHeader", "my-Channels");
      
        // If we don't want a production header just set it to empty
        if (!hostString.isEmpty()) {
            hostString = "Server: " + hostString + "\r\n";
        }

        return hostString;
    }

    static final byte[][] sPadding = new byte[sPropertyNames.length][];
    static final byte[][] sPaddingSize = new byte[sPropertyNames.length][];

    static {
        for (int i = 0; i < sPropertyNames.length; i++) {
            loadPadding(i, sPropertyNames[i], sDefaultValues[i]);
        }
    }

    private static void loadPadding(int index, String propertyName, String defaultValue) {
        String s = fSystemConfiguration.getProperty(propertyName, defaultValue);
        // A non-numeric setting makes parseInt throw here, which fails class initialization.
        int len = Integer.parseInt(s);
        sPadding[index] = new byte[len];
        // Byte i is (i + 32) % 128, so byte 0 is 32, byte 95 is 127 and byte 96 wraps to 0.
        for (int i = 0; i < len; i++) {
            // num + 32 so get into a printable range
            sPadding[index][i] = (byte) ((i + 32) % 128);
        }
        // The size is kept as the trimmed setting text followed by CRLF, e.g. "4000\r\n" for the
        // default generic padding.
        String hexRep = (s.trim() + "\r\n");
        sPaddingSize[index] = fStringByteConverter.convert(hexRep);
    }

    protected final fServerHTTPDriver myParent;
    protected fHTTPHeader myHeader;
    final fDriver myBase;
    boolean isAllocated;

    fBaseHTTPDriver(fServerHTTPDriver parent, fHTTPHeader header, fDriver myDriver) {
        super(null);
        myParent = parent;
        myHeader = header;
        myBase = myDriver;
        isAllocated = false;

        // Writes go through the stream that createOutputStream builds on the lower driver's output
        // stream.
        setOutputStream(createOutputStream(myDriver.getOutputStream()));

        // A secure lower driver gives the nhps identifier, any other gives nhp.
        setProtocolIdentifier(this.myBase.isSecure() ? fConnectionDetails.PROTOCOL_IDENTIFIER.nhps
                : fConnectionDetails.PROTOCOL_IDENTIFIER.nhp);
    }

    @Override
    public long getLastRead() {
        return myBase.getLastRead();
    }

    @Override
    public long getLastWrite() {
        return myBase.getLastWrite();
    }

    @Override
    public void setLastWrite() {
        myBase.setLastWrite();
    }

    @Override
    public void setLastRead() {
        myBase.setLastRead();
    }

    @Override
    public void close() throws IOException {
        myBase.close();
    }

    @Override
    public void setTimeout(int value) {
        myBase.setTimeout(value);
    }

    @Override
    public int getTimeout() {
        return myBase.getTimeout();
    }

    @Override
    public String getId() {
        // Gives an empty id rather than failing when there is no lower driver.
        if (myBase == null) {
            return "";
        }
        return myBase.getId();
    }

    @Override
    public boolean supportAsyncReading() {
        return myBase.supportAsyncReading();
    }

    @Override
    public boolean supportAsyncWriting() {
        return myBase.supportAsyncWriting();
    }

    @Override
    public fSubject getSubject() {
        return myBase.getSubject();
    }

    @Override
    public void setSubject(fSubject s) {
        myBase.setSubject(s);
    }

    @Override
    public fDriver getLowerDriver() {
        return myBase;
    }
    
    @Override
    public String getLocalId() {
        return  myBase.getLocalId();
    }

    @Override
    public int getLocalPort() {
        return  myBase.getLocalPort();
    }

    @Override
    public fConnectionDetails getConnectionDetails() {
        return myBase.getConnectionDetails();
    }

    /**
     * The headers of the connect request that the setting
     * com.zallador.um.server.authentication.http.extraHeaders names (comma separated), which
     * login passes on with the credentials.
     */
    public Map<String, String> getExtraConnectHeaders() {
        Map<String, String> extra = new HashMap<String, String>();
        String names = fSystemConfiguration.getProperty(EnvironmentProperties.AUTHENTICATION_HTTP_EXTRA_HEADERS);
        // Without the setting or a parsed header there is nothing to look up, so an empty map
        // comes back.
        if (names == null || myHeader == null) {
            return extra;
        }
        // Each configured name is trimmed and compared ignoring case, and the key is kept as the
        // request spelled it; e.g. the setting "x-a, X-B" picks up a request field "X-A" under
        // "X-A".
        for (String name : names.split(",")) {
            for (Map.Entry<String, String> field : myHeader.getHeaderMapWithBuffer().entrySet()) {
                if (field.getKey().equalsIgnoreCase(name.trim())) {
                    extra.put(field.getKey(), field.getValue());
                }
            }
        }
        return extra;
    }

    public boolean isSecure() {
		return myBase.isSecure();
	}
	
	public boolean isRequireClientAuth() {
		return myBase.isRequireClientAuth();
	}
	
	/**
	 * Writes the allow-origin line through hasMatchingOrigin, then the credentials line only when
	 * the origin matched and the configuration allows credentials; an unmatched origin writes
	 * nothing and is logged only when connection debugging is on.
	 */
	private void writeOrigin(OutputStream bout, String value) throws IOException {
		if(hasMatchingOrigin(value,bout)) {
	        if(((fHTTPConfig) myParent.getConfig()).isAllowCrossOriginCredentials()) {
	        	bout.write(sJSOriginCredentials);
			}
		} else {
			if(fConnectionDetails.sEnableConnectionDebug) {
				log("[CORS] CORS Connection " + value + " reject as did not match " + ((fHTTPConfig)myParent.getConfig()).getAllowedOrigins());	
			}
		}
	}
	
    void writeOrigin(OutputStream bout, fHTTPHeader header) throws IOException {
        int start = header.getOriginStartIndex();
        // -1 means the request had no Origin header; otherwise the value is the end index minus
        // the start index bytes long, read from the start index.
        if ( start == -1 ) {
            return;
        } else if ( start > -1 ) {
            int end = header.getOriginEndIndex();
            int length = end - start;
            
            String value = fStringByteConverter.convert(header.getBuffer(),start,length);
            writeOrigin(bout,value);        
        } else {
            fConstants.logger.warn("Failed to write Origin with start < -1");
        }
    }
	
	public void writeOrigin(OutputStream bout, Map<String, String> hMap) throws IOException {
		// The lookup uses the exact key "Origin", so a map keyed any other way finds nothing and
		// no header is written.
		String value = hMap.get("Origin");
		if(value == null) {
			return;
		}
		writeOrigin(bout,value);
	}

	private boolean matchOrigin(String[] allowedOrigins, String headerValues, OutputStream bout) throws IOException {
		for (String allowedOrigin : allowedOrigins) {
			// The header value is split on single spaces and the first allowed origin equal to any
			// token wins; e.g. allowed {"X", "Y"} with header "Z Y" writes
			// "Access-Control-Allow-Origin: Y" and a CRLF. A null bout only tests for a match.
			for (String headerOrigin : headerValues.split(" ")) {
    			if(allowedOrigin.equals(headerOrigin)) {
    				if(bout != null) {
    					bout.write(sJSOrigin);
    					bout.write(headerOrigin.getBytes());
    					bout.write(sEnd);
    				}

    				return true;
    	        }
			}				
		}
		return false;
	}
	
	boolean hasMatchingOrigin(String headerValues, OutputStream bout) throws IOException {
		String[] allowedOriginsAsArray = ((fHTTPConfig) myParent.getConfig()).getAllowedOriginsAsArray();
		// Allow-all is checked before the list, so it writes "*" whatever the request sent; with
		// allow-all off, a null list rejects every origin.
		if(((fHTTPConfig) myParent.getConfig()).isAllowedAllOrigins()) {
			if(bout != null) {
				bout.write(sJSOrigin);
				bout.write("*".getBytes());
				bout.write(sEnd);
			}
			return true;
		}
		
		if(allowedOriginsAsArray == null) {
			return false;
		}
		
        return matchOrigin(allowedOriginsAsArray,headerValues,bout);
	}
	
}
