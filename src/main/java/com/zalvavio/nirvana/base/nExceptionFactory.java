/*
 * Turns a numeric error code plus a message string into either a typed client exception or a
 * labelled, readable message. The integer constants are the codes that both static methods switch
 * on, so a code means the same thing in each. getException returns an nBaseClientException
 * subclass chosen per code, and otherwise a plain nBaseClientException that keeps the code.
 * getErrorMessage puts a fixed label before the string per code, and otherwise the prefix "Error:
 * ". getErrorMessage has no case for sessionPaused (23) or nMaxBufferSizeExceeded (36), so those
 * codes get a typed exception but only the generic message.
 */
package com.zalvavio.nirvana.base;

import com.zalvavio.nirvana.client.nBaseClientException;
import com.zalvavio.nirvana.client.nChannelAlreadyExistsException;
import com.zalvavio.nirvana.client.nChannelAlreadySubscribedException;
import com.zalvavio.nirvana.client.nChannelNotFoundException;
import com.zalvavio.nirvana.client.nDuplicateJoinException;
import com.zalvavio.nirvana.client.nExceededLimitException;
import com.zalvavio.nirvana.client.nIllegalChannelMode;
import com.zalvavio.nirvana.client.nIllegalStateException;
import com.zalvavio.nirvana.client.nMasterRedirectException;
import com.zalvavio.nirvana.client.nMaxBufferSizeExceededException;
import com.zalvavio.nirvana.client.nNameAlreadyBoundException;
import com.zalvavio.nirvana.client.nNameDoesNotExistException;
import com.zalvavio.nirvana.client.nNameSpaceConflictException;
import com.zalvavio.nirvana.client.nPublishPausedException;
import com.zalvavio.nirvana.client.nRealmAlreadyBoundException;
import com.zalvavio.nirvana.client.nRealmInUseException;
import com.zalvavio.nirvana.client.nRealmNotFoundException;
import com.zalvavio.nirvana.client.nRealmUnreachableException;
import com.zalvavio.nirvana.client.nSelectorParserException;
import com.zalvavio.nirvana.client.nSessionPausedException;
import com.zalvavio.nirvana.client.nStoreDeletedException;
import com.zalvavio.nirvana.client.nTransactionNoSuchTXIDException;
import com.zalvavio.nirvana.client.nUnknownRemoteRealmException;
import com.zalvavio.nirvana.client.nUserNotSubscribedException;

/**
 * Instances carry no state; callers use the two static methods with the codes declared below.
 */
public class nExceptionFactory
{
    /**
     * No case in either switch matches -1, so it yields a plain nBaseClientException holding -1
     * and a message with the prefix "Error: ".
     */
    public static final int unknown = -1;
    public static final int nChannelNotFound = 0;
    public static final int nUnknownRealm = 1;
    public static final int nChannelAlreadyExists = 2;
    public static final int nRealmAlreadyBound = 3;
    public static final int nRealmNotReachable = 4;
    public static final int nRealmNotFound = 5;
    public static final int nUserAlreadySubscribed = 6;
    public static final int nSelectorParser = 7;
    public static final int nUserNotSubscribed = 8;
    public static final int nExceededLimit = 9;
    public static final int nTransactionNoSuchTXID = 10;
    public static final int nNameSpaceConflict = 11;
    public static final int nDuplicateJoin = 12;
    public static final int nNamedBound = 13;
    public static final int nNameDoesNotExist = 14;
    public static final int nSchedulerGrammer = 15;
    public static final int nRealmInUse = 16;
    public static final int nClusterNotReady = 17;
    public static final int nIllegalChanMode = 18;
    /**
     * Codes 15, 19 to 21, 24 to 28, 30 and 31 have no case in either method, so they produce the
     * generic exception that keeps the code and the "Error: " prefix.
     */
    public static final int disconnected = 19;
    public static final int reconnected = 20;
    public static final int tryAgain = 21;
    public static final int nIllegalArgument = 22;
    public static final int sessionPaused = 23;
    public static final int sessionNotConnected = 24;
    public static final int nSecurity = 25;
    public static final int nUnexpected = 26;
    public static final int nRequestTimedOut = 27;
    public static final int nSessionAlreadyInitialised = 28;
    public static final int nIllegalState = 29;
    public static final int nTransaction = 30;
    public static final int nTransactionIncomplete = 31;
    /**
     * The numbering skips 32 and 33, and 34 and 35 have no case in either method, so they also
     * take the generic results.
     */
    public static final int nZoneAlreadyExistsException = 34;
    public static final int nZoneDoesNotExistException = 35;
    public static final int nMaxBufferSizeExceeded = 36;
    public static final int nPermissionsException = 37;
    public static final int nStoreDeletedException = 38;
    public static final int nPublishPaused = 39;
    public static final int nMasterRedirect = 40;


