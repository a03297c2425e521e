/*
 * Adds nothing to DataProviderConfig; it exists only as a deprecated subtype.
 */
package com.galdalor.portal.ptc.config.element;

@Deprecated
public class HttpProxyConfig extends DataProviderConfig {

}
