/*
 * Wrapper that JAXB binds by field, writing each UserPropertyDefinition in the list as a property
 * element; UserPropertyDefinitionAdapter builds and reads it.
 */
package com.galdalor.portal.foundation.domain.adapter;

import com.galdalor.portal.foundation.domain.conceptual.UserPropertyDefinition;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class UserProperties {
    
    @XmlElement(name = "property")
    private List<UserPropertyDefinition> definitions = new ArrayList<UserPropertyDefinition>();

    /**
     * Gets the definitions.
     *
     * @return the definitions
     */
    public List<UserPropertyDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Sets the definitions.
     *
     * @param pDefinitions the new definitions
     */
    public void setDefinitions(List<UserPropertyDefinition> pDefinitions) {
        // Stores the given list itself, not a copy.
        this.definitions = pDefinitions;
    }
    
}
