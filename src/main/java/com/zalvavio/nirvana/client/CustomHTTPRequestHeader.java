package com.zalvavio.nirvana.client;

import com.zalvavio.foundation.fCustomHTTPRequestHeader;

import java.util.LinkedHashSet;

public class CustomHTTPRequestHeader {
    /**
     * Each value maps onto the matching scope in the foundation header class.
     */
    public static enum HeaderConnectionScope {
        ALL_CONNECTIONS, CONNECT_CONNECTION, POST_CONNECTION
    };

    private final fCustomHTTPRequestHeader customHeader;

    /**
     * Creates an object representing a custom HTTP header for RNAMES.
     * 
     * @param header A name of custom HTTP header
     * @param value A value of custom HTTP header
     * @param scope an enum value that specifies to which connection this header
     *            will be applied ALL_CONNECTION - header will be applied to all
     *            HTTP connections CONNECT_CONNECTION - header will be applied
     *            to CONNECT HTTP connections POST_CONNECTION - header will be
     *            applied to POST HTTP connections
     */
    public CustomHTTPRequestHeader(String header, String value,
            HeaderConnectionScope scope) {
        customHeader = new fCustomHTTPRequestHeader(header, value,
                convertConnectionScope(scope));
    }

    public CustomHTTPRequestHeader(String header, String value) {
        this(header, value, HeaderConnectionScope.ALL_CONNECTIONS);
    }

    @Override
    public final int hashCode() {
        return customHeader.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof CustomHTTPRequestHeader)) {
            return false;
        }

        final CustomHTTPRequestHeader that = (CustomHTTPRequestHeader) object;
        return this.customHeader.getHeader().equals(
                that.customHeader.getHeader());
    }

    private fCustomHTTPRequestHeader.fHeaderConnectionScope convertConnectionScope(
            final HeaderConnectionScope scope) {

        // A null scope throws here, because switching on a null enum throws NullPointerException.
        switch (scope) {
        case CONNECT_CONNECTION:
            return fCustomHTTPRequestHeader.fHeaderConnectionScope.CONNECT_CONNECTION;
        case POST_CONNECTION:
            return fCustomHTTPRequestHeader.fHeaderConnectionScope.POST_CONNECTION;
        case ALL_CONNECTIONS:
        // ALL_CONNECTIONS is also the fallback for any other value.
        default:
            return fCustomHTTPRequestHeader.fHeaderConnectionScope.ALL_CONNECTIONS;
        }
    }

    /**
     * Insertion order of the input set is preserved in the result.
     */
    static LinkedHashSet<fCustomHTTPRequestHeader> convertToBase(
            final LinkedHashSet<CustomHTTPRequestHeader> headerSet) {

        final LinkedHashSet<fCustomHTTPRequestHeader> result = new LinkedHashSet<fCustomHTTPRequestHeader>();

        for (CustomHTTPRequestHeader header : headerSet) {
            result.add(header.customHeader);
        }

        return result;
    }

}
