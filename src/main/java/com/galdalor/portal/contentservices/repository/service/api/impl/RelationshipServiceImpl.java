/*
 * Creates, updates, deletes and loads CMIS relationships between repository objects, storing them
 * through a RelationshipDao and wrapping stored data as StructuredContentRelationship objects. The
 * creation overloads feed into one another: the Properties overload validates and extracts IDs,
 * the ID-based overloads resolve source and target objects through the RepositoryFactory, and each
 * ends in the object-based create, which builds RelationshipData, stores it, then checks the type
 * against the allowed source and target types. Type definitions come from the
 * ObjectTypeDefinitionService, keyed by the relationship type's value. The three collaborators are
 * injected through setters and must all be set before any service call.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.dao.RelationshipDao;
import com.galdalor.portal.contentservices.repository.domain.hibernate.impl.RelationshipDataImpl;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;
import com.galdalor.portal.contentservices.repository.protocol.cmis.RepositoryFactory;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.ObjectTypeDefinitionService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.structuredcontent.relationship.StructuredContentRelationship;
import com.google.common.collect.Lists;

import java.math.BigInteger;
import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.RelationshipTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinitionContainer;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ObjectListImpl;
import org.apache.chemistry.opencmis.server.support.TypeValidator;
import org.apache.commons.lang3.StringUtils;
import org.springframework.transaction.annotation.Transactional;

public class RelationshipServiceImpl implements RelationshipService {

	/**
	 * Resolves a repository service by ID so source and target objects can be loaded from their
	 * own repositories.
	 */
	private RepositoryFactory repositoryFactory;
	/**
	 * Supplies type definitions by type ID, used both for validation and for wrapping stored data.
	 */
	private ObjectTypeDefinitionService typeDefinitionService;
	/**
	 * Persists, updates, deletes and queries relationship data.
	 */
	private RelationshipDao relationshipDao;

	/**
	 * Delegates with a null relationship ID, which leaves the choice of ID to
	 * RelationshipDataImpl.newInstance.
	 */
	@Transactional
	@Override
	public RepositoryRelationship createRelationship(RepositoryObject sourceObject, RepositoryObject targetObject, RelationshipType relationshipType) {
		return createRelationship(null, sourceObject, targetObject, relationshipType);
	}

	@Transactional
	@Override
	public RepositoryRelationship createRelationship(String relationshipId, RepositoryObject sourceObject, String targetRepositoryId,
			String targetObjectId, RelationshipType relationshipType) {

		// The target is loaded in its own repository with a null filter and no relationships; the
		// log event passed marks a missing target repository.
		final RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId,
                LogEvents.ERROR.TARGET_REPO_MISSING_CREATE_RELATION).
				getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);
		return createRelationship(relationshipId, sourceObject, targetObject, relationshipType);
	}

	@Transactional
	@Override
	public RepositoryRelationship createRelationship(Properties properties) {
		// Validation runs before any property is read, so a missing type, source repository or
		// target repository fails here with CmisInvalidArgumentException before any repository is
		// contacted.
		validateRelationshipProperties(properties);
		// The relationship ID is optional here; only type and repository IDs are checked as
		// required by validateRelationshipProperties.
		final String relationshipId = CmisMapper.getStringProperty(properties, "cmis:objectId");
		final String sourceRepositoryId = CmisMapper.getStringProperty(properties, "bb:sourceRepositoryId");
		final String sourceId = CmisMapper.getStringProperty(properties, "cmis:sourceId");
		final String targetRepositoryId = CmisMapper.getStringProperty(properties, "bb:targetRepositoryId");
		final String targetObjectId = CmisMapper.getStringProperty(properties, "cmis:targetId");
		// The CMIS object type ID string is mapped to the RelationshipType enum, which drives the
		// later switch on supported types.
		final RelationshipType relationshipType = RelationshipType.fromValue(CmisMapper.getStringProperty(properties, "cmis:objectTypeId"));

		return createRelationship(relationshipId, sourceRepositoryId, sourceId, targetRepositoryId, targetObjectId, relationshipType);

	}

	/**
	 * Creates a relationship between a source and a target object.
	 *
	 * @param relationshipId
	 *            optional relationship ID
	 * @param sourceRepositoryId
	 *            source repository ID
	 * @param sourceObjectId
	 *            source object ID
	 * @param targetRepositoryId
	 *            target repository ID
	 * @param targetObjectId
	 *            target object ID
	 * @param relationshipType
	 *            relationship type (CMIS definition or extended type)
	 * @return "stored" relationship
	 * @throws CmisObjectNotFoundException
	 */

	@Transactional
	@Override
	public RepositoryRelationship createRelationship(String relationshipId, String sourceRepositoryId, String sourceObjectId,
			String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) throws CmisObjectNotFoundException {

		// The source is resolved first, so a failing source lookup stops the call before the
		// target repository is touched.
		final RepositoryObject sourceObject = repositoryFactory.getRepositoryService(sourceRepositoryId,
                LogEvents.ERROR.SOURCE_REPO_MISSING_CREATE_RELATION)
				.getObjectByObjectId(sourceObjectId, null, IncludeRelationships.NONE, false);

		final RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId,
                LogEvents.ERROR.TARGET_REPO_MISSING_CREATE_RELATION)
				.getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);

		return createRelationship(relationshipId, sourceObject, targetObject, relationshipType);
	}
	/**
	 * Creates a relationship between source and target objects.
	 *
	 * @param sourceObject
	 *            relationship source object
	 * @param targetObject
	 *            relationship target object
	 * @param relationshipType
	 *            relationship type
	 * @return relationship object
	 */
	@Transactional
	@Override
	public RepositoryRelationship createRelationship(String relationshipId, RepositoryObject sourceObject, RepositoryObject targetObject,
			RelationshipType relationshipType) {

		// All argument checks (null source, target or type, and the target being the latest
		// version) happen while building the data, before anything is stored.
		final RelationshipData relationshipData = createRelationshipData(relationshipId, sourceObject, targetObject, relationshipType,
				"create");

		// Storing happens before the type check below; the CMIS exceptions thrown afterwards are
		// unchecked, which under Spring's default rule marks the transaction for rollback.
		relationshipDao.create(relationshipData);
		// Only STRUCTURED_CONTENT yields a result; any other type reaches the default branch after
		// the data was already passed to the DAO.
		switch (relationshipType) {
		case STRUCTURED_CONTENT:
			// Checks that this relationship type allows the source and target object types, and
			// returns the definition the wrapper needs.
			final TypeDefinition relationshipTypeDefinition = validateRelationshipType(relationshipType, sourceObject, targetObject);
			return new StructuredContentRelationship(relationshipData, relationshipTypeDefinition);

		default:
			throw new CmisNotSupportedException("Unsupported relationship type " + relationshipType);
		}

	}

	@Transactional
	@Override
	public RepositoryRelationship updateRelationship(String relationshipId, RepositoryObject sourceObject, String targetRepositoryId, String targetObjectId, RelationshipType relationshipType) {

		// Unlike create, update needs an existing relationship ID; blank covers null, empty and
		// whitespace-only strings.
		if (StringUtils.isBlank(relationshipId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Relationship ID is missing.");
		}

		if (StringUtils.isBlank(targetRepositoryId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Target repository ID is missing.");
		}

		if (StringUtils.isBlank(targetObjectId)) {
			throw new CmisInvalidArgumentException("Cannot update relationship. Target object ID is missing.");
		}

		// The target is reloaded from its repository, so the stored relationship points at the
		// object as it currently is.
		final RepositoryObject targetObject = repositoryFactory.getRepositoryService(targetRepositoryId, LogEvents.ERROR.TARGET_REPO_MISSING_CREATE_RELATION).
				getObjectByObjectId(targetObjectId, null, IncludeRelationships.NONE, false);

		// The source object is not checked here; createRelationshipData rejects a null source with
		// a message naming the update action.
		final RelationshipData relationshipData = createRelationshipData(relationshipId, sourceObject, targetObject, relationshipType, "update");
		// Update follows the same order as create: store first, then validate the type and wrap
		// the result.
		relationshipDao.update(relationshipData);

		switch (relationshipType) {
		case STRUCTURED_CONTENT:
			final TypeDefinition relationshipTypeDefinition = validateRelationshipType(relationshipType, sourceObject, targetObject);
			return new StructuredContentRelationship(relationshipData, relationshipTypeDefinition);

		default:
			throw new CmisNotSupportedException("Unsupported relationship type " + relationshipType);
		}
	}

	/**
	 * Deletes relationship.
	 *
	 * @param relationship
	 *            target relationship
	 */
	@Transactional
	@Override
	public void deleteRelationship(RepositoryRelationship relationship) {
		// Deletion works on the storable data held by the wrapper, so the relationship must have
		// been loaded or created through this service.
		final RelationshipData data = relationship.getStorableData();
		relationshipDao.delete(data);
	}

	/**
	 * Loads relationships for given object ID.
	 *
	 * @param repositoryId
	 *            repository ID
	 * @param sourceId
	 *            source object ID
	 */
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	@Override
	public List<RepositoryRelationship> getRelationships(String repositoryId, String sourceId, RelationshipType relationshipType,
			RelationshipDirection relationshipDirection) {

		// An empty list is returned when the DAO finds nothing or returns null.
		final List<RepositoryRelationship> relationships = Lists.newArrayList();

		final List<RelationshipData> relationshipsData = relationshipDao.getRelationships(repositoryId, sourceId, relationshipType,
				relationshipDirection);

		// One type definition is looked up per call and shared by every wrapper built in the loop.
		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipType.value());
		if (relationshipsData != null) {
			for (RelationshipData relationshipData : relationshipsData) {
				// Each stored row is wrapped as a StructuredContentRelationship whatever type was
				// requested.
				relationships.add(new StructuredContentRelationship(relationshipData, typeDefinition.getTypeDefinition()));
			}
		}

		return relationships;
	}
	/**
	 * Loads single source-target relationships.
	 *
	 * @param sourceRepositoryId
	 *            source repository ID
	 * @param sourceId
	 *            source object ID
	 * @param targetRepositoryId
	 *            target repository ID
	 * @param targetObjectId
	 *            target object ID
	 * @param relationshipType
	 *            relationship type definition
	 */
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	@Override
	public RepositoryRelationship getRelationship(String sourceRepositoryId, String sourceId, String targetRepositoryId,
			String targetObjectId, RelationshipType relationshipType) {

		// Looks for the single relationship matching both ends and the type.
		RelationshipData relationshipData = relationshipDao.getRelationship(sourceRepositoryId, sourceId, targetRepositoryId, targetObjectId,
				relationshipType);

		TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipType.value());
		// A missing relationship yields null here, whereas the lookup by ID below throws instead.
		if (relationshipData != null) {
			return new StructuredContentRelationship(relationshipData, typeDefinition.getTypeDefinition());
		}

		return null;
	}

	/**
	 * Loads relationship for given relationship ID.
	 *
	 * @param relationshipId
	 *            relationship ID
	 */
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	@Override
	public RepositoryRelationship getRelationship(String relationshipId) {

		// Looks up by ID alone; the type is not known until the data is loaded.
		final RelationshipData relationshipData = relationshipDao.getRelationship(relationshipId);

		if (relationshipData == null) {
			throw new CmisObjectNotFoundException("Relationship with ID " + relationshipId + " could not be found.");
		}

		// The type definition is taken from the stored data's own relationship type, not from a
		// caller argument.
		final TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(relationshipData.getRelationshipType().value());

		return new StructuredContentRelationship(relationshipData, typeDefinition.getTypeDefinition());
	}

	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	@Override
	public ObjectList getObjectRelationships(String repositoryId, String sourceId, Boolean includeSubRelationshipTypes,
			RelationshipDirection relationshipDirection, String typeId, String filter, Boolean includeAllowableActions,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {

		// The requested typeId is resolved once; its definition is applied to every returned
		// object.
		final TypeDefinitionContainer typeDefinition = typeDefinitionService.getTypeById(typeId);

		// Unsupported options are rejected before any query, so a request with paging or a filter
		// never reaches the DAO.
		validateParameterValuesSupported(includeSubRelationshipTypes, includeAllowableActions, filter, maxItems, skipCount);

		// typeId is turned into a RelationshipType to query the DAO, so it must name a known
		// relationship type.
		final List<RepositoryRelationship> relationships = this.getRelationships(repositoryId, sourceId, RelationshipType.fromValue(typeId),
				relationshipDirection);

		final ObjectListImpl resultList = new ObjectListImpl();

		final List<ObjectData> structuredContentRelationships = Lists.newArrayListWithCapacity(relationships.size());

		for (RepositoryRelationship relationship : relationships) {
			// Each loaded relationship is wrapped again so it can be returned as CMIS ObjectData
			// carrying the typeId definition.
			structuredContentRelationships.add(new StructuredContentRelationship(relationship, typeDefinition.getTypeDefinition()));
		}

		resultList.setObjects(structuredContentRelationships);
		// Without paging, the item count equals the number of objects returned; for example three
		// stored relationships give numItems 3.
		resultList.setNumItems(BigInteger.valueOf(structuredContentRelationships.size()));

		return resultList;
	}

	/**
	 * Setter injection; must be called before any relationship is stored or loaded.
	 */
	public void setRelationshipDao(RelationshipDao relationshipDao) {
		this.relationshipDao = relationshipDao;
	}

	/**
	 * Setter injection; needed by every create and update path to resolve source and target
	 * objects.
	 */
	public void setRepositoryFactory(RepositoryFactory repositoryFactory) {
		this.repositoryFactory = repositoryFactory;
	}

	/**
	 * Setter injection; needed by every read, create and update path for type definitions.
	 */
	public void setObjectTypeDefinitionService(ObjectTypeDefinitionService typeDefinitionService) {
		this.typeDefinitionService = typeDefinitionService;
	}

	/**
	 * Checks run in a fixed order (source, target, type, target version), so with action "update"
	 * and no source the message is "Cannot update relationship. Source object is missing."
	 */
	private RelationshipData createRelationshipData(String relationshipId, RepositoryObject sourceObject, RepositoryObject targetObject,
			RelationshipType relationshipType, String action) {

		if (sourceObject == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Source object is missing.");
		}

		if (targetObject == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Target object is missing.");
		}

		if (relationshipType == null) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Relationship type is missing.");
		}

		// Relationships may only point at the latest version of the target; an older version is
		// rejected with the action named in the message.
		if (!targetObject.isLatestVersion()) {
			throw new CmisInvalidArgumentException("Cannot " + action + " relationship. Relationship target object should be the latest version");
		}

		return RelationshipDataImpl.newInstance(relationshipId, sourceObject, targetObject, relationshipType);
	}

	/**
	 * Guards the Properties-based create: required values must be present and non-blank, then the
	 * properties are checked against the relationship type definition.
	 */
	private void validateRelationshipProperties(Properties properties) {

		if (properties == null || properties.getProperties() == null) {
			throw new CmisInvalidArgumentException("Cannot create relationship. Properties are missing.");
		}

		// Look for required mandatory properties
		final String typeId = getRequiredPropertyValue("cmis:objectTypeId", properties);
		// The source repository ID is required up front even though the source object itself is
		// loaded later.
		final String sourceRepositoryId = getRequiredPropertyValue("bb:sourceRepositoryId", properties);
		// Fails with CmisNotSupportedException when the type ID has no registered definition,
		// before the property check runs.
		final TypeDefinition typeDefinition = getRelationshipTypeDefinition(sourceRepositoryId, RelationshipType.fromValue(typeId));
		// Check mandatory flags for all required property defs
		TypeValidator.validateProperties(typeDefinition, properties, true);

		// cmis:sourceId - no need to check, validated when object loaded
		// cmis:targetId - no need to check, validated when object loaded

		// Target repository is mandatory too
		getRequiredPropertyValue("bb:targetRepositoryId", properties);

	}

	/**
	 * Verifies that appropriate "parameter values" are supported.
	 * @param includeSubRelationshipTypes (parent relationship inheritance)
	 * @param includeAllowableActions capabilities for all allowed actions supported
	 * @param filter list of properties to return (or * for all)
	 * @param maxItems top row limit
	 * @param skipCount number of results to skip
	 */
	private void validateParameterValuesSupported(Boolean includeSubRelationshipTypes, Boolean includeAllowableActions, String filter, BigInteger maxItems, BigInteger skipCount) {

		// Null and FALSE both pass; only an explicit TRUE is rejected.
		if (includeSubRelationshipTypes != null && Boolean.TRUE.equals(includeSubRelationshipTypes)) {
			throw new CmisNotSupportedException("Sub relationship types are not supported.");
		}

		// As above, only an explicit TRUE for allowable actions is rejected.
		if (includeAllowableActions != null && Boolean.TRUE.equals(includeAllowableActions)) {
			throw new CmisNotSupportedException("Including allowable actions is not supported");
		}

		// Any non-null filter is rejected, including "*" or an empty string.
		if (filter != null) {
			throw new CmisNotSupportedException("Filtering of relationships is not supported.");
		}

		// Paging must be fully absent; for example maxItems 10 with skipCount null is still
		// rejected.
		if (maxItems != null || skipCount != null) {
			throw new CmisNotSupportedException("Paging is not supported, both maxItems and skipCount must be null.");
		}

	}

	/**
	 * Validates the given relationship type constraints.
	 */
	private RelationshipTypeDefinition validateRelationshipType(RelationshipType relationshipType, RepositoryObject sourceObject,
			RepositoryObject targetObject) {

		// The definition is fetched for the repository of the source object, the side the
		// relationship starts from.
		final RelationshipTypeDefinition typeDefinition = getRelationshipTypeDefinition(sourceObject.getRepositoryId(), relationshipType);

		TypeValidator
				.validateAllowedRelationshipTypes(typeDefinition, sourceObject.getObjectTypeDefinition(), targetObject.getObjectTypeDefinition());

		// The returned definition is the one already checked against the source and target object
		// types.
		return typeDefinition;
	}

	private RelationshipTypeDefinition getRelationshipTypeDefinition(String repositoryId, RelationshipType relationshipType) {

		// The definition is found by the enum's CMIS value, such as the string mapped from
		// cmis:objectTypeId.
		TypeDefinitionContainer relationshipDefinition = typeDefinitionService.getTypeById(relationshipType.value());

		// A container without a definition means the type is not registered, reported as not
		// supported rather than not found.
		if (relationshipDefinition.getTypeDefinition() == null) {
			throw new CmisNotSupportedException("Relationship type " + relationshipType.value() + " is not supported.");
		}

		// The cast requires the registered type to be a relationship type; any other definition
		// type fails with ClassCastException.
		return (RelationshipTypeDefinition) relationshipDefinition.getTypeDefinition();
	}

	private String getRequiredPropertyValue(String propertyName, Properties properties) {

		// Properties are keyed by their CMIS property ID, such as "cmis:objectTypeId".
		final PropertyData<?> property = properties.getProperties().get(propertyName);

		// The first value is cast to CharSequence, so a non-string first value fails with
		// ClassCastException; null, empty or whitespace-only values count as missing.
		if (property == null || StringUtils.isBlank((CharSequence) property.getFirstValue())) {
			throw new CmisInvalidArgumentException("Cannot create relationship. Property " + propertyName + " is missing");
		}

		// Only the first value is returned; any further values of a multi-valued property are
		// ignored.
		return (String) property.getFirstValue();
	}

}
