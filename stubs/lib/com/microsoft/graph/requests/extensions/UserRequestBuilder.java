/*
 * Stand-in for Microsoft Graph SDK 1.x's UserRequestBuilder and UserRequest. Graph is a service, so
 * GET /me is answered here: the request is signed by the client's authentication provider, and the
 * user is the account its bearer token (from the MSAL stand-in) names; no token, no user.
 */
package com.microsoft.graph.requests.extensions;

import android.util.Base64;

import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.User;

import org.json.JSONObject;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserRequestBuilder {
    private final String url;
    private final IAuthenticationProvider authenticationProvider;

    UserRequestBuilder(String url, IAuthenticationProvider authenticationProvider) {
        this.url = url;
        this.authenticationProvider = authenticationProvider;
    }

    public UserRequest buildRequest() {
        return new UserRequest();
    }

    public class UserRequest implements IHttpRequest {
        private final Map<String, String> headers = new HashMap<>();

        @Override
        public URL getRequestUrl() {
            try {
                return new URL(url);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void addHeader(String name, String value) {
            headers.put(name, value);
        }

        public void get(ICallback<User> callback) {
            User user;
            try {
                authenticationProvider.authenticateRequest(this);
                String token = headers.get("Authorization").substring("Bearer ".length());
                String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
                String upn = new JSONObject(payload).getString("upn");
                user = new User();
                user.userPrincipalName = upn;
                user.mail = upn;
                // Unlike Graph, which returns the profile's stored values, this user holds only
                // the token's upn: mail copies it, givenName is its part before '@' ("name@domain"
                // gives "name"), and surname, phones and department are always empty.
                user.givenName = upn.contains("@") ? upn.substring(0, upn.indexOf('@')) : upn;
                user.surname = "";
                user.businessPhones = new ArrayList<>();
                user.mobilePhone = "";
                user.department = "";
            } catch (Exception e) {
                callback.failure(new ClientException("401 Unauthorized: " + url, e));
                return;
            }
            callback.success(user);
        }
    }
}
