/*
 * Handles document versioning over the object service and object DAO. Check-out sets the
 * version-series checkout properties and persists the object. Check-in clears them, moves the
 * current document to a random UUID id, then creates the next latest version under the original id
 * from merged properties and content. Structured-content relationships are copied with fresh ids
 * that are also written into the text content, so references stay matched. Reverting either
 * updates the latest version in place or checks in a new version built from an older one and then
 * overwrites its content. createNewVersion wraps check-in with a check-out.
 */
package com.galdalor.portal.contentservices.repository.service.api.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.model.ContentPropertyData;
import com.galdalor.portal.contentservices.model.PublishStates;
import com.galdalor.portal.contentservices.model.RelationshipType;
import com.galdalor.portal.contentservices.model.RepositoryObject;
import com.galdalor.portal.contentservices.model.RepositoryRelationship;
import com.galdalor.portal.contentservices.repository.dao.ObjectDataDao;
import com.galdalor.portal.contentservices.repository.dao.RepositoryDefinitionDao;
import com.galdalor.portal.contentservices.repository.exception.ContentNotFoundException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents.ERROR;
import com.galdalor.portal.contentservices.repository.logging.LogEvents.WARN;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.ContentStreamAllowed;
import org.apache.chemistry.opencmis.commons.enums.RelationshipDirection;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConstraintException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisInvalidArgumentException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStreamNotSupportedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUpdateConflictException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisVersioningException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyBooleanImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;

public class VersioningServiceImpl implements VersioningService {
	private static final StrictLogger LOGGER = LoggerFactory.CS.logger(VersioningServiceImpl.class);
	/**
	 * One comparator instance, shared by every call of getAllVersions, orders the versions of a
	 * series.
	 */
	private static final VersionComparator VERSION_COMPARATOR = new VersionComparator();

	/**
	 * These collaborators are supplied through the setters near the end of the class. Each
	 * operation uses them without a null check, so they must be set before first use.
	 */
	private ObjectService objectService;
	private RelationshipService relationshipService;

	private ObjectDataDao objectDataDao;
	private RepositoryDefinitionDao repositoryDefinitionDao;

	@Override
	public List<RepositoryObject> getAllVersions(final String repositoryId, final String versionSeriesId,
			final String filter, final Boolean includeAllowableActions) {

		// Loads every stored version of the series. The list is sorted in place and returned, so
		// its order is the comparator's order.
		final List<RepositoryObject> allVersions = objectDataDao.findByVersionSeriesId(repositoryId,
				versionSeriesId);

		// The caller's filter string goes into the set as one entry and is not split. A null
		// filter gives a set that holds null, not an empty set.
		final Set<String> filters = new HashSet<String>();
		filters.add(filter);
		// Properties are built with a null filter before sorting, so the comparator works on that
		// pass's properties rather than the caller's filtered view. The second pass then applies
		// the caller's filter.
		for (final RepositoryObject version : allVersions) {
			version.initializeProperties(null, includeAllowableActions);
		}
		Collections.sort(allVersions, VERSION_COMPARATOR);
		for (final RepositoryObject version : allVersions) {
			version.initializeProperties(filters, includeAllowableActions);
		}

		return allVersions;
	}

	@Override
	public void checkOut(final String repositoryId, final String objectId, final Boolean contentCopied) {

		final RepositoryObject objectData = getObjectByObjectId(repositoryId, objectId, null, null);
		checkOut(objectData, contentCopied);
	}

