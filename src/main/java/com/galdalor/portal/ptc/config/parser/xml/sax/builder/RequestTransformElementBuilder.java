/*
 * Builds an empty RequestTransformsConfig for a request-transform element, then in validate copies
 * each transform it holds onto the parent pipe. attachToParent does nothing, so the holder never
 * becomes part of the tree; only its contents do, and only when the parent is a pipe.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.RequestTransformConfig;
import com.galdalor.portal.ptc.config.element.convenience.RequestTransformsConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class RequestTransformElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "request-transform";

  public RequestTransformElementBuilder(Map<String, String> properties) {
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
    return new RequestTransformsConfig();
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
    RequestTransformsConfig transformsConfig = (RequestTransformsConfig) obj;
    List<RequestTransformConfig> transformList = transformsConfig.getRequestTransformsConfig();
    // Transforms are appended one by one in list order; an empty list adds nothing to the pipe.
    for (RequestTransformConfig transformConfig : transformList) {
      pipeConfig.addRequestTransformConfig(transformConfig);
    }
  }
}
