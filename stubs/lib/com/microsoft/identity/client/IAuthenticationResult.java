/*
 * Stand-in for MSAL Android's IAuthenticationResult: what a sign-in hands back.
 */
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    String getAccessToken();
}