	/**
	 * The checks run in a fixed order, so a document failing several reports only the first: not
	 * versionable, already checked out, not the latest version, then missing CAN_CHECK_OUT. The
	 * object must carry allowable actions, because the last check reads them without a null check.
	 */
	@Override
	public void checkOut(final RepositoryObject objectData, final Boolean contentCopied) {

		if (!objectData.isVersionable()) {
			LOGGER.warn(WARN.OBJECT_CANT_BE_VERSIONED, objectData.getId());
			throw new CmisConstraintException(
					"Object with [objectId:" + objectData.getId() + "] cannot be versioned.");
		}

		// This is the object's CMIS property map. It is read here for the series flag and updated
		// below alongside the stored property data.
		final Map<String, PropertyData<?>> properties = objectData.getProperties().getProperties();
		final Boolean vSeriesCheckedOut = CmisMapper.getBooleanPropertyOrFalse(properties,
				PropertyIds.IS_VERSION_SERIES_CHECKED_OUT);

		// A document counts as checked out if the mapper says so or if its version-series flag is
		// set, so the flag alone is enough to block a new check-out.
		if (isDocumentCheckedOut(objectData) || vSeriesCheckedOut) {
			LOGGER.error(ERROR.DOCUMENT_ALREADY_CHECKED_OUT, objectData.getId());
			throw new CmisUpdateConflictException("Already checked out");
		} else if (!objectData.isLatestVersion()) {
			LOGGER.error(ERROR.DOCUMENT_CHECK_OUT_NOT_LATEST_VERSION, objectData.getId());
			throw new CmisVersioningException("Can only check out the latest version of a versionable document");
		} else if (!objectData.getAllowableActions().getAllowableActions().contains(Action.CAN_CHECK_OUT)) {
			LOGGER.error(ERROR.DOCUMENT_CHECK_OUT_NOT_ALLOWED, objectData.getId());
			throw new CmisInvalidArgumentException("Cannot checkout, verify the allowed actions on this object");
		} else {
			// Each checkout property is written twice, into the stored property data and into the
			// CMIS property map, so the persisted record and the object the caller holds agree.
			final Map<String, ContentPropertyData> contentProperties = CmisMapper
					.getPropertiesData(objectData.getPropertyData());

			CmisMapper.setPropertyValue(contentProperties, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
					Boolean.TRUE.toString());
			CmisMapper.setProperty(properties, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
					Boolean.TRUE.toString());

			// set ids
			CmisMapper.setPropertyValue(contentProperties, PropertyIds.VERSION_SERIES_CHECKED_OUT_ID,
					objectData.getId());
			CmisMapper.setProperty(properties, PropertyIds.VERSION_SERIES_CHECKED_OUT_ID,
					objectData.getId());

			// The checked-out-by value is the fixed literal shown; no caller identity is passed
			// in.
			CmisMapper.setPropertyValue(contentProperties, PropertyIds.VERSION_SERIES_CHECKED_OUT_BY, "admin");
			CmisMapper.setProperty(properties, PropertyIds.VERSION_SERIES_CHECKED_OUT_BY, "admin");

			// The updated object is persisted through create rather than update. cancelCheckOut
			// does the same after clearing the flags.
			objectDataDao.create(objectData);
		}
	}

	/**
	 * Loads the document without filters or allowable actions. It returns the id the old version
	 * is stored under after check-in, not the id of the new version.
	 */
	@Override
	public String checkIn(final String repositoryId, final String objectId, final Boolean major,
			final Properties properties, final ContentStream contentStream, final String checkinComment) {

		final RepositoryObject existingDocument = getObjectByObjectId(repositoryId, objectId, null, null);
		return checkIn(repositoryId, existingDocument, major, properties, contentStream, checkinComment);
	}

	@Override
	public String checkIn(final String repositoryId, final RepositoryObject existingDocument, final Boolean major,
			final Properties properties, final ContentStream contentStream, final String checkinComment) {
		return checkIn(repositoryId, existingDocument, major, properties, contentStream, checkinComment, null);
	}

	/**
	 * copies is non-null only when checkInNewVersionWithStream has already built relationship
	 * copies and rewritten the supplied stream with their ids. The public overloads pass null, so
	 * when no stream is supplied the copies are derived from the existing document.
	 */
	@SuppressWarnings("squid:S138")
	private String checkIn(final String repositoryId, final RepositoryObject existingDocument, final Boolean major,
			final Properties properties, final ContentStream contentStream, final String checkinComment,
			final List<RelationshipCopy> copies) {

		// This check runs before any state change, so a rejected check-in leaves the document
		// untouched.
		if (!isContentStreamAllowed(existingDocument) && contentStream != null) {
			LOGGER.error(ERROR.DOCUMENT_CHECK_IN_NOT_SUPPORTED,
					existingDocument.getObjectTypeDefinition().getId());
			throw new CmisStreamNotSupportedException(
					"Stream not supported for " + existingDocument.getObjectTypeDefinition().getId());
		}
		/*
		 * 1. update the existing label/state for the existing version 2. generate
		 * new id for updated object 3. copy existing object and update id
		 * 4. update/override properties
		 * 5. set checkin_comment
		 */
		final String nonChangeableId = existingDocument.getId();

		//removing some properties from the existing document e.g. checked out flag, update version info etc.
		demoteAsOldVersion(existingDocument, major);

		//create new document for which this one document is saved as old version
		final String newIdForOldVersion = existingDocument.getId();

		// nonChangeableId is the document's id from before demotion. It is passed to
		// createDocument for the new version, so the id callers already hold refers to the new
		// latest version, while the old version keeps the random one.
		createCheckedInVersion(repositoryId, existingDocument, copies, major, properties, contentStream, checkinComment, nonChangeableId);
		// This id was read after demotion, so it names where the superseded version now lives.
		return newIdForOldVersion;
	}

