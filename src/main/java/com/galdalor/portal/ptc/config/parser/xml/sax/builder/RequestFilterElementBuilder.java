/*
 * Builds an empty RequestFiltersConfig for a request-filter element, then in validate copies each
 * filter it holds onto the parent pipe. The holder itself is never attached, because
 * attachToParent does nothing; validate both rejects non-pipe parents and transfers the filters.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.RequestFilterConfig;
import com.galdalor.portal.ptc.config.element.convenience.RequestFiltersConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class RequestFilterElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "request-filter";

  public RequestFilterElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    // The holder starts empty. Its list is read back in validate, so whatever it contains by then
    // is what the pipe receives.
    return new RequestFiltersConfig();
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    // nothing to do here
  }

  @Override
  public void validate(Object obj, Object parent) {
    // The parent type is checked here rather than in attachToParent, since attachToParent ignores
    // its arguments.
    if (parent instanceof PipeConfig == false) {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }

    PipeConfig pipeConfig = (PipeConfig) parent;
    RequestFiltersConfig filtersConfig = (RequestFiltersConfig) obj;
    List<RequestFilterConfig> filterList = filtersConfig.getRequestFiltersConfig();
    // Filters are appended one by one in list order; an empty list leaves the pipe unchanged.
    for (RequestFilterConfig filterConfig : filterList) {
      pipeConfig.addRequestFilterConfig(filterConfig);
    }
  }
}