    /**
     * Maps anErrorCode to a newly built exception, handing anErrorString unchanged to the chosen
     * constructor. For example getException(5, "x") returns an nRealmNotFoundException built from
     * "x", while getException(99, "x") reaches the nBaseClientException that also records 99.
     */
    public static nBaseClientException getException(int anErrorCode, String anErrorString)
    {            
        // Each case returns directly, so no case can fall through into the next even though there
        // are no break statements.
        switch (anErrorCode)
        {
            case nChannelNotFound:
            {
                return new nChannelNotFoundException(anErrorString);
            }
            case nUnknownRealm:
            {
                return new nUnknownRemoteRealmException(anErrorString);
            }
            case nChannelAlreadyExists:
            {
                return new nChannelAlreadyExistsException(anErrorString);
            }
            case nRealmAlreadyBound:
            {
                return new nRealmAlreadyBoundException(anErrorString);
            }
            case nRealmNotReachable:
            {
                return new nRealmUnreachableException(anErrorString);
            }
            case nRealmNotFound:
            {
                return new nRealmNotFoundException(anErrorString);
            }
            // Code 6 is named for a user subscription but builds
            // nChannelAlreadySubscribedException.
            case nUserAlreadySubscribed:
            {
                return new nChannelAlreadySubscribedException(anErrorString);
            }
            case nSelectorParser:
            {
                return new nSelectorParserException(anErrorString);
            }
            case nUserNotSubscribed:
            {
                return new nUserNotSubscribedException(anErrorString);
            }
            case nExceededLimit:
            {
                return new nExceededLimitException(anErrorString);
            }
            case nTransactionNoSuchTXID:
            {
                return new nTransactionNoSuchTXIDException(anErrorString);
            }
            case nNameSpaceConflict:
            {
                return new nNameSpaceConflictException(anErrorString);
            }
            case nDuplicateJoin:
            {
                return new nDuplicateJoinException(anErrorString);
            }
            case nNamedBound:
            {
                return new nNameAlreadyBoundException(anErrorString);
            }
            case nNameDoesNotExist:
            {
                return new nNameDoesNotExistException(anErrorString);
            }
            case nRealmInUse:
            {
                return new nRealmInUseException(anErrorString);
            }
            case nClusterNotReady:
            {
                return new com.zalvavio.nirvana.client.nSecurityException(anErrorString);
            }
            case nIllegalChanMode:
            {
                return new nIllegalChannelMode(anErrorString);
            }
            case nIllegalArgument:
            {
                // The full package name is required because this package has its own
                // nIllegalArgumentException, which extends Exception rather than
                // nBaseClientException and would not match the return type.
                return new com.zalvavio.nirvana.client.nIllegalArgumentException(anErrorString);
            }
            case nIllegalState:
            {
                return new nIllegalStateException(anErrorString);
            }
            case sessionPaused:
            {
                return new nSessionPausedException(anErrorString);
            }
            case nMaxBufferSizeExceeded:
            {
                 return new nMaxBufferSizeExceededException(anErrorString);
            }
            case nPermissionsException:
            {
                // Written with its full package name because the imports do not include
                // nSecurityException.
                return new com.zalvavio.nirvana.client.nSecurityException(anErrorString);
            }
            case nStoreDeletedException:
            {
                // This is the only exception built with a second constructor argument, and that
                // argument is passed as null.
                return new nStoreDeletedException(anErrorString, null);
            }    
        
          case nPublishPaused:
            {
                return new nPublishPausedException(anErrorString);
            }
            
            // Unlike the other cases this one has no braces, but it still returns, so control
            // cannot reach the fallback.
            case nMasterRedirect:
                return new nMasterRedirectException(anErrorString);
        }
        
        // Reached for every code without a case above; the code stays on the exception.
        return new nBaseClientException(anErrorString, anErrorCode, null);
    }

