/*
 * Reads the ehcache-config element, which names the location of the ehcache configuration file,
 * into an EhCacheConfigImpl and hands it to the proxy. The location must be non-empty and is
 * stored as written, without property resolution. A pipe parent is rejected. Any other parent
 * falls through both branches of attachToParent, so the config is attached nowhere.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.EhCacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class EhCacheConfigElementBuilder extends ConfigElementBuilder
{

    public static final String CONFIG_ELEMENT = "ehcache-config";

    public static final String LOCATION_ATTR = "location";

    public EhCacheConfigElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {
        EhCacheConfigImpl ehcacheConfig = new EhCacheConfigImpl();
        String location = xmlElement.getAttribute(LOCATION_ATTR);
        if (StringUtils.isEmpty(location))
        {
            throw new ProxyConfigurationParsingException(
                "No value specified for the ehcache configuration file.");
        }
        else
        {
            ehcacheConfig.setLocation(location);
        }
        return ehcacheConfig;
    }

    public void attachToParent(Object configElement, Object parent)
    {
        EhCacheConfigImpl ehcacheConfig = (EhCacheConfigImpl) configElement;
        if (parent instanceof ProxyConfig)
        {
            ProxyConfig proxyConfig = (ProxyConfig) parent;
            // Each ehcache-config element under the proxy passes its config to this setter; no
            // count check is made here.
            proxyConfig.setEhcacheConfig(ehcacheConfig);
        }
        else if (parent instanceof PipeConfig)
        {
            throw new ProxyConfigurationParsingException(
                "The [pipe] element cannot accept a [" + CONFIG_ELEMENT + "] element.");
        }
    }
}
