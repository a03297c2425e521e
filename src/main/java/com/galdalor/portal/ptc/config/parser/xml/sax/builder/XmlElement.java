package com.galdalor.portal.ptc.config.parser.xml.sax.builder;

import java.util.Map;

/**
 * An element of the configuration file as the SAX parser reports it: its attributes.
 */
public class XmlElement {

    private final Map<String, String> attributes;

    public XmlElement(Map<String, String> attributes) {
        // The map is kept as given, not copied, so later changes to it show through this element.
        this.attributes = attributes;
    }

    /**
     * @return the attribute's value as written, or null when the element doesn't have it
     */
    public String getAttribute(String attributeName) {
        return attributes.get(attributeName);
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
