/*
 * Stand-in for Microsoft Graph SDK 1.x's IAuthenticationProvider: signs each request.
 */
package com.microsoft.graph.authentication;

import com.microsoft.graph.http.IHttpRequest;

public interface IAuthenticationProvider {

    void authenticateRequest(IHttpRequest request);
}
