/*
 * Declares the type-definition operations the repository uses on top of the OpenCMIS TypeManager
 * it extends: loading definitions, creating object and property definitions, and looking types up
 * by id or by base type. Results come either as CMIS containers or as the portal's own
 * ObjectTypeDefinition model, depending on the method.
 */
package com.galdalor.portal.contentservices.repository.service;

import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;

import java.io.IOException;
import java.math.BigInteger;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.server.support.TypeManager;

public interface ObjectTypeDefinitionService extends TypeManager {

	void loadObjectTypeDefinitions() throws IOException, JAXBException;
	
	void createPropertyDefinitions(List<PropertyDefinition> propertyDefinitions);

	PropertyDefinition createPropertyDefinition(PropertyDefinition propertyDefinition);

	ObjectTypeDefinition createObjectTypeDefinition(ObjectTypeDefinition objectTypeDefinition);

	ObjectTypeDefinition getRootTypeDefinition(BaseTypeId baseTypeId);

	TypeDefinitionContainer getTypeById(String typeId);

	ObjectTypeDefinition getObjectTypeDefinition(String typeId);

	List<PropertyDefinition> getPropertyDefinitionsForType(String typeId);

	ObjectTypeDefinition getDetailedBaseTypeDefinition(BaseTypeId baseTypeId);

	ObjectTypeDefinition getDetailedTypeDefinition(String typeId);

	String getBaseType(String typeId);

	/**
	 * Mirrors the CMIS getTypeDescendants parameters: a BigInteger depth and a boxed Boolean for
	 * including property definitions.
	 */
	List<TypeDefinitionContainer> getTypeDescendants(BigInteger depth, String typeId, Boolean includePropertyDefinitions);

    void computeHierarchy();
}
