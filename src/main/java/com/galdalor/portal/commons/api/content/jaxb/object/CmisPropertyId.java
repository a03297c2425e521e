package com.galdalor.portal.commons.api.content.jaxb.object;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the cmisPropertyId complex type: a property of type id with its values.
 *
 * <pre>
 * &lt;complexType name="cmisPropertyId"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="cmisProperty"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="value" type="xs:string" maxOccurs="unbounded" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cmisPropertyId", propOrder = { "value" })
public class CmisPropertyId extends CmisProperty {

    // With no @XmlElement, the field name gives the repeated element "value". There can be any
    // number of these, including none.
    protected List<String> value;

    /**
     * Gets the live list of values; an absent list reads as empty.
     */
    public List<String> getValue() {
        // Created on first access. Values keep their document order.
        if (value == null) {
            value = new ArrayList<String>();
        }
        return this.value;
    }
}
