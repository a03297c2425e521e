/*
 * Keeps property definitions in an in-memory list in insertion order, allowing duplicates.
 * getDefinitionsForType returns those whose owning type has the given id, and getDefinition
 * returns the first with the given id.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDefinitionImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

public class PropertyDefinitionInMemoryDao implements PropertyDefinitionDao {

    private final List<PropertyDefinition> propertyDefinitionStore;

    public PropertyDefinitionInMemoryDao() {
        propertyDefinitionStore = new ArrayList<PropertyDefinition>();
    }

    @Override
    public List<PropertyDefinition> getDefinitionsForType(ObjectTypeDefinition type) {
        final List<PropertyDefinition> filteredList = new ArrayList<PropertyDefinition>();
        for (PropertyDefinition propertyDefinition : propertyDefinitionStore) {
            // Every stored definition must be a PropertyDefinitionImpl, or this cast fails.
            final ObjectTypeDefinition typeDefinition =
                    ((PropertyDefinitionImpl) propertyDefinition).getObjectTypeDefinition();
            // Types are compared by id, not by identity.
            if (typeDefinition.getId().equals(type.getId())) {
                filteredList.add(propertyDefinition);
            }
        }

        return filteredList;
    }

    @Override
    public void createPropertyDefinition(PropertyDefinition propertyDefinition) {
        // No duplicate check; with repeated ids getDefinition returns the earliest added.
        propertyDefinitionStore.add(propertyDefinition);
    }

    @Override
    public PropertyDefinition getDefinition(String type) {
        for (PropertyDefinition propertyDefinition : propertyDefinitionStore) {
            if (propertyDefinition.getId().equals(type)) {
                return propertyDefinition;
            }
        }
        return null;
    }
}
