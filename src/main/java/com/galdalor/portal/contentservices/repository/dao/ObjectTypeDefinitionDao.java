package com.galdalor.portal.contentservices.repository.dao;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.util.List;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;

public interface ObjectTypeDefinitionDao {

	/**
	 * Returns the root definition for a CMIS base type.
	 */
	ObjectTypeDefinition getRootTypeDefinition(BaseTypeId pBaseType);

	ObjectTypeDefinition getObjectTypeDefinition(String pTypeId);

	/**
	 * Detailed variants return the full definition, not only the type itself.
	 */
	ObjectTypeDefinition getDetailedTypeDefinition(String pTypeId); 
	
	void createTypeDefinition(ObjectTypeDefinition pTypeDefinition);
	
	/** Finds the type definition by its query name.
	 * @param pQueryName the query name specified in the type.
	 * @return the object type definition corresponding to the query name. */
	ObjectTypeDefinition getDetailedObjectTypeDefinitionAsPerQueryName(String pQueryName);
	
	List<ObjectTypeDefinition> getDetailedRootTypeDefinitions();
	
	List<ObjectTypeDefinition> getAllDetailedTypeDefinitions();
}
