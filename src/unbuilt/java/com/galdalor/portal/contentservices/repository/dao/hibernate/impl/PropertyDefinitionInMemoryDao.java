/*
 * Keeps property definitions in an in-memory list in the order they were added and finds them by
 * scanning it, either all those of one type or the first with a given id.
 */
package com.galdalor.portal.contentservices.repository.dao.hibernate.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.repository.dao.PropertyDefinitionDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.PropertyDefinitionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class PropertyDefinitionInMemoryDao implements PropertyDefinitionDao {

    /**
     * A plain unsynchronized ArrayList; repeated adds of the same definition keep every copy.
     */
    private final List<PropertyDefinition> propertyDefinitionStore = new ArrayList<>();

    @Override
    public List<PropertyDefinition> getDefinitionsForType(final ObjectTypeDefinition type) {
        return propertyDefinitionStore.stream()
                .filter(propertyDefinition ->
                        ((PropertyDefinitionImpl) propertyDefinition).getObjectTypeDefinition()
                                .getId()
                                .trim()
                                .equals(type.getId().trim())
                )
                .collect(Collectors.toList());
    }

    @Override
    public void createPropertyDefinition(PropertyDefinition propertyDefinition) {
        propertyDefinitionStore.add(propertyDefinition);
    }

    @Override
    public PropertyDefinition getDefinition(String type) {
        return propertyDefinitionStore.stream()
                .filter(propertyDefinition -> propertyDefinition.getId().equals(type))
                .findFirst()
                .orElse(null);
    }
}
