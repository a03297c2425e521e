/*
 * Builds a ParamConfig from a param element's name and optional value and adds it to an enclosing
 * ParamConfigContainerImpl; any other parent is rejected at attach time. The name is used
 * literally, while the value is passed through property resolution.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.ParamConfig;
import com.galdalor.portal.ptc.config.element.container.ParamConfigContainerImpl;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class ParamElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "param";

  public static final String NAME_ATTR = "name";

  public static final String VALUE_ATTR = "value";

  public ParamElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    String name = xmlElement.getAttribute(NAME_ATTR);
    // isEmpty treats a missing and an empty name attribute the same, so name="" fails as well.
    if (StringUtils.isEmpty(name)) {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT + "] should have an attribute [" + NAME_ATTR + "]");
    }
    ParamConfig paramConfig = new ParamConfig(name);

    String value = xmlElement.getAttribute(VALUE_ATTR);
    // A missing value leaves the param without one, while value="" is kept and resolved, so the
    // two cases stay distinct.
    if (value != null) {
      paramConfig.setValue(getTextWithResolvedProperties(value));
    }

    return paramConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    // Only this concrete container type is accepted; a parent of any other type falls through to
    // the exception.
    if (parent instanceof ParamConfigContainerImpl) {
      ParamConfigContainerImpl paramConfigContainer = (ParamConfigContainerImpl) parent;
      paramConfigContainer.addParam((ParamConfig) configElement);
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }
  }
}
