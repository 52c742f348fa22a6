/*
 * Stand-in for Microsoft Graph SDK 1.x's IGraphServiceClient: the signed-in user's request builder.
 */
package com.microsoft.graph.requests.extensions;

public interface IGraphServiceClient {

    UserRequestBuilder me();
}
