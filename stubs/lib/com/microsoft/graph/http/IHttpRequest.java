/*
 * Stand-in for Microsoft Graph SDK 1.x's IHttpRequest: the members an authentication provider uses.
 */
package com.microsoft.graph.http;

import java.net.URL;

public interface IHttpRequest {

    URL getRequestUrl();

    void addHeader(String name, String value);
}
