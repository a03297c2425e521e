/*
 * Requires a raw-response-cache element to carry a referenceId, stores its property-resolved value
 * in a CacheConfigImpl, and sets that object as a pipe's raw response cache. No other attribute is
 * read, and only a PipeConfig parent is accepted.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.CacheConfigImpl;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class RawResponseCacheElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "raw-response-cache";

  public static final String REFERENCE_ID_ATTR = "referenceId";

  public RawResponseCacheElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {

    CacheConfigImpl rawResponseCacheConfig = new CacheConfigImpl();

    String refId = xmlElement.getAttribute(REFERENCE_ID_ATTR);
    // A null and an empty referenceId both fail. The check runs on the raw attribute text, before
    // property resolution.
    if (StringUtils.isNotEmpty(refId)) {
      rawResponseCacheConfig.setRefId(getTextWithResolvedProperties(refId));
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element should have an [" + REFERENCE_ID_ATTR + "] attribute or a [" + REFERENCE_ID_ATTR + "] attribute");
    }

    return rawResponseCacheConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    CacheConfigImpl rawResponseCacheConfig = (CacheConfigImpl) configElement;
    if (parent instanceof PipeConfig) {
      PipeConfig pipeConfig = (PipeConfig) parent;
      // A pipe keeps one raw response cache, so a second such child throws rather than overwriting
      // the one already set.
      if (pipeConfig.getRawResponseCacheConfig() != null) {
        throw new ProxyConfigurationParsingException("The [" + PipeElementBuilder.CONFIG_ELEMENT
            + "] element accepts only one child [" + CONFIG_ELEMENT + "] element");
      }
      pipeConfig.setRawResponseCacheConfig(rawResponseCacheConfig);
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }
  }
}
