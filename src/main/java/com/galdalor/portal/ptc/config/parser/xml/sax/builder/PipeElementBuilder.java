/*
 * Creates a PipeConfig from a pipe element's optional url and name attributes and adds it to the
 * root ProxyConfig. validate then checks that the pipe has either a name or at least one URL
 * value. The check is made in validate rather than in build, and its message allows the URL to
 * come from an element as well as from the attribute.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.URLConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class PipeElementBuilder extends ConfigElementBuilder {

  public static final String CONFIG_ELEMENT = "pipe";

  public static final String URL_ATTR = "url";

  public static final String NAME_ATTR = "name";

  public PipeElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    PipeConfig pipeConfig = new PipeConfig();

    String url = xmlElement.getAttribute(URL_ATTR);
    // A URL config is created only for a non-empty attribute and holds the resolved text as its
    // single value; url="" leaves the pipe without one.
    if (StringUtils.isNotEmpty(url)) {
      URLConfig urlConfig = new URLConfig();
      url = getTextWithResolvedProperties(url);
      urlConfig.addValue(url);
      pipeConfig.setUrlConfig(urlConfig);
    }

    String name = xmlElement.getAttribute(NAME_ATTR);
    // A name that is missing or empty leaves getName() null, which validate treats as having no
    // name.
    if (StringUtils.isNotEmpty(name)) {
      name = getTextWithResolvedProperties(name);
      pipeConfig.setName(name);
    }

    return pipeConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    PipeConfig pipeConfig = (PipeConfig) configElement;

    if (parent instanceof ProxyConfig) {
      ProxyConfig proxyConfig = (ProxyConfig) parent;
      proxyConfig.addPipeConfig(pipeConfig);
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }
  }

  @Override
  public void validate(Object obj, Object parent) {
    PipeConfig pipeConfig = (PipeConfig) obj;
    // Passes with a non-empty URL value list or any non-null name. For example, a pipe with
    // name="a" and no url passes, while a pipe with neither fails.
    if ((pipeConfig.getUrlConfig() != null && !pipeConfig.getUrlConfig().getValues().isEmpty())
        || pipeConfig.getName() != null) {
      // everything OK
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT + "] element should contain a [" + NAME_ATTR
          + "] attribute or an URL attribute or element");
    }

  }
}
