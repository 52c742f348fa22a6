/*
 * Stand-in for Microsoft Graph SDK 1.x's ICallback: the outcome of a request.
 */
package com.microsoft.graph.concurrency;

import com.microsoft.graph.core.ClientException;

public interface ICallback<Result> {

    void success(Result result);

    void failure(ClientException ex);
}
