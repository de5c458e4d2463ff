/*
 * Security exception carrying only a message, raised for a failed release version negotiation.
 */
package com.zalvavio.nirvana.client;

public class ReleaseVersionNegotiationException extends nSecurityException {
    public ReleaseVersionNegotiationException(String message) {
        super(message);
    }
}