	/**
	 * The order matters. The checkout flags and latest-version markers are cleared, the object
	 * gets a fresh random UUID through the object service, and the DAO update is flushed. This
	 * writes the old version under its new id before createCheckedInVersion creates a document
	 * with the original id.
	 */
	private void demoteAsOldVersion(RepositoryObject existingDocument, Boolean major) {
		removeCheckoutProperties(existingDocument);
		resetLatestVersionProperties(existingDocument, major);
		final String newObjectId = UUID.randomUUID().toString();
		objectService.changeObjectId(existingDocument, newObjectId);
		objectDataDao.update(existingDocument);
		objectDataDao.flush();
	}

	private RepositoryObject createCheckedInVersion(String repositoryId, RepositoryObject existingDocument, List<RelationshipCopy> copies,
	                                           Boolean major, Properties properties, ContentStream contentStream,
	                                           String checkinComment, String nonChangeableId) {
		ContentStream nextVersionContentStream = null;
		List<RelationshipCopy> relationshipCopies = Collections.emptyList();
		// Without a new stream, the old version's structured-content relationships are copied so
		// the new version gets its own; the id used here is read after demotion. With a stream,
		// only copies prepared by checkInNewVersionWithStream are used; otherwise none are made.
		if (contentStream == null) {
			relationshipCopies = createRelationshipCopies(existingDocument.getRepositoryId(),
					existingDocument.getId());
		} else if (copies != null) {
			relationshipCopies = copies;
		}

		// For types that allow content, a supplied stream is used as is. Otherwise the old
		// version's content is read again, and when relationships were copied its old relationship
		// ids are replaced by the copies' new ids. For types that disallow content, the new
		// version gets no stream.
		if (isContentStreamAllowed(existingDocument)) {
			if (contentStream != null) {
				nextVersionContentStream = contentStream;
			} else {
				// getContentStream returns null when the document has no content stream.
				// getNextVersionContentStream passes that null through unchanged.
				final ContentStream newStream = getContentStream(existingDocument);
				nextVersionContentStream = getNextVersionContentStream(existingDocument, relationshipCopies, newStream);
			}

		}
		// The cast assumes callers pass a PropertiesImpl or null. The checkin comment is added to
		// the caller's own properties object when one is given, so it is mutated in place.
		final PropertiesImpl propertiesToOverride = properties == null ? new PropertiesImpl()
				: (PropertiesImpl) properties;
		propertiesToOverride.addProperty(new PropertyStringImpl(PropertyIds.CHECKIN_COMMENT, checkinComment));
		//overriding the properties with the incoming properties
		final PropertiesImpl newDocumentProperties = new PropertiesImpl(
				existingDocument.getProperties().getPropertyList());
		// The new version starts from the old version's full property list, with the incoming
		// properties and checkin comment merged over it. promoteAsNewVersion then overrides the
		// version label and the latest and major flags, whatever the caller supplied.
		CmisMapper.mergeProperties(newDocumentProperties, propertiesToOverride);

		promoteAsNewVersion(newDocumentProperties, major);

		// The new document is placed under the same parent as the old version.
		final RepositoryObject latestVersion = objectService.createDocument(repositoryId,
				newDocumentProperties.getProperties(), nextVersionContentStream,
				CmisUtils.getParent(existingDocument, objectDataDao).getId(), nonChangeableId);

		// Each relationship is recreated from the new version with the copy's new id. That is the
		// same id written into the content above, so stream references and stored relationships
		// match.
		for (final RelationshipCopy copy : relationshipCopies) {
			relationshipService.createRelationship(copy.newRelationshipId, latestVersion, copy.targetRepositoryId,
					copy.targetObjectId, RelationshipType.STRUCTURED_CONTENT);
		}
		return latestVersion;
	}

