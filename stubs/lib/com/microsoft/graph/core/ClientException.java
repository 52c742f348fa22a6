/*
 * Stand-in for Microsoft Graph SDK 1.x's ClientException: a failed request.
 */
package com.microsoft.graph.core;

public class ClientException extends RuntimeException {

    public ClientException(String message, Throwable ex) {
        super(message, ex);
    }
}
