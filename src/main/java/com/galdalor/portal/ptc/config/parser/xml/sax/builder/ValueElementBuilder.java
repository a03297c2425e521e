/*
 * Gathers the text of a value element and hands it, with properties resolved, to a parent that
 * holds values. build starts an empty StringBuffer, body appends text into it, and attachToParent
 * turns the gathered text into a string for the parent.
 */
package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import com.galdalor.portal.ptc.config.element.container.ValueConfigContainer;
import com.galdalor.portal.ptc.exception.ProxyConfigurationParsingException;

import java.util.Map;

/**
 * The builder for configuration elements with name <B>value</B>
 */
public class ValueElementBuilder extends ConfigElementBuilder {
    public static final String CONFIG_ELEMENT = "value";

    /**
     * @param properties the properties
     */
    public ValueElementBuilder(Map<String, String> properties) {
        super(properties);
    }

    @Override
    public String getConfigurationElementName() {
        return CONFIG_ELEMENT;
    }

    @Override
    public Object build(XmlElement xmlElement, Object parent) {
        // The buffer serves as this element's working object; body and attachToParent both cast it
        // back to StringBuffer.
        return new StringBuffer();
    }

    @Override
    public void body(String text, Object configElement) {
        StringBuffer valueConfig = (StringBuffer) configElement;
        // Null text is skipped. Appending keeps what is already there, so text that arrives in
        // several pieces is joined in order.
        if (text != null) {
            valueConfig.append(text);
        }
    }

    @Override
    public void attachToParent(Object configElement, Object parent) {
        if (parent instanceof ValueConfigContainer) {
            StringBuffer valueConfig = (StringBuffer) configElement;
            String value = valueConfig.toString();
            // Property resolution runs once, on the fully joined text, before the value is stored.
            final String valueWithResolvedProperties = getTextWithResolvedProperties(value);
            final ValueConfigContainer valueContainer = (ValueConfigContainer) parent;
            valueContainer.addValue(valueWithResolvedProperties);
        } else {
            // Only a ValueConfigContainer can take values. The check happens here, since build
            // accepts any parent.
            throw new ProxyConfigurationParsingException("The [" + CONFIG_ELEMENT
                    + "] element cannot " + "be child of the given parent element");
        }
    }
}