	/**
	 * ALLOWED and REQUIRED both count as allowed; only NOTALLOWED is rejected.
	 */
	private boolean isContentStreamAllowed(final RepositoryObject object) {
		return object.getObjectTypeDefinition().getContentStreamAllowed() != ContentStreamAllowed.NOTALLOWED;
	}

	/**
	 * Returns the given stream object unchanged when it is null or there are no copies. Otherwise
	 * its text is read fully, the relationship ids are swapped, and CmisUtils wraps the result
	 * together with the original stream.
	 */
	private ContentStream getNextVersionContentStream(final RepositoryObject object,
			final List<RelationshipCopy> copies, final ContentStream contentStream) {
		if (contentStream == null || copies.isEmpty()) {
			return contentStream;
		} else {
			final InputStream stream = replaceRelationships(contentStream.getStream(), copies);
			return CmisUtils.getContentStreamWithChangedStream(object, stream, contentStream);
		}
	}

	/**
	 * Only STRUCTURED_CONTENT relationships with the document as source are copied. Each copy gets
	 * a new random id when constructed. An empty list means there is nothing to rewrite or
	 * recreate.
	 */
	private List<RelationshipCopy> createRelationshipCopies(final String repositoryId, final String documentId) {
		final List<RepositoryRelationship> existingDocumentRelationships = relationshipService
				.getRelationships(repositoryId, documentId, RelationshipType.STRUCTURED_CONTENT,
						RelationshipDirection.SOURCE);

		final List<RelationshipCopy> relationshipCopies = new ArrayList<RelationshipCopy>();
		for (final RepositoryRelationship relationship : existingDocumentRelationships) {
			relationshipCopies.add(new RelationshipCopy(relationship.getId(), relationship.getTargetRepositoryId(),
					relationship.getTargetObjectId()));
		}
		return relationshipCopies;
	}

	/**
	 * Only CMIS documents whose type definition is versionable can be cancelled; anything else
	 * raises a constraint error. A document that is not checked out raises an update conflict.
	 * Cancelling clears the flag and the checked-out id, persists the object, and creates no
	 * version.
	 */
	@Override
	public void cancelCheckOut(final RepositoryObject object) {
		if (object.getBaseTypeId() == BaseTypeId.CMIS_DOCUMENT && object.getObjectTypeDefinition().isVersionable()) {
			if (isDocumentCheckedOut(object)) {
				removeCheckoutProperties(object);
				objectDataDao.create(object);
			} else {
				LOGGER.warn(WARN.OBJECT_NOT_CHECKED_OUT, object.getId());
				throw new CmisUpdateConflictException(
						"Object with [objectId:" + object.getId() + "] is not checked out.");
			}
		} else {
			LOGGER.warn(WARN.OBJECT_CANT_BE_VERSIONED, object.getId());
			throw new CmisConstraintException("Object [objectId:" + object.getId() + "] cannot be versioned");
		}
	}

	/**
	 * Sets the series checkout flag to false and the checked-out id to null, in both the stored
	 * property data and the CMIS property map. Both check-in and cancel use this.
	 */
	private void removeCheckoutProperties(final RepositoryObject object) {
		final Map<String, ContentPropertyData> contentProperties = CmisMapper
				.getPropertiesData(object.getPropertyData());
		CmisMapper.setPropertyValue(contentProperties, PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
				Boolean.FALSE.toString());
		CmisMapper.setProperty(object.getProperties().getProperties(), PropertyIds.IS_VERSION_SERIES_CHECKED_OUT,
				Boolean.FALSE.toString());
		CmisMapper.setPropertyValue(contentProperties, PropertyIds.VERSION_SERIES_CHECKED_OUT_ID, null);
		CmisMapper.setProperty(object.getProperties().getProperties(), PropertyIds.VERSION_SERIES_CHECKED_OUT_ID, null);
	}

	/**
	 * The merged properties must contain a version label: if it is missing, get returns null and
	 * the call fails. VersionUtil.nextVersion derives the next label from the major flag. The new
	 * document is marked latest, and its latest-major and major flags both equal major.
	 */
	private void promoteAsNewVersion(final PropertiesImpl newDocumentProperties, final Boolean major) {
		newDocumentProperties.replaceProperty(new PropertyStringImpl(PropertyIds.VERSION_LABEL,
				VersionUtil.nextVersion((String) newDocumentProperties.getProperties().get(PropertyIds.VERSION_LABEL)
						.getFirstValue(), major)));
		newDocumentProperties.replaceProperty(new PropertyBooleanImpl(PropertyIds.IS_LATEST_VERSION, Boolean.TRUE));
		newDocumentProperties.replaceProperty(new PropertyBooleanImpl(PropertyIds.IS_LATEST_MAJOR_VERSION, major));
		newDocumentProperties.replaceProperty(new PropertyBooleanImpl(PropertyIds.IS_MAJOR_VERSION, major));
	}

