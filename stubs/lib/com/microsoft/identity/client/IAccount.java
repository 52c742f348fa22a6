/*
 * Stand-in for MSAL Android's IAccount: the signed-in account.
 */
package com.microsoft.identity.client;

public interface IAccount {

    String getUsername();
}
