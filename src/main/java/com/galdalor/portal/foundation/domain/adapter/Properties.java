/*
 * Wrapper that JAXB binds by field, writing each PropertyDefinition in the list as a property
 * element; PropertyDefinitionAdapter builds and reads it.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Properties {
    
    @XmlElement(name = "property")
    private List<PropertyDefinition> definitions = new ArrayList<PropertyDefinition>();

    /**
     * Gets the definitions.
     *
     * @return the definitions
     */
    public List<PropertyDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Sets the definitions.
     *
     * @param pDefinitions the new definitions
     */
    public void setDefinitions(List<PropertyDefinition> pDefinitions) {
        // Keeps the given list itself, so later changes made by the caller show in this object.
        this.definitions = pDefinitions;
    }
    
}