	/**
	 * The old version always loses its latest flag. It loses latest-major only when the new
	 * version is major, so after a minor check-in the old version keeps that flag and the new one
	 * gets false. major is unboxed, so a null value fails here.
	 */
	private void resetLatestVersionProperties(final RepositoryObject document, final Boolean major) {
		final Map<String, ContentPropertyData> contentProperties = CmisMapper
				.getPropertiesData(document.getPropertyData());
		CmisMapper.setPropertyValue(contentProperties, PropertyIds.IS_LATEST_VERSION, Boolean.FALSE.toString());
		CmisMapper.setProperty(document.getProperties().getProperties(), PropertyIds.IS_LATEST_VERSION,
				Boolean.FALSE.toString());
		if (major) {
			CmisMapper.setPropertyValue(contentProperties, PropertyIds.IS_LATEST_MAJOR_VERSION, Boolean.FALSE.toString());
			CmisMapper.setProperty(document.getProperties().getProperties(), PropertyIds.IS_LATEST_MAJOR_VERSION, Boolean.FALSE.toString());
		}
	}

	/**
	 * Loads without filters or allowable actions; cancelCheckOut does not read allowable actions.
	 */
	@Override
	public void cancelCheckOut(final String repositoryId, final String objectId) {
		final RepositoryObject objectData = getObjectByObjectId(repositoryId, objectId, null, null);
		cancelCheckOut(objectData);
	}

	/**
	 * A checked-out document is not deleted: its checkout is cancelled instead, and allVersions is
	 * ignored. Everything else, including folders, goes to the object service's delete.
	 */
	@Override
	public void deleteObjectOrCancelCheckOut(final String repositoryId, final String objectId,
			final Boolean allVersions) {
		final RepositoryObject object = getObjectByObjectId(repositoryId, objectId, null, true);
		if (CmisMapper.isDocument(object) && isDocumentCheckedOut(object)) {
			cancelCheckOut(object);
		} else {
			objectService.deleteObject(repositoryId, object, allVersions);
		}

	}

	@Override
	public boolean isDocumentCheckedOut(final RepositoryObject objectData) {
		return CmisMapper.isDocumentCheckedOut(objectData);
	}

	/**
	 * objectId is first compared with the root folder path; a match is answered by the object
	 * service, skipping the DAO and property initialization. Any other id missing from the DAO
	 * raises CmisObjectNotFoundException instead of returning null.
	 */
	public RepositoryObject getObjectByObjectId(final String repositoryId, final String objectId,
			final Set<String> filters, final Boolean includeAllowableActions) {

		if (objectService.getRootFolderPath().equals(objectId)) {
			return objectService.getRootObject(repositoryId);
		}

		final RepositoryObject objectData = objectDataDao.getObjectByObjectId(repositoryId, objectId);
		if (objectData == null) {
			LOGGER.error(ERROR.VERSIONING_GETTING_OBJECT_BY_ID, objectId);
			throw new CmisObjectNotFoundException("Object Not found for given objectId " + objectId);
		}
		objectData.initializeProperties(filters, includeAllowableActions);
		return objectData;
	}
	
