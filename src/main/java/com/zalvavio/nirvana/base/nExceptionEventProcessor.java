/*
 * Turns server reply events into typed client exceptions. Most checks act only on an EXCEPTION
 * event: they cast it to nExceptionEvent, compare its exception id with one nExceptionFactory
 * constant and throw the matching exception with the event's message. Any other event makes them
 * return normally, so a caller can run several checks against one reply and carry on when none
 * throws. SECURITY_EXCEPTION events are cast to nSecurity instead. Their message text decides
 * between a window-size and a security exception, or they are wrapped as an illegal argument.
 * checkCommonExceptions bundles the checks most replies need.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.base.events.nEvent;
import com.zalvavio.nirvana.base.events.nEventFactory;
import com.zalvavio.nirvana.base.events.nExceptionEvent;
import com.zalvavio.nirvana.base.events.nSecurity;
import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nPublishPausedException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nRequestTimedOutException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionNotConnectedException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnexpectedResponseException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;
import com.zalvavio.nirvana.client.nWindowSizeExceededException;

public class  nExceptionEventProcessor {
    /**
     * Runs the checks in a fixed order: a security problem is reported before channel-not-found,
     * and both before session state. The session checks read the event's id with no null guard, so
     * the event must be non-null here.
     */
    public static void checkCommonExceptions(nEvent event)
            throws nSessionPausedException, nSessionNotConnectedException,
            nRequestTimedOutException, nChannelNotFoundException,
            com.zalvavio.nirvana.client.nSecurityException {
        checkSecurityException(event);
        checkChannelNotFound(event);
        checkSessionPausedException(event);
        checkSessionNotConnectedException(event);
        checkRequestTimeoutException(event);
    }

    /**
     * Treats a missing reply as a closed session.
     */
    public static void checkEventIsNull(nEvent event)
            throws nSessionNotConnectedException {
        if (event == null) {
            throw new nSessionNotConnectedException("Session has been closed");
        }
    }

    /**
     * A SECURITY_EXCEPTION event always throws inside checkIfExceptionIsCommitOrRollBackOfEvents.
     * The permission and cluster checks below therefore run only for other events, including a
     * null event.
     */
    public static void checkSecurityException(nEvent event)
            throws com.zalvavio.nirvana.client.nSecurityException {
        if (event != null) {
            if (event.getId() == nEventFactory.SECURITY_EXCEPTION) {
                checkIfExceptionIsCommitOrRollBackOfEvents(event);
            } else if (event.getId() == nEventFactory.EXCEPTION) {
                nExceptionEvent except = (nExceptionEvent) event;
                if (except.getExceptionId() == nExceptionFactory.nSecurity) {
                    throw new com.zalvavio.nirvana.client.nSecurityException(except.getMessage());
                }
            }
        }
        checkPermissionsException(event);
        checkClusterNotReady(event);
    }

    /**
     * Always throws, and the event must be an nSecurity. A message containing either
     * outstanding-events phrase becomes nWindowSizeExceededException; any other message becomes
     * nSecurityException.
     */
    public static void checkIfExceptionIsCommitOrRollBackOfEvents(nEvent event)
            throws com.zalvavio.nirvana.client.nSecurityException {
        if (((nSecurity) event).getMessage().contains(
                "Need to commit/rollback outstanding events ID")
                || ((nSecurity) event).getMessage().contains(
                        "Need to acknowledge/rollback outstanding events ID")) {
            throw new nWindowSizeExceededException(
                    ((nSecurity) event).getMessage());
        }
        else {
            throw new com.zalvavio.nirvana.client.nSecurityException(((nSecurity) event).getMessage());
        }
    }

    /**
     * A null event returns silently, and any other event throws. For an EXCEPTION event,
     * nExceptionFactory builds a client exception from its id and message and attaches it as the
     * cause. Other events give a plain nUnexpectedResponseException. Call this only after every
     * expected reply type has been handled.
     */
    public static void checkUnexpectedExceptionEvent(nEvent event,
            String message) throws nUnexpectedResponseException {
        if (event != null) {
            if (event.getId() == nEventFactory.EXCEPTION) {
                nBaseClientException except = nExceptionFactory
                        .getException(((nExceptionEvent) event).getExceptionId(),
                                ((nExceptionEvent) event).getMessage());
                throw new nUnexpectedResponseException(message, except);
            }
            throw new nUnexpectedResponseException(message);
        }
    }

    /**
     * Always throws, even for null. The detail is appended directly after message with no
     * separator: the decoded exception's message for an EXCEPTION event, toString for other
     * events, and nothing for null. For example, a null event with message "Bad reply: " gives
     * exactly "Bad reply: ".
     */
    public static void checkUnexpectedExceptionEventAppendOrtoString(
            nEvent event, String message) throws nUnexpectedResponseException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            Exception except = nExceptionFactory
                    .getException(((nExceptionEvent) event).getExceptionId(),
                            ((nExceptionEvent) event).getMessage());
            throw new nUnexpectedResponseException(
                    message + except.getMessage(), except);
        } else {
            throw new nUnexpectedResponseException(message
                    + (event != null ? event.toString() : ""));
        }
    }

    /**
     * Also accepts CHANNEL_NOT_FOUND_EXCEPTION_EVENT. Both ids are cast to nExceptionEvent, and
     * either throws only when the exception id is nChannelNotFound.
     */
    public static void checkChannelNotFound(nEvent event)
            throws nChannelNotFoundException {
        if ((event != null) && ((event.getId() == nEventFactory.EXCEPTION) || (event.getId() == nEventFactory.CHANNEL_NOT_FOUND_EXCEPTION_EVENT))) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nChannelNotFound) {
                throw new nChannelNotFoundException(except.getMessage());
            }
        }
    }

    public static void checkUnknownRemoteRealm(nEvent event)
            throws nUnknownRemoteRealmException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            // The nUnknownRealm id maps to nUnknownRemoteRealmException.
            if (except.getExceptionId() == nExceptionFactory.nUnknownRealm) {
                throw new nUnknownRemoteRealmException(except.getMessage());
            }
        }
    }

    public static void checkChannelAlreadyExists(nEvent event)
            throws nChannelAlreadyExistsException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nChannelAlreadyExists) {
                throw new nChannelAlreadyExistsException(except.getMessage());
            }
        }
    }

    public static void checkRealmAlreadyBound(nEvent event)
            throws nRealmAlreadyBoundException {
        // There is no null guard here, so the event must be non-null before getId is called.
        if (event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nRealmAlreadyBound) {
                throw new nRealmAlreadyBoundException(except.getMessage());
            }
        }
    }

    public static void checkRealmUnreachable(nEvent event)
            throws nRealmUnreachableException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            // The nRealmNotReachable id maps to nRealmUnreachableException.
            if (except.getExceptionId() == nExceptionFactory.nRealmNotReachable) {
                throw new nRealmUnreachableException(except.getMessage());
            }
        }
    }

    public static void checkRealmNotFound(nEvent event)
            throws nRealmNotFoundException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nRealmNotFound) {
                throw new nRealmNotFoundException(except.getMessage());
            }
        }
    }

    public static void checkChannelAlreadySubscribed(nEvent event)
            throws nChannelAlreadySubscribedException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            // The nUserAlreadySubscribed id maps to nChannelAlreadySubscribedException.
            if (except.getExceptionId() == nExceptionFactory.nUserAlreadySubscribed) {
                throw new nChannelAlreadySubscribedException(
                        except.getMessage());
            }
        }
    }

    public static void checkSelectorParser(nEvent event)
            throws nSelectorParserException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nSelectorParser) {
                throw new nSelectorParserException(except.getMessage());
            }
        }
    }

    /**
     * Visible only within this package, as is checkExceededLimit.
     */
    static void checkUserNotSubscribed(nEvent event)
            throws nUserNotSubscribedException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nUserNotSubscribed) {
                throw new nUserNotSubscribedException(except.getMessage());
            }
        }
    }

    static void checkExceededLimit(nEvent event)
            throws nExceededLimitException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nExceededLimit) {
                throw new nExceededLimitException(except.getMessage());
            }
        }
    }

    public static void checkTransactionNoSuchTXID(nEvent event)
            throws nTransactionNoSuchTXIDException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nTransactionNoSuchTXID) {
                throw new nTransactionNoSuchTXIDException(except.getMessage());
            }
        }
    }

    /**
     * Same trigger as checkNameSpaceConflict, but it reports the conflict as a client
     * illegal-argument exception.
     */
    public static void checkNameSpaceConflictThrowIllegal(nEvent event)
            throws com.zalvavio.nirvana.client.nIllegalArgumentException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nNameSpaceConflict) {
                Exception nsce = new nNameSpaceConflictException(
                        except.getMessage());
                // The conflict exception is kept as the cause, and its toString (class name, then
                // message) becomes the new message.
                throw new com.zalvavio.nirvana.client.nIllegalArgumentException(nsce.toString(), nsce);
            }
        }
    }

    public static void checkNameSpaceConflict(nEvent event)
            throws nNameSpaceConflictException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nNameSpaceConflict) {
                throw new nNameSpaceConflictException(except.getMessage());
            }
        }
    }

    public static void checkDuplicateJoin(nEvent event)
            throws nDuplicateJoinException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nDuplicateJoin) {
                throw new nDuplicateJoinException(except.getMessage());
            }
        }
    }

    public static void checkNameAlreadyBound(nEvent event)
            throws nNameAlreadyBoundException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            // The nNamedBound id maps to nNameAlreadyBoundException.
            if (except.getExceptionId() == nExceptionFactory.nNamedBound) {
                throw new nNameAlreadyBoundException(except.getMessage());
            }
        }
    }

    public static void checkNameDoesNotExist(nEvent event)
            throws nNameDoesNotExistException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nNameDoesNotExist) {
                throw new nNameDoesNotExistException(except.getMessage());
            }
        }
    }
    
    public static void checkRealmInUse(nEvent event)
            throws nRealmInUseException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nRealmInUse) {
                throw new nRealmInUseException(except.getMessage());
            }
        }
    }

    public static void checkIllegalArgument(nEvent event)
            throws com.zalvavio.nirvana.client.nIllegalArgumentException {
        if ((event != null) && event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nIllegalArgument) {
                throw new com.zalvavio.nirvana.client.nIllegalArgumentException(except.getMessage());
            }
        }
    }

    public static void checkSecurityAndWrapInIllegalArgument(nEvent event)
            throws com.zalvavio.nirvana.client.nIllegalArgumentException {
        // Any SECURITY_EXCEPTION is reported as an illegal argument whatever its message.
        // checkIfExceptionIsCommitOrRollBackOfEvents, by contrast, inspects the text.
        if ((event != null) && (event.getId() == nEventFactory.SECURITY_EXCEPTION)) {
            nSecurity except = (nSecurity) event;
            throw new com.zalvavio.nirvana.client.nIllegalArgumentException(except.getMessage());
        }
    }

    public static void checkPublishPausedException(nEvent event)
            throws nPublishPausedException {
        if ((event != null) && (event.getId() == nEventFactory.EXCEPTION)) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nPublishPaused) {
                throw new nPublishPausedException(except.getMessage());
            }
        }
    }

    /**
     * Private, and reached only through checkSecurityException, so cluster-not-ready surfaces as a
     * security exception.
     */
    private static void checkClusterNotReady(nEvent event)
            throws com.zalvavio.nirvana.client.nSecurityException {
        if ((event != null) && (event.getId() == nEventFactory.EXCEPTION)) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nClusterNotReady) {
                // The message comes from nExceptionFactory.getErrorMessage with a fixed code and
                // the server text, not the bare server text used by most checks.
                throw new com.zalvavio.nirvana.client.nSecurityException(nExceptionFactory.getErrorMessage(
                        17,
                        except.getMessage()));
            }
        }
    }

    /**
     * Private, and reached only through checkSecurityException, so a permissions failure surfaces
     * as a security exception.
     */
    private static void checkPermissionsException(nEvent event)
            throws com.zalvavio.nirvana.client.nSecurityException {
        if ((event != null) && (event.getId() == nEventFactory.EXCEPTION)) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nPermissionsException) {
                // Builds its message with getErrorMessage and its own fixed code, as
                // checkClusterNotReady does.
                throw new com.zalvavio.nirvana.client.nSecurityException(nExceptionFactory.getErrorMessage(
                        37, except.getMessage()));
            }
        }
    }

    public static void checkSessionPausedException(nEvent event)
            throws nSessionPausedException {
        // There is no null guard, so a null event fails with NullPointerException;
        // checkCommonExceptions has the same requirement.
        if (event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.sessionPaused) {
                throw new nSessionPausedException(except.getMessage());
            }
        }
    }

    public static void checkRequestTimeoutException(nEvent event)
            throws nRequestTimedOutException {
        // Like checkSessionPausedException, this needs a non-null event.
        if (event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nRequestTimedOut) {
                throw new nRequestTimedOutException(except.getMessage());
            }
        }

    }

    public static void checkSessionNotConnectedException(nEvent event)
            throws nSessionNotConnectedException {
        // Like checkSessionPausedException, this needs a non-null event.
        if (event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.sessionNotConnected) {
                throw new nSessionNotConnectedException(except.getMessage());
            }
        }
    }

    public static void checkIllegalStateException(nEvent event)
            throws nIllegalStateException {
        // Like checkSessionPausedException, this needs a non-null event; checkCommonExceptions
        // does not call it.
        if (event.getId() == nEventFactory.EXCEPTION) {
            nExceptionEvent except = (nExceptionEvent) event;
            if (except.getExceptionId() == nExceptionFactory.nIllegalState) {
                throw new nIllegalStateException(except.getMessage());
            }
        }
    }
}
