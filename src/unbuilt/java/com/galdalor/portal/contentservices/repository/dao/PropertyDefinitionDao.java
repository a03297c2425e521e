package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.PropertyDefinition;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.List;

/**
 * Dao for {@link PropertyDefinition} class
 *
 */
public interface PropertyDefinitionDao {

    /**
     * Returns the property definitions for a certain {@link ObjectTypeDefinition}
     *
     * @param objectType The {@link ObjectTypeDefinition} for which the {@link PropertyDefinition} needs to be returned
     * @return Property definitions for the {@link ObjectTypeDefinition}
     */
    List<PropertyDefinition> getDefinitionsForType(ObjectTypeDefinition objectType);

    /**
     * Returns the property definition with specific id
     *
     * @param id The id of the property definition required
     * @return The property definition with id id
     */
    PropertyDefinition getDefinition(String id);

    /**
     * Created a new property definition
     *
     * @param definition Property definition to be persisted
     */
    void createPropertyDefinition(final PropertyDefinition definition);
}