    /**
     * A missing version, or a series with no latest version, raises ContentNotFoundException. A
     * series that is not versionable is skipped without error. An empty or null versionLabel falls
     * back to the requested version's label, which doRevertVersion then uses to pick the source.
     */
    @Override
    @SuppressWarnings("squid:S138")
	public void revertVersion(final String repositoryId, final String revertVersionId, final String versionLabel,
							  final boolean isGeneratedContent, final boolean pageRevert) {

        final RepositoryObject versionToRevertTo = objectService.getObjectByObjectId(repositoryId, revertVersionId, null, Boolean.TRUE);

        if (versionToRevertTo == null) {
			LOGGER.error(ERROR.REVERT_VERSION_VERSION_TO_REVERT_IS_MISSING, revertVersionId);
            throw new ContentNotFoundException("Could not find current version of content at path " + revertVersionId);
        }

        final RepositoryObject latestVersion;
        if (versionToRevertTo.isLatestVersion()) {
            latestVersion = versionToRevertTo;
        } else {
            latestVersion = objectService.getLatestObjectFromVersionSeriesId(repositoryId, versionToRevertTo.getVersionSeriesId(), null, true);
        }

        if (latestVersion == null) {
			LOGGER.error(ERROR.REVERT_VERSION_LATEST_VERSION_IS_MISSING, revertVersionId);
            throw new ContentNotFoundException("Could not find latest version of content with object id " + revertVersionId);
        }
        if (!latestVersion.isVersionable()) {
            LOGGER.debug("The object with id {} is not versionable, skipping", latestVersion.getId());
            return;
        }

        String label = versionLabel;
        if (StringUtils.isEmpty(label)) {
            label = versionToRevertTo.getVersionLabel();
        }
        doRevertVersion(repositoryId, label, isGeneratedContent, versionToRevertTo, latestVersion, pageRevert);

	}

    /**
	 * @param pageRevert if it's for page it should be equals to true
     */
    private void doRevertVersion(final String repositoryId, final String versionLabel,
                                 final boolean isGeneratedContent, RepositoryObject versionToRevert,
                                 final RepositoryObject latestVersion,
								 final boolean pageRevert) {
        // This is captured before any new version exists. After createNewVersion checks in, the id
        // names the new latest version, because check-in gives the new document the original id.
        final String nonChangeableId = latestVersion.getId();

        // There are three cases. Generated page content is reverted in place on the latest version
        // without a new version. A non-page revert checks in a new version. A page revert of
        // non-generated content does nothing.
        if(isGeneratedContent && pageRevert) {
            //to set properties to revert version we only need to update it, we
            //don't need to change the hierarchy of the nodes.
            objectService.updateProperties(repositoryId, new Holder<String>(nonChangeableId),
                    null, prepareProperties(versionToRevert, latestVersion), false);
            //revert only content
            revertContent(repositoryId, versionToRevert, latestVersion, nonChangeableId);
        } else if(!pageRevert) {
            //first we need to fetch the selected version,
            //then create a new version from it
            versionToRevert = objectService.getObjectVersion(repositoryId,
                    latestVersion.getVersionSeriesId(), versionLabel, null, Boolean.TRUE);
            // The source is looked up again by label within the latest version's series, so the
            // label, not revertVersionId, decides what is copied. createNewVersion gets no stream,
            // so the new version first copies the latest content, which revertContent overwrites
            // below.
            createNewVersion(repositoryId, latestVersion.getId(), prepareProperties(versionToRevert, latestVersion), null);
            // The new latest version is reloaded to get the id needed for the move below.
            final RepositoryObject createdVersion = objectService.getLatestObjectFromVersionSeriesId(
                    repositoryId, latestVersion.getVersionSeriesId(), null, true);
			//first make the current content parent directory the same as versionToRevert parent
			final RepositoryObject versionParent = CmisUtils.getParent(versionToRevert, objectDataDao);
        	// The new version is moved only when the source version sat under a different parent
        	// than the latest one, so the reverted content ends up in the source's folder.
        	if (!versionParent.getId().equals(
        			CmisUtils.getParent(latestVersion, objectDataDao).getId())) {
        		objectService.moveObject(repositoryId, createdVersion.getId(), versionParent.getId());
        	}
        	revertContent(repositoryId, versionToRevert, createdVersion, nonChangeableId);
        }
    }

    /**
     * Relationships are copied from the version being reverted to and recreated from latestVersion
     * with new ids, which are also written into the content. The final update replaces the content
     * of the object named by nonChangeableId.
     */
    private void revertContent(final String repositoryId, final RepositoryObject versionToRevertTo,
							   final RepositoryObject latestVersion, final String nonChangeableId) {
        ContentStream contentStream;
        //first check if there's any relationships
        List<RelationshipCopy> relationshipCopies = createRelationshipCopies(repositoryId, versionToRevertTo.getId());
        // This may be null if the object has no content stream. The non-empty branch below would
        // then fail when it reads the stream.
        ContentStream versionToRevertContentStream = getContentStream(versionToRevertTo);

        if (relationshipCopies.isEmpty()) {
            contentStream = versionToRevertContentStream;
        } else {
            final InputStream stream = replaceRelationships(
                    versionToRevertContentStream.getStream(), relationshipCopies);
            contentStream = CmisUtils.createContentStream(versionToRevertTo, stream);

            for (final RelationshipCopy copy : relationshipCopies) {
                relationshipService.createRelationship(copy.newRelationshipId, latestVersion,
                        copy.targetRepositoryId, copy.targetObjectId, RelationshipType.STRUCTURED_CONTENT);
            }

        }
        //here we have to revert content only and to make system track this version we should
        //know the real id and not an autogenerated one. So using here nonChangeableId
        objectService.updateContent(repositoryId, nonChangeableId, Boolean.TRUE, null,
                contentStream, false);
    }

