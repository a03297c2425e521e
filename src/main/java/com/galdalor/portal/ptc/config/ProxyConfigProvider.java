/*
 * Gives access to the current proxy configuration and rebuilds it on demand.
 */
package com.galdalor.portal.ptc.config;

public interface ProxyConfigProvider {

    ProxyConfig getProxyConfiguration();

    void reloadProxyConfiguration();
}