    /**
     * This method takes an error code and an error message and combines them in to one error string
     */
    public static String getErrorMessage(int anErrorCode, String anErrorString)
    {
        // Each call gets a new builder, and every branch appends a fixed label and then
        // anErrorString and returns at once. For example getErrorMessage(4, "host down") yields
        // "Realm Unreachable Error: host down". A null anErrorString is appended by StringBuilder
        // as the text "null".
        StringBuilder aBuilder = new StringBuilder();
        
        switch (anErrorCode)
        {
            // Channel codes are labelled "Store" here: code 0 reads "Store Not Found Error: ", and
            // codes 2, 6 and 18 use "Store" the same way.
            case nChannelNotFound:
            {
                return aBuilder.append("Store Not Found Error: ").append (anErrorString).toString();
            }
            case nUnknownRealm:
            {
                return aBuilder.append("Unknown Remote Realm Error: ").append (anErrorString).toString();
            }
            case nChannelAlreadyExists:
            {
                return aBuilder.append("Store Already Exists Error: ").append (anErrorString).toString();
            }
            case nRealmAlreadyBound:
            {
                return aBuilder.append("Realm Already Bound Error: ").append (anErrorString).toString();
            }
            case nRealmNotReachable:
            {
                return aBuilder.append("Realm Unreachable Error: ").append (anErrorString).toString();
            }
            case nRealmNotFound:
            {
                return aBuilder.append("Realm Not Found Error: ").append (anErrorString).toString();
            }
            case nUserAlreadySubscribed:
            {
                return aBuilder.append("Store Already Subscribed Error: ").append (anErrorString).toString();
            }
            case nSelectorParser:
            {
                return aBuilder.append("Selector Parser Error: ").append (anErrorString).toString();
            }
            case nUserNotSubscribed:
            {
                return aBuilder.append("User Not Subscribed Error: ").append (anErrorString).toString();
            }
            case nExceededLimit:
            {
                return aBuilder.append("Exceeded Limit Error: ").append (anErrorString).toString();
            }

            case nTransactionNoSuchTXID:
            {
                return aBuilder.append("No such Transaction ID Error: ").append (anErrorString).toString();
            }
            case nNameSpaceConflict:
            {
                return aBuilder.append("Namespace Conflict Error: ").append (anErrorString).toString();
            }

            case nDuplicateJoin:
            {
                return aBuilder.append("Duplicate Join Error: ").append (anErrorString).toString();
            }
            case nNamedBound:
            {
                return aBuilder.append("Name Already Bound Error: ").append (anErrorString).toString();
            }
            case nNameDoesNotExist:
            {
                return aBuilder.append("Name Does Not Exist Error: ").append (anErrorString).toString();
            }
            case nRealmInUse:
            {
                return aBuilder.append("Realm in Use Error: ").append (anErrorString).toString();
            }
            case nClusterNotReady:
            {
                return aBuilder.append("Cluster Not Ready Error: ").append (anErrorString).toString();
            }
            case nIllegalChanMode:
            {
                return aBuilder.append("Illegal Store Mode Error: ").append (anErrorString).toString();
            }
            case nIllegalArgument:
            {
                return aBuilder.append("Illegal Argument Error: ").append (anErrorString).toString();
            }
            case nIllegalState:
            {
                return aBuilder.append("Illegal State Error: ").append (anErrorString).toString();
            }
            // Code 37 gets a label about setting permissions for subjects, and anErrorString is
            // appended after the colon.
            case nPermissionsException:
            {
                return aBuilder.append("Error occurred while setting permissions for the following subjects: ").append (anErrorString).toString();           
            }    
            case nStoreDeletedException:
            {
                return aBuilder.append("Store Has been deleted: ").append (anErrorString).toString();
            }
            case nPublishPaused:
            {
                return aBuilder.append("Server publishing paused: ").append (anErrorString).toString();
            }
        
            case nMasterRedirect:
                return aBuilder.append("Redirection to master realm: ").append (anErrorString).toString();
        }
        // Reached for every code without a case, including 23 and 36, which do have typed
        // exceptions. For example getErrorMessage(-1, "x") returns "Error: x".
        return aBuilder.append("Error: ").append (anErrorString).toString();
    }
}
