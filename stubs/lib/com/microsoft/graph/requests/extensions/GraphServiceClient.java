/*
 * Stand-in for Microsoft Graph SDK 1.x's GraphServiceClient (Microsoft Graph is a service): a client
 * built with an authentication provider, which signs every request it sends.
 */
package com.microsoft.graph.requests.extensions;

import com.microsoft.graph.authentication.IAuthenticationProvider;

public class GraphServiceClient implements IGraphServiceClient {
    private final IAuthenticationProvider authenticationProvider;

    private GraphServiceClient(IAuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public UserRequestBuilder me() {
        return new UserRequestBuilder("https://graph.microsoft.com/v1.0/me", authenticationProvider);
    }

    public static class Builder {
        private IAuthenticationProvider authenticationProvider;

        public Builder authenticationProvider(IAuthenticationProvider authenticationProvider) {
            this.authenticationProvider = authenticationProvider;
            return this;
        }

        public IGraphServiceClient buildClient() {
            return new GraphServiceClient(authenticationProvider);
        }
    }
}
