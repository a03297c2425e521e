/*
 * Builds an empty ResponseFiltersConfig for a response-filter element, then in validate copies
 * each filter it holds onto the parent pipe. attachToParent does nothing, so the holder never
 * becomes part of the tree; only its contents do, and only under a pipe.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.ResponseFilterConfig;
import com.galdalor.portal.ptc.config.element.convenience.ResponseFiltersConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class ResponseFilterElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "response-filter";

  public ResponseFilterElementBuilder(Map<String, String> properties) {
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
    return new ResponseFiltersConfig();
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
    ResponseFiltersConfig filtersConfig = (ResponseFiltersConfig) obj;
    List<ResponseFilterConfig> filterList = filtersConfig.getResponseFiltersConfig();
    // Filters are appended one by one in list order; an empty list leaves the pipe unchanged.
    for (ResponseFilterConfig filterConfig : filterList) {
      pipeConfig.addResponseFilterConfig(filterConfig);
    }
  }
}
