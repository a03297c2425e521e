package com.galdalor.portal.commons.api.content.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Java class for the choiceType complex type: one allowed value of a property, the text of a choice element.
 *
 * <pre>
 * &lt;complexType name="choiceType"&gt;
 *   &lt;simpleContent&gt;
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;string"/&gt;
 *   &lt;/simpleContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "choiceType", propOrder = { "value" })
public class ChoiceType {

    // The element's text content is bound here, not a child element. With no setter, only
    // unmarshalling fills it.
    @XmlValue
    protected String value;

    /**
     * Gets the value of the choice.
     */
    public String getValue() {
        return value;
    }
}
