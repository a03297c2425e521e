/*
 * Builds a ResponseTransformSequenceConfig for each response-transform element, optionally bound
 * to a status-code interval expression, and appends it to the parent pipe's list of sequences.
 * validate then walks that list so that no sequence without matchStatusCode comes before the
 * current one. Two such generic sequences are reported differently from a specific sequence placed
 * after a generic one.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.PipeConfig;
import com.galdalor.portal.ptc.config.element.ResponseTransformSequenceConfig;
import com.galdalor.portal.ptc.exception.ProxyConfigurationException;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ConfigElementBuilder responsible for {@value #CONFIG_ELEMENT} configuration element.
 * 
 * @see ConfigElementBuilder
 */
public class ResponseTransformElementBuilder extends ConfigElementBuilder {

  public static final String STATUS_CODE_ATTR = "matchStatusCode";

  public static final String CONFIG_ELEMENT = "response-transform";

  public ResponseTransformElementBuilder(Map<String, String> properties) {
    super(properties);
  }

  @Override
  public String getConfigurationElementName() {
    return CONFIG_ELEMENT;
  }

  @Override
  public Object build(XmlElement xmlElement, Object parent) {
    ResponseTransformSequenceConfig responseTransformSequenceConfig = new ResponseTransformSequenceConfig();

    String matchStatusCode = xmlElement.getAttribute(STATUS_CODE_ATTR);
    // An absent or empty matchStatusCode leaves the expression null, and a null expression is what
    // marks a sequence as generic in the check below.
    if (StringUtils.isNotEmpty(matchStatusCode)) {

      matchStatusCode = getTextWithResolvedProperties(matchStatusCode);

      responseTransformSequenceConfig.setStatusCodeIntervalExpression(matchStatusCode);
    }

    return responseTransformSequenceConfig;
  }

  @Override
  public void attachToParent(Object configElement, Object parent) {
    ResponseTransformSequenceConfig responseTransformSequenceConfig = (ResponseTransformSequenceConfig) configElement;
    // Sequences are appended rather than replaced, so a pipe can hold several, and the check walks
    // them in list order.
    if (parent instanceof PipeConfig) {
      PipeConfig pipeConfig = (PipeConfig) parent;
      pipeConfig.addResponseTransformSequenceConfig(responseTransformSequenceConfig);
    } else {
      throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
          + "] element cannot be child of the given parent element");
    }
  }

  @Override
  public void validate(Object obj, Object parent) {
    ResponseTransformSequenceConfig responseTransformSequenceConfig = (ResponseTransformSequenceConfig) obj;
    // The parent must be a PipeConfig; unlike attachToParent, this method does not check the type
    // before casting.
    PipeConfig pipeConfig = (PipeConfig) parent;
    checkThatNoGenericResponseTransformIsConfiguredBefore(pipeConfig, responseTransformSequenceConfig);
  }

  private void checkThatNoGenericResponseTransformIsConfiguredBefore(PipeConfig pipeConfig,
      ResponseTransformSequenceConfig currentResponseTransformSequenceConfig) {
    List<ResponseTransformSequenceConfig> responseTransformSequenceConfigs = pipeConfig.getResponseTransformSequenceConfigs();
    // The bound is size minus one, so the last entry in the list is never examined; when the
    // current sequence is that last entry, it is not compared with itself. For an empty list the
    // bound is -1 and the loop does not run.
    int responseTransformSequenceConfigsSize = responseTransformSequenceConfigs.size() - 1;
    for (int i = 0; i < responseTransformSequenceConfigsSize; i++) {
      ResponseTransformSequenceConfig responseTransformSequenceConfig = responseTransformSequenceConfigs.get(i);
      // Any earlier generic entry fails the check, whatever lies between. For example, with the
      // list [generic, 200-299] and the current sequence being the 200-299 entry at the end, the
      // loop visits index 0 only, finds it generic, sees that the current sequence has an
      // expression, and throws the unreachable error.
      if (responseTransformSequenceConfig.getStatusCodeIntervalExpression() == null) {
        if (currentResponseTransformSequenceConfig.getStatusCodeIntervalExpression() == null) {
          // here we get two response-transform declared and both without matchStatusCode attribute
          throw new ProxyConfigurationException("You are allowed to declare only one [" + CONFIG_ELEMENT
              + "] element without [" + STATUS_CODE_ATTR + "] attribute");
        }
        // here it means that the previous one is generic, so the current one can never be matched
        throw new ProxyConfigurationException("The [" + CONFIG_ELEMENT
            + "] element is not reachable because another [" + CONFIG_ELEMENT
            + "] without [" + STATUS_CODE_ATTR + "] attribute is declared before");
      }
    }
  }
}
