package com.galdalor.portal.commons.api.content.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for types complex type.
 *
 *
 *         <p>
 *
 *
 *         <pre>
 * &lt;complexType name="types"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="type" type="{http://www.galdalor.com/content/model/1.0}typeDefinitionType" maxOccurs="unbounded"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "types", propOrder = { "type" })
public class Types {

    // The schema requires at least one type, but JAXB does not enforce this without validation.
    protected List<TypeDefinitionType> type;

    /**
     * Gets the value of the type property.
     *
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to
     * the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for
     * the type property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     *
     * <pre>
     * getType().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list {@link TypeDefinitionType }
     *
     *
     */
    public List<TypeDefinitionType> getType() {
        // Created lazily, so an empty "types" element still returns a modifiable list.
        if (type == null) {
            type = new ArrayList<TypeDefinitionType>();
        }
        return this.type;
    }

}
