/*
 * Creates the empty ProxyConfig that heads the configuration tree; the pipe and http-proxy
 * builders attach their results to it. It must be built with no parent and has nothing to attach
 * to.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class RootElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "proxy";

  public RootElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    // A non-null parent is rejected, so this element can only head the tree and never appear
    // nested inside another element.
    if (parent != null) {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT + "] element should be the root element of the configuration file");
    }

    ProxyConfig proxyConfig = new ProxyConfig();

    return proxyConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    // nothing to do here since we are root element
  }
}
