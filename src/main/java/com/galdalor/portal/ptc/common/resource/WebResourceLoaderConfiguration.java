/*
 * Holds proxy settings for web resource loading as a mutable bean whose with-methods return this,
 * so settings chain in one expression; it performs no validation and is read by
 * WebConfigurationHttpClientProvider each time a client is built.
 */
package com.galdalor.portal.ptc.common.resource;

/**
 * Container class to aggregate all the configuration options that are relevant to  {@link WebResourceLoader} and underlying classes.
 * <p/>
 * The properties can be set using the “builder pattern”:
 *
 * <pre>
 * WebResourceLoaderConfiguration configuration = new WebResourceLoaderConfiguration()
 * .withUseProxy(true)
 * .withProxyHostName("127.0.0.1")
 * .withProxyPort(8888)
 * .withProxyAuthenticated(true)
 * .withProxyUserName("user")
 * .withProxyPassword("pass");
 * </pre>
 *
 */
public class WebResourceLoaderConfiguration {

    /**
     * Defaults mean no proxy: useProxy and proxyAuthenticated start false, proxyPort starts at 0
     * and the strings stay null until set.
     */
    private boolean useProxy = false;
    private String proxyHostName;
    private int proxyPort;
    /**
     * Read only when useProxy is true; it then decides whether proxyUserName and proxyPassword are
     * sent as credentials to the proxy.
     */
    private boolean proxyAuthenticated = false;
    private String proxyUserName;
    private String proxyPassword;

    /**
     * Each with-method overwrites one field and returns the same instance rather than a copy, so a
     * shared configuration changes for every holder.
     */
    public WebResourceLoaderConfiguration withUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
        return this;
    }

    public WebResourceLoaderConfiguration withProxyHostName(String proxyHostName) {
        this.proxyHostName = proxyHostName;
        return this;
    }

    public WebResourceLoaderConfiguration withProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
        return this;
    }

    public WebResourceLoaderConfiguration withProxyAuthenticated(boolean proxyAuthenticated) {
        this.proxyAuthenticated = proxyAuthenticated;
        return this;
    }

    public WebResourceLoaderConfiguration withProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
        return this;
    }

    public WebResourceLoaderConfiguration withProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
        return this;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public String getProxyHostName() {
        return proxyHostName;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean isProxyAuthenticated() {
        return proxyAuthenticated;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
