/*
 * Creates, updates, deletes and reads relationships between repository objects through CMIS-style
 * operations. Each creation overload ends in the four-argument createRelationship, which resolves
 * ids to objects through repositoryFactory, validates and builds a RelationshipData in
 * createRelationshipData, persists it through relationshipDao, then checks the type and wraps the
 * record in a StructuredContentRelationship carrying a type definition from typeDefinitionService.
 * Read methods fetch records from the DAO and wrap them the same way. The three collaborators are
 * injected through setters and must be set before any method is called. Writes run in Spring
 * transactions; reads are readOnly and declare noRollbackFor Exception.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ObjectList;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.RelationshipTypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinition;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.IncludeRelationships;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.dao.RelationshipDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RelationshipDataImpl;
import com.galdalor.portal.contentservices.repository.protocol.cmis.impl.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.structuredcontent.relationship.StructuredContentRelationship;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.server.support.TypeValidator;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

/**
 * Only STRUCTURED_CONTENT relationships are returned by the create and update paths; other types
 * end in CmisNotSupportedException.
 */
public class RelationshipServiceImpl implements RelationshipService {

	/**
	 * Resolves a repository id to the service that loads objects from that repository; null until
	 * setRepositoryFactory is called.
	 */
	private RepositoryFactory repositoryFactory;
	/**
	 * Supplies type definitions by id, used both for validation and for wrapping results.
	 */
	private ObjectTypeDefinitionService typeDefinitionService;
	/**
	 * Persistence layer for RelationshipData records; every write and read goes through it.
	 */
	private RelationshipDao relationshipDao;

	@Transactional
	@Override
	public RepositoryRelationship createRelationship(RepositoryObject sourceObject, RepositoryObject targetObject,
			RelationshipType relationshipType) {
		// Delegates with a null relationship id, which is passed unchanged to
		// RelationshipDataImpl.newInstance.
		return createRelationship(null, sourceObject, targetObject, relationshipType);
	}

	@Override
	@Transactional
	public RepositoryRelationship createRelationship(String relationshipId, RepositoryObject sourceObject,
			String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {

		// If this lookup yields null, createRelationshipData rejects it with a "Target object is
		// missing" error.
		RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId)
				.getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);

