/*
 * Turns a fallback-cache element into a FallbackCacheConfig and registers it with the proxy, the
 * only parent accepted. referenceId is required and stored as written. The enabled attribute is
 * property-resolved and disables the config only when it reads false in any letter case.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.FallbackCacheConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FallbackCacheElementBuilder extends ConfigElementBuilder
{

    public static final String CONFIG_ELEMENT = "fallback-cache";

    public static final String REFERENCE_ID_ATTR = "referenceId";
    
    public static final String ENABLED_ATTR = "enabled";
      
    public FallbackCacheElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {

    	FallbackCacheConfig fallbackCacheConfig = new FallbackCacheConfig();
        String refId = xmlElement.getAttribute(REFERENCE_ID_ATTR);
        // Unlike in CacheElementBuilder, the reference id here is not passed through property
        // resolution, so a placeholder in it is stored as raw text.
        if (StringUtils.isNotEmpty(refId))
        {
        	fallbackCacheConfig.setRefId(refId);
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [fallback-cache] element should have an [referenceId] attribute.");
        }        
        String enabled = xmlElement.getAttribute(ENABLED_ATTR);        
        enabled = getTextWithResolvedProperties(enabled);
        // An absent attribute or any value other than false leaves the FallbackCacheConfig default
        // in place.
        if ("false".equalsIgnoreCase(enabled)){
        	fallbackCacheConfig.setEnabled(false);
        }
   
        return fallbackCacheConfig;
    }

    public void attachToParent(Object configElement, Object parent)
    {
    	FallbackCacheConfig fallbackCacheConfig = (FallbackCacheConfig) configElement;
        if (parent instanceof ProxyConfig)
        {
            ProxyConfig proxyConfig = (ProxyConfig) parent;
            // The proxy takes each fallback cache through addFallbackCacheConfig; no duplicate
            // check is made here.
            proxyConfig.addFallbackCacheConfig(fallbackCacheConfig);
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [fallback-cache] element cannot be child of the given parent element");
        }
    }
}
