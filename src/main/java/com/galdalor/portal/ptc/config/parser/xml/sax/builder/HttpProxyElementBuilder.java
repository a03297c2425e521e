/*
 * Turns an http-proxy XML element into an HttpProxyConfig and hangs it on its parent. build logs a
 * deprecation warning, then decides how the element is identified from where it sits. An id
 * attribute is accepted under any parent, a ProxyConfig parent requires one, and a PipeConfig
 * parent accepts a referenceId instead. attachToParent then adds the result to a ProxyConfig's
 * data providers or sets it as a pipe's single data provider, and rejects any other parent.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.ptc.config.ProxyConfig;
import com.galdalor.portal.ptc.config.element.HttpProxyConfig;
import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;
import com.galdalor.portal.ptc.logging.LogEvents;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
@Deprecated
public class HttpProxyElementBuilder extends ConfigElementBuilder {

  /**
   * Named after the configuration package rather than this class, so deprecation warnings are
   * grouped with the other configuration messages.
   */
  private static final StrictLogger log = LoggerFactory.MP.logger("com.galdalor.portal.ptc.configuration");

  public static final String CONFIG_ELEMENT = "http-proxy";

  public static final String ID_ATTR = "id";

  public static final String REFERENCE_ID_ATTR = "referenceId";

  public static final String ENABLED_ATTR = "enabled";

  public HttpProxyElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    // The guard skips building the warning arguments, including the getFilePosition() call, when
    // warnings are off.
    if (log.isWarnEnabled()) {
      log.warn(LogEvents.WARN.CONFIG_ELEMENT_DEPRECATED,
          getFilePosition(), CONFIG_ELEMENT, "data-provider");
    }

    HttpProxyConfig httpProxyConfig = new HttpProxyConfig();

    // An id that is present and non-empty is stored as written, whatever the parent type; the
    // checks below only run when it is null or empty.
    String id = xmlElement.getAttribute(ID_ATTR);
    if (StringUtils.isNotEmpty(id)) {
      httpProxyConfig.setId(id);
    } else if (parent instanceof ProxyConfig) {
      throw new ProxyConfigurationParsingException(
          "The [" + CONFIG_ELEMENT + "] element should contain an [" + ID_ATTR + "] attribute."
              + "This is required only when the [" + CONFIG_ELEMENT
              + "] element is child of [" + RootElementBuilder.CONFIG_ELEMENT + "] element");
    } else if (parent instanceof PipeConfig) {
      // Under a pipe the element may instead refer to a definition by referenceId, whose value
      // goes through property resolution before it is stored.
      String refId = xmlElement.getAttribute(REFERENCE_ID_ATTR);
      if (StringUtils.isNotEmpty(refId)) {
        refId = getTextWithResolvedProperties(refId);
        httpProxyConfig.setRefId(refId);
      } else {
        throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
            + "] element should contain an [" + ID_ATTR + "] attribute or a [" + REFERENCE_ID_ATTR + "] attribute");
      }
    }

    // A missing enabled attribute defaults to true. Otherwise the resolved text goes through
    // Boolean.valueOf, which yields true only for "true" in any letter case, so "yes", "1" or an
    // empty value all give false.
    String enabled = xmlElement.getAttribute(ENABLED_ATTR);
    if (enabled == null) {
      httpProxyConfig.setEnabled(true);
    } else {
      enabled = getTextWithResolvedProperties(enabled);
      httpProxyConfig.setEnabled(Boolean.valueOf(enabled));
    }

    return httpProxyConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    HttpProxyConfig httpProxyConfig = (HttpProxyConfig) configElement;
    if (parent instanceof ProxyConfig) {
      ProxyConfig proxyConfig = (ProxyConfig) parent;
      proxyConfig.addDataProviderConfig(httpProxyConfig);
    } else if (parent instanceof PipeConfig) {
      PipeConfig pipeConfig = (PipeConfig) parent;
      // A pipe holds one data provider, so a second child of this kind fails here instead of
      // replacing the first.
      if (pipeConfig.getDataProviderConfig() != null) {
        throw new ProxyConfigurationParsingException("The [" + PipeElementBuilder.CONFIG_ELEMENT
            + "] element accept only one child [" + CONFIG_ELEMENT + "] element");
      }
      pipeConfig.setDataProviderConfig(httpProxyConfig);
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }
  }
}
