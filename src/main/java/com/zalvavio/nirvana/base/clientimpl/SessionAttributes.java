/*
 * Settings that a session is built with, extending the SSL certificate configuration.
 * nConnectionManagerBuilder reads isHorizontalScalabilitySession to choose between the
 * multi-connection and single-connection managers.
 */
package com.zalvavio.nirvana.base.clientimpl;

import com.zalvavio.foundation.drivers.configuration.fSslCertificateConfiguration;
import com.zalvavio.foundation.drivers.fConnectionDetails;
import com.zalvavio.foundation.security.login.ReleaseIdentifiers;

import java.util.List;

public interface SessionAttributes extends fSslCertificateConfiguration {

    /**
     * A list of lists, one level deeper than the flat getSessionAttributesList result on
     * ClientConnectionManager.
     */
    List<List<fConnectionDetails>> getConnectionDetails();

    ReleaseIdentifiers getLowestSupportedRelease();

    String getSessionName();

    long getReconnectInterval();

    long getInitialConnectionRetryCount();

    boolean isFollowTheMaster();

    boolean isDisableReconnect();

    boolean isRequestUnthrottledConnection();

    boolean isSessionThreadsDaemon();
    
    /**
     * Unlike the no-argument form of the same name, this overload takes the daemon flag as a
     * parameter and returns nothing.
     */
    void isSessionThreadsDaemon(boolean isDaemon);

    boolean isAdviseAsynchronousEventListenersOfStoreDelete();

    boolean isReconnectImmediately();

    boolean isHorizontalScalabilitySession();

    String getClientAppID();
}
