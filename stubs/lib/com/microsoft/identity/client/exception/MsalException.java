/*
 * Stand-in for MSAL Android's com.microsoft.identity.client.exception.MsalException (MSAL Android is an
 * AAR not served here): the error the sign-in callbacks receive.
 */
package com.microsoft.identity.client.exception;

public class MsalException extends Exception {

    public MsalException(String message) {
        super(message);
    }
}
