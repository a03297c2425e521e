/*
 * Builds a new Commons HttpClient on every get() call, applying proxy settings from a
 * WebResourceLoaderConfiguration that is read afresh at each call, so later changes to that
 * mutable configuration affect clients built afterwards.
 */
package com.galdalor.portal.ptc.common.resource;

import com.galdalor.portal.ptc.common.dependency.Provider;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Provides a properly configured HttpClient instance based on the given web configuration.
 *
 *
 */
public class WebConfigurationHttpClientProvider implements Provider<HttpClient> {
    private final WebResourceLoaderConfiguration webConfiguration;

    public WebConfigurationHttpClientProvider(WebResourceLoaderConfiguration webConfiguration) {
        this.webConfiguration = webConfiguration;
    }

    public HttpClient get() {
        return createHttpClient();
    }

    private HttpClient createHttpClient() {
        HttpClient httpClient = new HttpClient();

        // Proxy credentials are applied only inside the useProxy branch, so proxyAuthenticated has
        // no effect when useProxy is false.
        if (webConfiguration.isUseProxy()) {
            setProxyHostAndPort(httpClient);
            if (webConfiguration.isProxyAuthenticated()) {
                setProxyAuthentication(httpClient);
            }
        }

        return httpClient;
    }

    private void setProxyHostAndPort(HttpClient httpClient) {
        HostConfiguration configuration = httpClient.getHostConfiguration();
        // Host and port are passed as stored, without checks; a port never set stays at the
        // configuration default of 0.
        configuration.setProxy(webConfiguration.getProxyHostName(), webConfiguration.getProxyPort());
    }

    private void setProxyAuthentication(HttpClient httpClient) {
        // A fresh HttpState replaces the client's state, and AuthScope.ANY makes the user name and
        // password apply to any proxy host, port and realm.
        HttpState state = new HttpState();
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
                webConfiguration.getProxyUserName(),
                webConfiguration.getProxyPassword()
        );
        state.setProxyCredentials(AuthScope.ANY, credentials);
        httpClient.setState(state);
    }

}
