/*
 * Reads CMIS property definitions, per object type or by query name, and creates new ones.
 */
package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.List;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

public interface PropertyDefinitionDao {

	List<PropertyDefinition> getDefinitionsForType(ObjectTypeDefinition pTypeDefinition);

	/**
	 * Called on every post-load of property data to attach its definition.
	 */
	PropertyDefinition getDefinition(String pQueryName);

	void createPropertyDefinition(PropertyDefinition pPropertyDefinition);
}