    /**
     * The result is the source version's properties, with id, version state, checkin comment and
     * publish state taken from latestVersion by mergeForRevert.
     */
    private PropertiesImpl prepareProperties(final RepositoryObject versionToRevert,
                                             final RepositoryObject latestVersion) {
        final PropertiesImpl properties = new PropertiesImpl(
                versionToRevert.getProperties().getPropertyList());

        mergeForRevert(properties, latestVersion.getProperties());
        return properties;
    }

    @Override
    public RepositoryObject getObjectOfLatestVersion(final String repositoryId, final String versionSeriesId) {
        return objectService.getLatestObjectFromVersionSeriesId(repositoryId, versionSeriesId, null, true);
    }

    /**
     * Each of these properties comes from the current version, so a revert changes the content and
     * the other properties but not the id, label, latest flags, checkout state or comment.
     */
    private void mergeForRevert(final PropertiesImpl revertProperties, final Properties currentProperties) {
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.OBJECT_ID));
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.VERSION_LABEL));
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.IS_LATEST_VERSION));
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.IS_LATEST_MAJOR_VERSION));
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.IS_VERSION_SERIES_CHECKED_OUT));
        revertProperties.replaceProperty(currentProperties.getProperties().get(PropertyIds.CHECKIN_COMMENT));
        // The publish state is read by a literal property id and cast to PropertyStringImpl. The
        // reverted properties must contain it too, since it is cast and set without a null check.
        // If the current state is PUBLISHED, the reverted copy gets HAS_MODIFICATIONS; any other
        // current state leaves the source version's own value.
        final Object bbPublishStateCurrentProp = currentProperties.getProperties().get("bb:publishState");
        if (bbPublishStateCurrentProp != null) {
            final PropertyStringImpl bbPublishStateCurrent = (PropertyStringImpl) bbPublishStateCurrentProp;
            final String value = bbPublishStateCurrent.getFirstValue();
            if (PublishStates.PUBLISHED.toString().equals(value)) {
                ((PropertyStringImpl) revertProperties.getProperties().get("bb:publishState"))
                        .setValue(PublishStates.HAS_MODIFICATIONS.toString());
            }
        }
    }

	/**
	 * The whole stream is read into one string as UTF-8. replaceAll treats each original id as a
	 * regular expression and each new id as a replacement pattern. Every occurrence is replaced,
	 * so an id that appears twice in the text is rewritten twice.
	 */
	private InputStream replaceRelationships(final InputStream inputStream,
			final List<RelationshipCopy> relationshipCopies) {
		try {
			String contents = IOUtils.toString(inputStream, "UTF-8");
			for (final RelationshipCopy relationshipCopy : relationshipCopies) {
				contents = contents.replaceAll(relationshipCopy.originalRelationshipId,
						relationshipCopy.newRelationshipId);
			}
			// Contents are decoded and re-encoded as UTF-8.
			return new ByteArrayInputStream(contents.getBytes("UTF-8"));
		} catch (final IOException e) {
			LOGGER.debug("Exception while copying existing input stream.");
			// On read failure an error is raised, because the original stream may already be
			// partly consumed.
			throw new CmisRuntimeException("Could not read the content stream", e);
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

	public void setRepositoryDefinitionDao(final RepositoryDefinitionDao repositoryDefinitionDao) {
		this.repositoryDefinitionDao = repositoryDefinitionDao;
	}

	/**
	 * Pairs an existing relationship with the fresh id its copy will get. One instance supplies
	 * both the id written into the rewritten content and the id passed to createRelationship,
	 * which keeps the two in step.
	 */
	private class RelationshipCopy {
		/**
		 * Generated once per instance, so every RelationshipCopy gets a distinct id, even for the
		 * same original relationship.
		 */
		final String newRelationshipId = UUID.randomUUID().toString();
		final String originalRelationshipId;
		final String targetObjectId;
		final String targetRepositoryId;

		public RelationshipCopy(final String originalRelationshipId, final String targetRepositoryId,
				final String targetObjectId) {
			this.originalRelationshipId = originalRelationshipId;
			this.targetRepositoryId = targetRepositoryId;
			this.targetObjectId = targetObjectId;
		}
	}

	/**
	 * getContentStream
	 *
	 * @param objectData
	 *            the objectData
	 * @return the contentStream, or null if the object has no content stream
	 */
	private ContentStream getContentStream(final RepositoryObject objectData) {
		ContentStream contentStream = null;
		// A CmisConstraintException from the object service is taken to mean the object has no
		// content and yields null. An IOException becomes a CmisRuntimeException.
		try {
			contentStream = objectService.getContentStream(objectData.getRepositoryId(), objectData.getId(), null, null,
					null);
		} catch (final IOException e) {
			LOGGER.warn(WARN.IO_ERROR_DURING_REVERT, objectData.getId(), e.getMessage());
			LOGGER.debug("IO exception during revert", e);
			throw new CmisRuntimeException("Could not read the content stream", e);
		} catch (final CmisConstraintException cce) {
			LOGGER.debug("No content stream found for object {}", objectData.getId());
		}
		return contentStream;
	}

	/**
	 * The document is loaded with allowable actions because checkOut tests CAN_CHECK_OUT. One not
	 * yet checked out is checked out first and ends up checked in. One already checked out is
	 * checked out again after check-in by objectId, which then names the new version, so its
	 * checked-out state carries over.
	 */
	@SuppressWarnings("squid:S138")
	@Override
	public void createNewVersion(final String repositoryId, final String objectId, Properties properties,
			final ContentStream stream) {
		final RepositoryObject content = getObjectByObjectId(repositoryId, objectId, null, true);
		final boolean wasCheckedOut = CmisMapper.isDocumentCheckedOut(content);

		// A null properties argument becomes an empty set, so check-in adds only the comment and
		// the version fields.
		if (properties == null) {
			properties = new PropertiesImpl();
		}

		if (!wasCheckedOut) {
			checkOut(content, false);
		}

		checkInNewVersionWithStream(repositoryId, properties, stream, content);

		if (wasCheckedOut) {
			checkOut(repositoryId, objectId, false);
		}
	}
	
	private void checkInNewVersionWithStream(String repositoryId, Properties properties, ContentStream stream, RepositoryObject content) {
		ContentStream newContentStream = null;
		List<RelationshipCopy> relationshipCopies = null;
		byte[] copy = null;
		// With a usable stream, relationship copies are taken from the document before check-in
		// demotes it. The same copies are passed to checkIn, so the relationships it recreates
		// match the ids written into the stream.
		if (isContentStreamAllowed(content) && stream != null) {
			relationshipCopies = createRelationshipCopies(content.getRepositoryId(), content.getId());
			newContentStream = getNextVersionContentStream(content, relationshipCopies, stream);
			// Copying reads the stream to its end, so the stream is reset from the copy at once,
			// before checkIn reads it.
			copy = createStreamCopy(newContentStream);
			setContentStream(newContentStream, copy);
		}
		// This check-in is always major and uses the comment createVersion.
		checkIn(repositoryId, content, true, properties, newContentStream, "createVersion", relationshipCopies);
		// A second reset after checkIn makes the stream readable again. When there were no
		// relationship copies, this is the caller's own stream object. If copying failed, copy is
		// null and neither reset happens.
		setContentStream(newContentStream, copy);
	}
	
	/**
	 * The stream must be a ContentStreamImpl whenever copy is non-null. With a null copy the
	 * stream is not touched, so a null stream is fine in that case.
	 */
	private void setContentStream(ContentStream stream, byte [] copy) {
		if (copy != null) {
			((ContentStreamImpl)stream).setStream(new ByteArrayInputStream(copy));
		}
	}
	
	/**
	 * Commons IO's ByteArrayOutputStream reads the input to its end. An IOException is logged and
	 * yields null rather than an exception.
	 */
	private byte[] createStreamCopy(ContentStream stream) {
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			baos.write(stream.getStream());
		} catch (IOException e) {
			LOGGER.error(ERROR.IO_EXCEPTION_ERROR, e);
			return null;
		}
		return baos.toByteArray();
	}
}
