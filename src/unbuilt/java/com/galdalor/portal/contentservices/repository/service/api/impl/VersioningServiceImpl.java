/*
 * Implements document versioning on top of the object service, relationship service and object
 * DAO: listing a version series, check-out, check-in, cancelling a check-out, creating versions
 * and reverting to an earlier version. Check-in gives the current document a fresh random id and
 * marks it as an old version. It then creates the new latest version under the original object id,
 * so that id always points at the latest version. Structured-content relationships from the old
 * document are re-pointed to the demoted copy. When the content is reused, fresh relationship
 * copies are created and their ids are rewritten inside the content text. Revert builds on the
 * same steps, either updating the latest version in place or creating a new version and loading
 * the older content into it.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.ContentStream;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.Properties;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.data.PropertyData;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.Action;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.BaseTypeId;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.enums.RelationshipDirection;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import com.galdalor.portal.contentservices.chemistry.opencmis.commons.spi.Holder;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.ObjectTypeDefinition;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RelationshipData;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.protocol.cmis.typemapper.CmisMapper;
import com.galdalor.portal.contentservices.repository.service.api.ObjectService;
import com.galdalor.portal.contentservices.repository.service.api.RelationshipService;
import com.galdalor.portal.contentservices.repository.service.api.VersioningService;
import com.galdalor.portal.contentservices.repository.util.CmisUtils;
import com.galdalor.portal.contentservices.util.VersionComparator;
import com.galdalor.portal.contentservices.util.VersionUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VersioningServiceImpl implements VersioningService {

    /**
     * Shared by all calls; the comparator reads version properties, so each object must have its
     * properties initialized before sorting.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VersioningServiceImpl.class);

    private static final VersionComparator VERSION_COMPARATOR = new VersionComparator();

    /**
     * These three collaborators are injected through the setters at the end of the class and must
     * be set before any service method runs.
     */
    private ObjectService objectService;
    private RelationshipService relationshipService;
    private ObjectDataDao objectDataDao;

    @Override
    public List<RepositoryObject> getAllVersions(final String repositoryId, final String versionSeriesId,
            final String filter, final Boolean includeAllowableActions) {
        // Fetches every stored object of the series, sorts them with the version comparator and
        // initializes each one's properties for the caller. The filter set holds the single filter
        // string passed in, which may be null.
        List<RepositoryObject> allVersions = objectDataDao.findByVersionSeriesId(repositoryId, versionSeriesId);
        Set<String> filters = new HashSet<>();
        filters.add(filter);

        // initialize all properties first so the comparator can read them
        for (RepositoryObject version : allVersions) {
            version.initializeProperties(null, includeAllowableActions);
        }

        allVersions.sort(VERSION_COMPARATOR);

        for (RepositoryObject version : allVersions) {
            // The second pass re-initializes each version with the caller's filter, so the
            // returned objects expose only the requested properties, while sorting still saw them
            // all.
            version.initializeProperties(filters, includeAllowableActions);
        }

        return allVersions;
    }

    @Override
    public void checkOut(final String repositoryId, final String objectId) {
        RepositoryObject objectData = objectService.getObjectByObjectId(repositoryId, objectId, null, null);
        checkOut(objectData);
    }

    @Override
    public void checkOut(final RepositoryObject repositoryObject) {
        // Checks run in a fixed order, each with its own exception type: versionable, not already
        // checked out, latest version, then the CAN_CHECK_OUT allowable action.
        if (!repositoryObject.isVersionable()) {
            LOGGER.warn("Object with [objectId:{}] cannot be versioned.", repositoryObject.getId());
            throw new CmisConstraintException("Object with [objectId:" + repositoryObject.getId() + "] cannot be versioned.");
        }

        Map<String, PropertyData<?>> properties = repositoryObject.getProperties().getProperties();
        // Either the document's own checked-out state or the series-wide flag blocks a new
        // check-out; a missing flag counts as false.
        Boolean vseriedCheckedOut = CmisMapper.getBooleanPropertyOrFalse(properties, "cmis:isVersionSeriesCheckedOut");

        if (CmisMapper.isDocumentCheckedOut(repositoryObject) || vseriedCheckedOut) {
            LOGGER.error("Object with id = {} is already checked out", repositoryObject.getId());
            throw new CmisUpdateConflictException("Already checked out");
        }
        if (!repositoryObject.isLatestVersion()) {
            LOGGER.error("Checking out failed because the object with id = {} is not the latest "
                                 + "version of the document", repositoryObject.getId());
            throw new CmisVersioningException("Can only check out the latest version of a "
                                                       + "versionable document");
        }
        if (!repositoryObject.getAllowableActions().getAllowableActions().contains(Action.CAN_CHECK_OUT)) {
            LOGGER.error("Checking out of the object with id = {} is not allowed.", repositoryObject.getId());
            throw new CmisInvalidArgumentException("Cannot checkout, verify the allowed actions on this object");
        }

        // Each check-out value is written twice, once into the stored content property data and
        // once into the CMIS property map, so the persisted data and the in-memory view agree.
        Map<String, ContentPropertyData> contentProperties = CmisMapper.getPropertiesData(repositoryObject.getPropertyData());

        CmisMapper.setPropertyValue(contentProperties, "cmis:isVersionSeriesCheckedOut", Boolean.TRUE.toString());
        CmisMapper.setProperty(properties, "cmis:isVersionSeriesCheckedOut", Boolean.TRUE.toString());
        CmisMapper.setPropertyValue(contentProperties, "cmis:versionSeriesCheckedOutId", repositoryObject.getId());
        CmisMapper.setProperty(properties, "cmis:versionSeriesCheckedOutId", repositoryObject.getId());
        CmisMapper.setPropertyValue(contentProperties, "cmis:versionSeriesCheckedOutBy", CmisMapper.retrieveUsernameFromContextOrDefault());
        CmisMapper.setProperty(properties, "cmis:versionSeriesCheckedOutBy", CmisMapper.retrieveUsernameFromContextOrDefault());

        // Persists the object with its check-out properties through the DAO.
        objectDataDao.create(repositoryObject);
    }

    @Override
    public String checkIn(final String repositoryId, final String objectId, final Boolean major, final Properties properties,
            final ContentStream contentStream, final String checkinComment) {
        RepositoryObject existingDocument = objectService.getObjectByObjectId(repositoryId, objectId, null, null);
        return checkIn(repositoryId, existingDocument, major, properties, contentStream, checkinComment, false);
    }

    @Override
    public String checkIn(final String repositoryId, final RepositoryObject existingDocument, final Boolean major, final Properties properties,
            final ContentStream contentStream, final String checkinComment, final boolean fromImport) {
        ObjectTypeDefinition definition = existingDocument.getObjectTypeDefinition();

        // A type that forbids content streams rejects a supplied stream before anything is
        // changed.
        if (definition.getContentStreamAllowed() == ContentStreamAllowed.NOTALLOWED && contentStream != null) {
            LOGGER.error("Stream is not supported for {}.", definition.getId());
            throw new CmisStreamNotSupportedException("Stream not supported for " + definition.getId());
        }

        // Captured before demotion, because demoteAsOldVersion gives the existing document a new
        // random id, and the new latest version is created under this original id.
        String nonChangeableId = existingDocument.getId();

        // Looked up by the original id while it still belongs to the current document; afterwards
        // the id is reassigned.
        List<RepositoryRelationship> existingDocumentRelationships = relationshipService.getRelationships(repositoryId, nonChangeableId,
                RelationshipType.STRUCTURED_CONTENT, RelationshipDirection.SOURCE);

        List<RelationshipCopy> relationshipCopies = Collections.emptyList();

        // With no new stream, the old content is reused, so each relationship gets a copy with a
        // new id. For example, relationship r1 from document A to target T yields a copy with new
        // id n1 that still points to T.
        if (contentStream == null) {
            // in case there is no new content stream, we need to copy the existing, along with the relationships
            // since the relationships will be demoted later on
            relationshipCopies = createRelationshipCopies(existingDocumentRelationships);
        }

        // Order matters: the document is demoted and renamed and its relationships are re-pointed
        // to it, then the new version reuses the original id. In the example, A is renamed to a
        // random id X, r1 now starts at X, and the new version is created as A.
        demoteAsOldVersion(existingDocument, major);
        demoteExistingRelationships(existingDocumentRelationships, existingDocument);

        String newIdForOldVersion = existingDocument.getId();

        createCheckedInVersion(repositoryId, existingDocument, relationshipCopies, major, properties, contentStream, checkinComment, nonChangeableId, fromImport);

        // Returns the new id of the demoted old version, X in the example, not the id of the
        // latest version.
        return newIdForOldVersion;
    }

    private void demoteAsOldVersion(final RepositoryObject existingDocument, final Boolean major) {
        // Remove checked out properties
        Map<String, ContentPropertyData> contentProperties = CmisMapper.getPropertiesData(existingDocument.getPropertyData());
        // Runs before the id change and before createCheckedInVersion copies these properties, so
        // a series id and label assigned here are inherited by the new version.
        setVersionPropertiesToOldVersion(existingDocument, contentProperties);
        removeCheckoutProperties(existingDocument, contentProperties);
        resetLatestVersionProperties(existingDocument, contentProperties, major);

        // change the object id of the document, since it is no longer the latest version, and
        // we need to create a new document with the same object id
        String newObjectId = UUID.randomUUID().toString();
        objectService.changeObjectId(existingDocument, newObjectId);

        // Flushed immediately so the renamed old version is stored before createDocument inserts a
        // new object with the original id.
        objectDataDao.update(existingDocument);
        objectDataDao.flush();
    }

    private void demoteExistingRelationships(final List<RepositoryRelationship> relationships, final RepositoryObject sourceObject) {
        // Each relationship found by the old id is updated to start at the demoted document, which
        // now carries the new random id.
        for (RepositoryRelationship relationship : relationships) {
            RelationshipData relationshipToUpdate = relationship.getStorableData();
            relationshipService.updateSourceObjectId(relationshipToUpdate.getId(), sourceObject);
        }
    }

    private RepositoryObject createCheckedInVersion(final String repositoryId, final RepositoryObject existingDocument,
            final List<RelationshipCopy> relationshipCopies, final Boolean major, final Properties properties, final ContentStream contentStream,
            final String checkinComment, final String nonChangeableId, final boolean fromImport) {

        ContentStream nextVersionContentStream = null;

        // obtain the content stream that will be used for the new version
        if (existingDocument.getObjectTypeDefinition().getContentStreamAllowed() != ContentStreamAllowed.NOTALLOWED) {
            if (contentStream != null) { // a new content stream, use it -> the relationshipCopies list will be empty when there is a content stream
                nextVersionContentStream = contentStream;
            } else { // no content stream, reuse the old value and replace existing relationships with the copies
                nextVersionContentStream = getContentStream(existingDocument);

                // The old content still mentions the original relationship ids;
                // replaceRelationships swaps in the copies' new ids, so the reused content matches
                // the relationships created below. In the example, r1 becomes n1.
                if (nextVersionContentStream != null && !relationshipCopies.isEmpty()) {
                    InputStream stream = replaceRelationships(nextVersionContentStream.getStream(), relationshipCopies);
                    nextVersionContentStream = CmisUtils.createContentStream(existingDocument, stream);
                }
            }
        }

        // Add checkin comment and promote new version
        PropertiesImpl propertiesToOverride = properties == null ? new PropertiesImpl() : (PropertiesImpl) properties;
        // A supplied Properties object is cast to PropertiesImpl and receives the comment
        // directly, so the caller's object is changed as well.
        propertiesToOverride.addProperty(new PropertyStringImpl("cmis:checkinComment", checkinComment));

        // Starts from the demoted document's properties, which are no longer checked out and are
        // marked as not latest. The caller's overrides are then merged over them.
        PropertiesImpl newDocumentProperties = new PropertiesImpl(existingDocument.getProperties().getPropertyList());

        CmisMapper.mergeProperties(newDocumentProperties, propertiesToOverride);

        // The copied label is the old version's label, so the next label is computed from it, and
        // the latest-version flags cleared during demotion are set again.
        promoteAsNewVersion(newDocumentProperties, major);

        // Created in the same parent folder under nonChangeableId, so the latest version keeps the
        // id callers already know.
        RepositoryObject latestVersion = objectService.createDocument(repositoryId, newDocumentProperties.getProperties(), nextVersionContentStream,
                existingDocument.getParent().getId(), nonChangeableId);

        // With a new content stream, relationshipCopies is empty and no relationships are added to
        // the new version.
        for (RelationshipCopy copy : relationshipCopies) {
            // On import we want to update the relationships, and not insert the copies, i.e. update sourceObjectId, not insert.
            // If the source is the same, update it, instead of inserting a copy and removing the same original
            // but keep the targetObject and targetRepo
            if (isSourceTheSameCheck(copy, latestVersion) && fromImport) {
                relationshipService.updateSourceObjectId(copy.originalRelationshipId, latestVersion);
            } else {
                relationshipService.createRelationship(copy.newRelationshipId, latestVersion, copy.targetRepositoryId, copy.targetObjectId,
                        RelationshipType.STRUCTURED_CONTENT);
            }
        }

        return latestVersion;
    }

    private boolean isSourceTheSameCheck(final RelationshipCopy copy, final RepositoryObject latestVersion) {
        // Loads the stored original relationship. It is true only when its source object id field
        // equals the new version's id, its target object and repository match the copy, its loaded
        // source object has a different id, and its type is structured content.
        RelationshipData existingRelationship = relationshipService.getRelationship(copy.originalRelationshipId);
        return existingRelationship.getSourceObjectId().equals(latestVersion.getId()) && existingRelationship.getTargetObjectId()
                .equals(copy.targetObjectId) && existingRelationship.getTargetRepositoryId().equals(copy.targetRepositoryId) && !existingRelationship
                .getSourceObject().getId().equals(latestVersion.getId()) && existingRelationship.getRelationshipType() == RelationshipType.STRUCTURED_CONTENT;
    }

    /**
     * Used by revertContent, where the relationships to copy belong to an older version rather
     * than the document being checked in.
     */
    private List<RelationshipCopy> createRelationshipCopies(final String repositoryId, final String documentId) {
        List<RepositoryRelationship> existingDocumentRelationships = relationshipService.getRelationships(repositoryId, documentId,
                RelationshipType.STRUCTURED_CONTENT, RelationshipDirection.SOURCE);

        return createRelationshipCopies(existingDocumentRelationships);
    }

    private List<RelationshipCopy> createRelationshipCopies(final List<RepositoryRelationship> relationships) {
        List<RelationshipCopy> relationshipCopies = new ArrayList<>();

        for (RepositoryRelationship relationship : relationships) {
            // The copy keeps the original id so its occurrences in content can be found, and
            // generates a new id for the relationship created later.
            relationshipCopies.add(new RelationshipCopy(relationship.getId(), relationship.getTargetRepositoryId(), relationship.getTargetObjectId()));
        }

        return relationshipCopies;
    }

    @Override
    public void cancelCheckOut(final RepositoryObject object) {
        // Only versionable documents can cancel a check-out; other base types or non-versionable
        // objects raise a constraint error.
        if (object.getBaseTypeId() != BaseTypeId.CMIS_DOCUMENT || !object.isVersionable()) {
            LOGGER.warn("Object with [objectId:{}] cannot be versioned.", object.getId());
            throw new CmisConstraintException("Object [objectId:" + object.getId() + "] cannot be versioned");
        }

        if (!CmisMapper.isDocumentCheckedOut(object)) {
            LOGGER.warn("Object with [objectId:{}] is not checked out.", object.getId());
            throw new CmisUpdateConflictException("Object with [objectId:" + object.getId() + "] is not checked out.");
        }

        // Resets the checked-out flag to false and clears the checked-out id, in both the property
        // map and the stored content properties.
        removeCheckoutProperties(object, CmisMapper.getPropertiesData(object.getPropertyData()));

        objectDataDao.create(object);
    }

    private void setVersionPropertiesToOldVersion(final RepositoryObject object, final Map<String, ContentPropertyData> contentProperties) {
        // Objects already in a series keep their series id and label. Others get a new random
        // series id and, when unlabelled, the label "1.0" before becoming an old version.
        if (object.getVersionSeriesId() != null) { // already part of a version series
            return;
        }

        CmisMapper.setProperty(object.getProperties().getProperties(), contentProperties, "cmis:versionSeriesId", UUID.randomUUID().toString());
        if (object.getVersionLabel() == null) { // document may not have a version label
            CmisMapper.setProperty(object.getProperties().getProperties(), contentProperties, "cmis:versionLabel", "1.0");
        }
    }

    private void removeCheckoutProperties(final RepositoryObject object, final Map<String, ContentPropertyData> contentProperties) {
        // A null value clears the checked-out id.
        CmisMapper.setProperty(object.getProperties().getProperties(), contentProperties, "cmis:isVersionSeriesCheckedOut", Boolean.FALSE.toString());
        CmisMapper.setProperty(object.getProperties().getProperties(), contentProperties, "cmis:versionSeriesCheckedOutId", null);
    }

    private void promoteAsNewVersion(final PropertiesImpl newDocumentProperties, final Boolean major) {
        // VersionUtil.nextVersion derives the next label from the current one and the major flag.
        // isLatestMajorVersion and isMajorVersion both follow the major flag, while
        // isLatestVersion is always set true.
        newDocumentProperties.replaceProperty(new PropertyStringImpl("cmis:versionLabel",
                VersionUtil.nextVersion((String) newDocumentProperties.getProperties().get("cmis:versionLabel").getFirstValue(), major)));
        newDocumentProperties.replaceProperty(new PropertyBooleanImpl("cmis:isLatestVersion", Boolean.TRUE));
        newDocumentProperties.replaceProperty(new PropertyBooleanImpl("cmis:isLatestMajorVersion", major));
        newDocumentProperties.replaceProperty(new PropertyBooleanImpl("cmis:isMajorVersion", major));
    }

    private void resetLatestVersionProperties(final RepositoryObject document, final Map<String, ContentPropertyData> contentProperties,
            final Boolean major) {
        // The demoted document is never the latest version afterwards. It loses
        // isLatestMajorVersion only on a major check-in, because only then does the new version
        // take that role.
        CmisMapper.setProperty(document.getProperties().getProperties(), contentProperties, "cmis:isLatestVersion", Boolean.FALSE.toString());

        if (major) {
            CmisMapper.setProperty(document.getProperties().getProperties(), contentProperties, "cmis:isLatestMajorVersion",
                    Boolean.FALSE.toString());
        }
    }

    @Override
    public void deleteObjectOrCancelCheckOut(final String repositoryId, final String objectId) {
        RepositoryObject object = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        // A checked-out document has its check-out cancelled rather than being deleted; every
        // other object is deleted.
        if (CmisMapper.isDocument(object) && CmisMapper.isDocumentCheckedOut(object)) {
            cancelCheckOut(object);
        } else {
            objectService.deleteObject(object);
        }
    }

    @Override
    public void revertVersion(final String repositoryId, final String revertVersionId, String versionLabel, final boolean isGeneratedContent) {
        // An empty or null label means reverting to the version identified by revertVersionId; a
        // non-empty label picks the version by label later on.
        RepositoryObject versionToRevertTo = objectService.getObjectByObjectId(repositoryId, revertVersionId, null, Boolean.TRUE);
        if (versionToRevertTo == null) {
            LOGGER.error("Version to revert of the object with id {} was not found during version revert.", revertVersionId);
            throw new ContentNotFoundException("Could not find current version of content at path " + revertVersionId);
        }

        RepositoryObject latestVersion = objectService.getLatestObjectFromVersionSeriesId(versionToRevertTo.getVersionSeriesId(), null, true);
        if (latestVersion == null) {
            LOGGER.error("Latest version of the object at path = {} was not found during version revert.", revertVersionId);
            throw new ContentNotFoundException("Could not find latest version of content with object id " + revertVersionId);
        }

        // Non-versionable content is left unchanged and the call returns without an error.
        if (!latestVersion.isVersionable()) {
            LOGGER.debug("The object with id {} is not versionable, skipping", latestVersion.getId());
            return;
        }

        if (StringUtils.isEmpty(versionLabel)) {
            versionLabel = versionToRevertTo.getVersionLabel();
        }

        doRevertVersion(repositoryId, versionLabel, isGeneratedContent, versionToRevertTo, latestVersion);
    }

    private void doRevertVersion(final String repositoryId, final String versionLabel, final boolean isGeneratedContent, RepositoryObject versionToRevert, RepositoryObject latestVersion) {
        String nonChangeableId = latestVersion.getId();
        // Generated content is reverted in place: the latest version's properties and content are
        // overwritten without creating a new version.
        if (isGeneratedContent) {
            objectService.updateProperties(repositoryId, new Holder<>(nonChangeableId), null, prepareProperties(versionToRevert, latestVersion), false);
            revertContent(repositoryId, versionToRevert, latestVersion, nonChangeableId);
        } else {
            // The target is looked up again by label within the latest version's series, so a
            // label passed by the caller can select a different version than revertVersionId.
            versionToRevert = objectService.getObjectVersion(repositoryId, latestVersion.getVersionSeriesId(), versionLabel, null, Boolean.TRUE);
            //Create new version of the latest version (without content stream)
            createNewVersion(repositoryId, latestVersion.getId(), prepareProperties(versionToRevert, latestVersion), false);
            RepositoryObject createdVersion = objectService.getLatestObjectFromVersionSeriesId(latestVersion.getVersionSeriesId(), null, true);

            //perform move if needed
            if (!versionToRevert.getParent().getId().equals(latestVersion.getParent().getId())) {
                objectService.moveObject(repositoryId, createdVersion.getId(), versionToRevert.getParent().getId());
            }
            //upload content stream
            revertContent(repositoryId, versionToRevert, createdVersion, nonChangeableId);
        }
    }

    private void revertContent(final String repositoryId, final RepositoryObject versionToRevertTo, final RepositoryObject latestVersion, final String nonChangeableId) {
        // Relationships are copied from the version being reverted to, not from the current latest
        // version, so the restored content and its relationships belong together.
        List<RelationshipCopy> relationshipCopies = createRelationshipCopies(repositoryId, versionToRevertTo.getId());
        ContentStream versionToRevertContentStream = getContentStream(versionToRevertTo);

        ContentStream contentStream;
        // Without relationships the old stream is used unchanged; it may be null when the older
        // version has no content.
        if (relationshipCopies.isEmpty()) {
            contentStream = versionToRevertContentStream;
        } else {
            if (versionToRevertContentStream == null) {
                throw new NullPointerException("version to rever content stream is null");
            }
            // New relationship ids are written into the content, and a relationship with each new
            // id is created from the latest version to the same target. For example, r1 in the old
            // content becomes n1, and n1 links the latest version to T.
            InputStream stream = replaceRelationships(versionToRevertContentStream.getStream(), relationshipCopies);
            contentStream = CmisUtils.createContentStream(versionToRevertTo, stream);

            for (RelationshipCopy copy : relationshipCopies) {
                relationshipService.createRelationship(copy.newRelationshipId, latestVersion, copy.targetRepositoryId, copy.targetObjectId, RelationshipType.STRUCTURED_CONTENT);
            }
        }

        objectService.updateContent(repositoryId, nonChangeableId, null, contentStream, false);
    }

    private PropertiesImpl prepareProperties(final RepositoryObject versionToRevert, final RepositoryObject latestVersion) {
        // Takes every property of the older version and then overlays the identity and
        // version-state properties of the current latest version, so only the content-related
        // values go back in time.
        PropertiesImpl properties = new PropertiesImpl(versionToRevert.getProperties().getPropertyList());
        mergeForRevert(properties, latestVersion.getProperties());
        return properties;
    }

    @Override
    public RepositoryObject getObjectOfLatestVersion(final String versionSeriesId) {
        return objectService.getLatestObjectFromVersionSeriesId(versionSeriesId, null, true);
    }

    private void mergeForRevert(final PropertiesImpl revertProperties, final Properties currentProperties) {
        // The object id, label, latest flags, checked-out flag and comment stay those of the
        // current latest version.
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:objectId"));
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:versionLabel"));
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:isLatestVersion"));
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:isLatestMajorVersion"));
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:isVersionSeriesCheckedOut"));
        revertProperties.replaceProperty((PropertyData<?>) currentProperties.getProperties().get("cmis:checkinComment"));

        // The publish state is read from the current version but written into the reverted
        // property set, so the older version's state is kept unless the current one is published.
        PropertyStringImpl currentBbPublishState = (PropertyStringImpl) currentProperties.getProperties().get("bb:publishState");

        if (currentBbPublishState != null) {
            String publishState = (String) currentBbPublishState.getFirstValue();

            // If the state of current content is "published", then the revert should be "has modifications".
            // Otherwise the revert should inherit the publish state from the revert-to version.
            if (PublishStates.PUBLISHED.toString().equals(publishState)) {
                ((PropertyStringImpl) revertProperties.getProperties().get("bb:publishState")).setValue(PublishStates.HAS_MODIFICATIONS.toString());
            }
        }
    }

    private InputStream replaceRelationships(final InputStream inputStream, final List<RelationshipCopy> relationshipCopies) {
        try {
            // Reads the whole stream into memory as UTF-8 text. Each replaceAll call treats the
            // original id as a pattern and replaces every match with the new id, in list order.
            String contents = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

            for (RelationshipCopy relationshipCopy : relationshipCopies) {
                contents = contents.replaceAll(relationshipCopy.originalRelationshipId, relationshipCopy.newRelationshipId);
            }

            // Returns a fresh in-memory stream over the rewritten bytes; the input stream is fully
            // consumed here.
            return new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.debug("Exception while copying existing input stream.", e);
            // After a failed read, the stream may be partly consumed, so it cannot be stored.
            throw new UncheckedIOException(e);
        }
    }

    public void setRelationshipService(final RelationshipService relationshipService) {
        this.relationshipService = relationshipService;
    }

    public void setObjectService(final ObjectService objectService) {
        this.objectService = objectService;
    }

    public void setObjectDataDao(final ObjectDataDao objectDataDao) {
        this.objectDataDao = objectDataDao;
    }

    private ContentStream getContentStream(final RepositoryObject objectData) {
        ContentStream contentStream = null;
        try {
            // A CmisConstraintException from the object service means the object has no content,
            // so null is returned. An IOException becomes an UncheckedIOException and stops the
            // operation.
            contentStream = objectService.getContentStream(objectData.getRepositoryId(), objectData.getId());
        } catch (IOException e) {
            LOGGER.warn("IOException while reading content stream with id: {}", objectData.getId(), e);
            throw new UncheckedIOException(e);
        } catch (CmisConstraintException cce) {
            LOGGER.info("No content stream found for object {}", objectData.getId(), cce);
        }

        return contentStream;
    }

    @Override
    public void createNewVersion(final String repositoryId, final String objectId, Properties properties, final boolean fromImport) {
        RepositoryObject content = objectService.getObjectByObjectId(repositoryId, objectId, null, true);
        // Remembers whether the content was checked out, because check-in needs a checked-out
        // document and the original state is restored afterwards.
        boolean wasCheckedOut = CmisMapper.isDocumentCheckedOut(content);

        if (properties == null) {
            properties = new PropertiesImpl();
        }

        if (!wasCheckedOut) {
            checkOut(content);
        }

        // Always a major version, with the fixed comment "createVersion", and no stream, so the
        // existing content and relationship copies are reused.
        checkIn(repositoryId, content, Boolean.TRUE, properties, null, "createVersion", fromImport);

        if (wasCheckedOut) {
            // Checks out by objectId, which after checkIn identifies the new latest version, so an
            // existing check-out moves to the latest version.
            checkOut(repositoryId, objectId);
        }
    }

    /**
     * Describes one relationship to be recreated: the original id to find in content, a new random
     * id, and the target object and repository the new relationship points to.
     */
    private static class RelationshipCopy {
        final String newRelationshipId;
        final String originalRelationshipId;
        final String targetObjectId;
        final String targetRepositoryId;

        /**
         * The parameter order is original id, then target repository, then target object; a new
         * UUID is drawn for every copy, so two copies never share a new id.
         */
        RelationshipCopy(final String originalRelationshipId, final String targetRepositoryId, final String targetObjectId) {
            this.newRelationshipId = UUID.randomUUID().toString();
            this.originalRelationshipId = originalRelationshipId;
            this.targetRepositoryId = targetRepositoryId;
            this.targetObjectId = targetObjectId;
        }
    }
}
