/*
 * Turns a cache element into a CacheConfigImpl that refers by referenceId to a cache defined in
 * the ehcache configuration, then hangs it on the proxy or on a pipe. build rejects any inline
 * cache-definition attribute first. It then requires referenceId and resolves property references
 * in it and in the optional fallback and enabled attributes. attachToParent lets the proxy collect
 * cache configs through addCacheConfig but lets each pipe hold at most one.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CacheElementBuilder extends ConfigElementBuilder
{

    public static final String CONFIG_ELEMENT = "cache";

    public static final String REFERENCE_ID_ATTR = "referenceId";
    
    public static final String ENABLED_ATTR = "enabled";
    
    public static final String FALLBACK_CACHE_ATTR = "fallbackCacheReferenceId";   

    public CacheElementBuilder(Map<String, String> properties)
    {
        super(properties);
    }

    public String getConfigurationElementName()
    {
        return CONFIG_ELEMENT;
    }

    public Object build(XmlElement xmlElement, Object parent)
    {

        // The forbidden-attribute check runs before referenceId is read, so an element with inline
        // settings fails with this message even when referenceId is also present.
        if ( containsForbiddenAttributes(xmlElement))
        {
            throw new ProxyConfigurationParsingException(
                "The [cache] element cannot contain cache definitions.  Please configure caches in ehcache configuration " +
                "and assign with the referenceId attribute (See the documentation for details).");
        }
        
        CacheConfigImpl cacheConfig = new CacheConfigImpl();
        String refId = xmlElement.getAttribute(REFERENCE_ID_ATTR);
        // Emptiness is tested on the raw attribute text; property references are resolved only
        // afterwards, when the value is stored.
        if (StringUtils.isNotEmpty(refId))
        {
            cacheConfig.setRefId(getTextWithResolvedProperties(refId));
            
            String fallbackCacheConfigId = xmlElement.getAttribute(FALLBACK_CACHE_ATTR);
            fallbackCacheConfigId = getTextWithResolvedProperties(fallbackCacheConfigId);
            // The fallback id is stored only when the resolved value is non-null; otherwise the
            // setter is never called.
            if (fallbackCacheConfigId!=null){
        		cacheConfig.setFallbackCacheConfigId(fallbackCacheConfigId);
        	}
            
            String enabled = xmlElement.getAttribute(ENABLED_ATTR);
            enabled = getTextWithResolvedProperties(enabled);
            // Only the text false, in any letter case, disables the cache. A missing attribute or
            // any other value leaves the CacheConfigImpl default in place.
            if ("false".equalsIgnoreCase(enabled)){
            	cacheConfig.setEnabled(false);
            }
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [cache] element should contain an [referenceId] attribute to identify which cache the pipe uses.");
        }
        return cacheConfig;
    }

    private static final String[] FORBIDDEN_ELEMENTS = new String[] { "id", "maxElementsInMemory",
        "memoryStoreEvictionPolicy", "isOverflowToDisk", "diskStorePath", "isEternal",
        "isDiskPersistent", "diskExpiryThreadIntervalSeconds", "maxElementsOnDisk",
        "diskSpoolBufferSizeMB", "timeToLiveSeconds", "timeToIdleSeconds" };
    
    /**
     * Returns true when at least one forbidden name is among the element's attribute names,
     * because removeAll reports whether it removed anything. A fresh HashSet is built on each
     * call, so the shared constant array is never changed. For attributes referenceId and
     * timeToLiveSeconds, the set loses timeToLiveSeconds and the result is true.
     */
    private static boolean containsForbiddenAttributes(XmlElement xmlElement)
    {
        return new HashSet<String>(Arrays.asList(FORBIDDEN_ELEMENTS)).
            removeAll(xmlElement.getAttributes().keySet());
    }

    public void attachToParent(Object configElement, Object parent)
    {
        CacheConfigImpl cacheConfig = (CacheConfigImpl) configElement;
        if (parent instanceof ProxyConfig)
        {
            ProxyConfig proxyConfig = (ProxyConfig) parent;
            proxyConfig.addCacheConfig(cacheConfig);
        }
        else if (parent instanceof PipeConfig)
        {
            PipeConfig pipeConfig = (PipeConfig) parent;
            // A second cache child in the same pipe finds the first already set and fails here
            // instead of replacing it.
            if (pipeConfig.getCacheConfigImpl() != null)
            {
                throw new ProxyConfigurationParsingException(
                    "The [pipe] element accept only one child [cache] element");
            }
            pipeConfig.setCacheConfigImpl(cacheConfig);
        }
        else
        {
            throw new ProxyConfigurationParsingException(
                "The [cache] element cannot be child of the given parent element");
        }
    }
}
