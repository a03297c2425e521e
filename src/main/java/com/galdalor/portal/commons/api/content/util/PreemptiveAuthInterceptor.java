package com.galdalor.portal.commons.api.content.util;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpCoreContext;

/**
 * Makes an HTTP client send basic authentication with the first request to a host, instead of waiting for a 401
 * challenge: the credentials that the client's credentials provider holds for the target host are put into the
 * request's authentication state. Hosts without credentials get no authentication.
 */
public class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        AuthState authState = (AuthState) context.getAttribute(HttpClientContext.TARGET_AUTH_STATE);
        // A scheme already in the state, for example one set up after a challenge, is left
        // untouched. This only fills an empty state.
        if (authState != null && authState.getAuthScheme() == null) {
            CredentialsProvider credentialsProvider =
                (CredentialsProvider) context.getAttribute(HttpClientContext.CREDS_PROVIDER);
            HttpHost targetHost = (HttpHost) context.getAttribute(HttpCoreContext.HTTP_TARGET_HOST);
            if (credentialsProvider != null && targetHost != null) {
                // The lookup uses host name and port only, so it matches credentials stored for
                // that host under any realm.
                Credentials credentials =
                    credentialsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                if (credentials != null) {
                    // BasicScheme puts user and password into this request's Authorization header
                    // without waiting for a challenge.
                    authState.update(new BasicScheme(), credentials);
                }
            }
        }
    }
}