		return createRelationship(relationshipId, sourceObject, targetObject, relationshipType);
	}

	@Override
	@Transactional
	public RepositoryRelationship createRelationship(Properties properties) {
		// Runs before any value is read, so a null property set, a missing object type or a
		// missing target repository id fails here with CmisInvalidArgumentException.
		validateRelationshipProperties(properties);

		// The relationship id is optional; if absent, null is passed on.
		String relationshipId = CmisMapper.getStringProperty(properties, "cmis:objectId");

		String sourceRepositoryId = CmisMapper.getStringProperty(properties, "bb:sourceRepositoryId");
		String sourceId = CmisMapper.getStringProperty(properties, "cmis:sourceId");

		String targetRepositoryId = CmisMapper.getStringProperty(properties, "bb:targetRepositoryId");
		String targetObjectId = CmisMapper.getStringProperty(properties, "cmis:targetId");

		// The object type id doubles as the relationship type, so the same string that passed
		// validation selects the enum value.
		RelationshipType relationshipType = RelationshipType.fromValue(CmisMapper.getStringProperty(properties,
				"cmis:objectTypeId"));

		// Delegates to the id-based overload, which loads both endpoints.
		return createRelationship(relationshipId, sourceRepositoryId, sourceId, targetRepositoryId, targetObjectId,
				relationshipType);
	}

	@Override
	@Transactional
	public RepositoryRelationship createRelationship(String relationshipId, String sourceRepositoryId,
			String sourceObjectId, String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {

		// Source and target may live in different repositories, so each is loaded through the
		// service for its own repository id.
		RepositoryObject sourceObject = repositoryFactory.getRepositoryService(sourceRepositoryId)
				.getObjectByObjectId(sourceObjectId, null, IncludeRelationships.NONE, false);
		RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId)
				.getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);

		return createRelationship(relationshipId, sourceObject, targetObject, relationshipType);
	}

	@Override
	@Transactional
	public RepositoryRelationship createRelationship(String relationshipId, RepositoryObject sourceObject,
			RepositoryObject targetObject, RelationshipType relationshipType) {
		// All argument checks happen before the DAO is touched.
		RelationshipData relationshipData = createRelationshipData(relationshipId, sourceObject, targetObject,
				relationshipType, "create");

		relationshipDao.create(relationshipData);

		// Any type other than STRUCTURED_CONTENT ends here in CmisNotSupportedException.
		if (RelationshipType.STRUCTURED_CONTENT != relationshipType) {
			throw new CmisNotSupportedException("Unsupported relationship type " + relationshipType);
		}

		// Checks that the source and target object types are allowed by the relationship type
		// definition, and reuses that definition for the returned wrapper.
		TypeDefinition relationshipTypeDefinition = validateRelationshipType(relationshipType, sourceObject,
				targetObject);
		return new StructuredContentRelationship(relationshipData, relationshipTypeDefinition);
	}

	@Override
	@Transactional
	public RepositoryRelationship updateRelationship(String relationshipId, RepositoryObject sourceObject,
			String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {

		// isBlank rejects null, empty and whitespace-only values, so an id of "  " fails just like
		// a null id.
		if (StringUtils.isBlank(relationshipId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Relationship ID is missing.");
		}
		if (StringUtils.isBlank(targetRepositoryId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Target repository ID is missing.");
		}
		if (StringUtils.isBlank(targetObjectId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Target object ID is missing.");
		}

		RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId)
				.getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);

		// Same checks as creation; the word "update" is inserted into the error messages.
		RelationshipData relationshipData = createRelationshipData(relationshipId, sourceObject, targetObject,
				relationshipType, "update");

		relationshipDao.update(relationshipData);

		if (RelationshipType.STRUCTURED_CONTENT != relationshipType) {
			throw new CmisNotSupportedException("Unsupported relationship type " + relationshipType);
		}

		TypeDefinition relationshipTypeDefinition = validateRelationshipType(relationshipType, sourceObject, targetObject);
		return new StructuredContentRelationship(relationshipData, relationshipTypeDefinition);
	}

	@Override
	@Transactional
	public void updateSourceObjectId(String relationshipId, RepositoryObject sourceObject) {
		// No validation happens here; the id and source object go straight to the DAO.
		relationshipDao.updateSourceObjectId(relationshipId, sourceObject);
	}

	@Override
	@Transactional
	public void deleteRelationship(RepositoryRelationship relationship) {
		// Deletion works on the relationship's storable record rather than on the wrapper.
		RelationshipData data = relationship.getStorableData();
		relationshipDao.delete(data);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = { Exception.class })
	public List<RepositoryRelationship> getRelationships(String repositoryId, String sourceId,
			RelationshipType relationshipType, RelationshipDirection relationshipDirection) {

		// The result is never null: when the DAO returns null or no records, an empty list is
		// returned.
		List<RepositoryRelationship> relationships = Lists.newArrayList();

		List<RelationshipData> relationshipsData = relationshipDao.getRelationships(repositoryId, sourceId,
				relationshipType, relationshipDirection);

		// The type definition is looked up once and shared by every wrapper; relationshipType must
		// not be null, since value() is called on it.
		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipType.value());

		if (relationshipsData != null) {
			for (RelationshipData relationshipData : relationshipsData) {
				relationships.add(new StructuredContentRelationship(relationshipData, typeDefinition
						.getTypeDefinition()));
			}

		}

		return relationships;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = { Exception.class })
	public RepositoryRelationship getRelationship(String sourceRepositoryId, String sourceId,
			String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {

		// Matches on both endpoints' repository and object ids plus the type.
		RelationshipData relationshipData = relationshipDao.getRelationship(sourceRepositoryId, sourceId,
				targetRepositoryId, targetObjectId, relationshipType);

		// The definition is fetched even when no record matches.
		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipType.value());

		if (relationshipData != null) {

			return new StructuredContentRelationship(relationshipData, typeDefinition.getTypeDefinition());

		}

		// Unlike the by-id overload, a missing match returns null instead of throwing.
		return null;
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = { Exception.class })
	public RepositoryRelationship getRelationship(String relationshipId) {

		RelationshipData relationshipData = relationshipDao.getRelationship(relationshipId);

		if (relationshipData == null) {
			// Absence is an error here, so callers always receive a relationship or an exception.
			throw new CmisObjectNotFoundException("Relationship with ID " + relationshipId + " could not be found.");
		}

		// The type comes from the stored record, since the caller supplies only the id.
		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipData
				.getRelationshipType().value());
		return new StructuredContentRelationship(relationshipData, typeDefinition.getTypeDefinition());
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = { Exception.class })
	public ObjectList getObjectRelationships(String repositoryId, String sourceId,
			Boolean includeSubRelationshipTypes, RelationshipDirection relationshipDirection, String typeId,
			String filter, Boolean includeAllowableActions, BigInteger maxItems, BigInteger skipCount) {

		// Looked up before the option checks, so an unknown typeId fails in the type service
		// before unsupported options are reported.
		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(typeId);
		// Unsupported options are rejected before any DAO query runs.
		validateParameterValuesSupported(includeSubRelationshipTypes, includeAllowableActions, filter, maxItems,
				skipCount);

		// typeId is converted to the enum, so it must name a RelationshipType value.
		List<RepositoryRelationship> relationships = getRelationships(repositoryId, sourceId,
				RelationshipType.fromValue(typeId), relationshipDirection);

		ObjectListImpl resultList = new ObjectListImpl();
		List<ObjectData> structuredContentRelationships = Lists.newArrayListWithCapacity(relationships.size());
		for (RepositoryRelationship relationship : relationships) {
			// Each result is wrapped again, this time as ObjectData, using the definition looked
			// up from typeId.
			structuredContentRelationships.add(new StructuredContentRelationship(relationship, typeDefinition
					.getTypeDefinition()));
		}
		resultList.setObjects(structuredContentRelationships);
		// With no paging, numItems equals the list size; three relationships give numItems 3.
		resultList.setNumItems(BigInteger.valueOf(structuredContentRelationships.size()));
		return resultList;
	}

	/**
	 * Setter used for injection; with the other two setters, it must run before the service is
	 * used.
	 */
	public void setRelationshipDao(RelationshipDao relationshipDao) {
		this.relationshipDao = relationshipDao;
	}

	public void setRepositoryFactory(RepositoryFactory repositoryFactory) {
		this.repositoryFactory = repositoryFactory;
	}

	public void setObjectTypeDefinitionService(ObjectTypeDefinitionService typeDefinitionService) {
		this.typeDefinitionService = typeDefinitionService;
	}

	/**
	 * Checks run in order (source, target, type, then target version), and the first failure wins;
	 * e.g. action "update" with a null source gives "Cannot update relationship. Source object is
	 * missing."
	 */
	private RelationshipData createRelationshipData(String relationshipId, RepositoryObject sourceObject,
			RepositoryObject targetObject, RelationshipType relationshipType, String action) {
		if (sourceObject == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Source object is missing.");
		}
		if (targetObject == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Target object is missing.");
		}
		if (relationshipType == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Relationship type is missing.");
		}

		// The target must be the latest version of its object; older versions are refused.
		if (!targetObject.isLatestVersion()) {
			throw new CmisInvalidArgumentException("Cannot " + action
					+ " relationship. Relationship target object should be the latest version");
		}

		return RelationshipDataImpl.newInstance(relationshipId, sourceObject, targetObject, relationshipType);
	}

	private void validateRelationshipProperties(Properties properties) {
		// Guards both the container and its property map, since the map is read directly below.
		if (properties == null || properties.getProperties() == null) {
			throw new CmisInvalidArgumentException("Cannot create relationship. Properties are missing.");
		}

		// check type
		String typeId = getRequiredPropertyValue("cmis:objectTypeId", properties);
		// An unknown or undefined type fails here, before the individual property values are
		// validated against that definition by TypeValidator.
		TypeDefinition typeDefinition = getRelationshipTypeDefinition(RelationshipType.fromValue(typeId));
		TypeValidator.validateProperties(typeDefinition, properties, true);

		// Only the presence of the target repository id matters here; createRelationship reads the
		// value again.
		getRequiredPropertyValue("bb:targetRepositoryId", properties);
	}

	private void validateParameterValuesSupported(Boolean includeSubRelationshipTypes,
			Boolean includeAllowableActions, String filter, BigInteger maxItems, BigInteger skipCount) {
		// Boolean.TRUE.equals treats null the same as false, so only an explicit true is rejected.
		if (Boolean.TRUE.equals(includeSubRelationshipTypes)) {
			throw new CmisNotSupportedException("Sub relationship types are not supported.");
		}
		if (Boolean.TRUE.equals(includeAllowableActions)) {
			throw new CmisNotSupportedException("Including allowable actions is not supported");
		}
		if (filter != null) {
			throw new CmisNotSupportedException("Filtering of relationships is not supported.");
		}
		// Either value alone triggers the error; maxItems 10 with a null skipCount still throws.
		if (maxItems != null || skipCount != null) {
			throw new CmisNotSupportedException("Paging is not supported, both maxItems and skipCount must be null.");
		}
	}

	private RelationshipTypeDefinition validateRelationshipType(RelationshipType relationshipType,
			RepositoryObject sourceObject, RepositoryObject targetObject) {
		// Returns the definition so callers can reuse it after the allowed-types check.
		RelationshipTypeDefinition typeDefinition = getRelationshipTypeDefinition(relationshipType);
		TypeValidator.validateAllowedRelationshipTypes(typeDefinition, sourceObject.getObjectTypeDefinition(),
				targetObject.getObjectTypeDefinition());
		return typeDefinition;
	}

	private RelationshipTypeDefinition getRelationshipTypeDefinition(RelationshipType relationshipType) {
		TypeDefinitionContainer relationshipDefinition = typeDefinitionService.getTypeById(relationshipType.value());
		// A container holding no definition means the type is not available in this repository.
		if (relationshipDefinition.getTypeDefinition() == null) {
			throw new CmisNotSupportedException("Relationship type " + relationshipType.value() + " is not supported.");
		}
		// The cast fails with a ClassCastException if the id names a definition that is not a
		// relationship type.
		return (RelationshipTypeDefinition) relationshipDefinition.getTypeDefinition();
	}

	private String getRequiredPropertyValue(String propertyName, Properties properties) {
		// Only the first value is read; a non-string value fails in the CharSequence cast below.
		PropertyData<?> property = properties.getProperties().get(propertyName);

		if (property == null || StringUtils.isBlank((CharSequence) property.getFirstValue())) {
			throw new CmisInvalidArgumentException("Cannot create relationship. Property " + propertyName
					+ " is missing");
		}

		return (String) property.getFirstValue();
	}
}
