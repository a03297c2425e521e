/*
 * Updates repository objects that already exist for the items of a shared content bundle, sending
 * only changed properties and new content. startImport walks the bundle in order and reports items
 * flagged as new as skipped. For each other item it loads the repository object, rejects
 * checked-out ones and resolves the parent folder id. It then builds the content stream with
 * processContent and the changed properties with processProperties and getDelta, and applies both
 * in one updateObject call. Parent ids and type definitions are cached in maps that live only for
 * one startImport call; per-item failures are logged and collected through addError, while
 * cancellation aborts the whole loop.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.exception.ImportCancelledException;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyBoolean;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeDefinition;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;

/**
 * Stage of the importing shared content. Tries to add new content of existing documents/folders which are not
 * locked.
 */
public class ExistingSharedObjectsImportStage extends AbstractImportStage implements ImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ExistingSharedObjectsImportStage.class);

    public ExistingSharedObjectsImportStage(ContentBundle contentBundle, ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    @Override
    public List<String> startImport(List<String> importedObjects) {
        final String repositoryId = importSettings.getRepositoryService().getRepositoryId();

        // Caches local to this call, keyed by type id and by folder path, so items sharing a type
        // or a folder cause one lookup each.
        final ConcurrentHashMap<String, TypeDefinition> objectTypes = new ConcurrentHashMap<>();
        final ConcurrentHashMap<String, String> parents = new ConcurrentHashMap<>();

        // count only advances when an item reaches the progress log, so items left by continue or
        // by an exception don't move it; with 3 items where the second is checked out, the logs
        // read [1/3] and [2/3].
        int total = contentBundle.getContents().size(), count = 1;

        for (ContentItem contentItem : contentBundle.getContents()) {

            try {
                // Checked before each item, so a cancellation stops the import at the next item;
                // the cancellation exception is rethrown below instead of being collected as an
                // item error.
                checkCancellation();

                long time = System.currentTimeMillis();

                if (contentItem.isNewObject()) {
                    eventListener.handleImportEvent(contentItem, null, ImportEventType.CONTENT_ITEM_SKIPPED, this,
                            importSettings);
                } else {
                    String objectId = getObjectId(contentItem);
                    String objectTypeId = getObjectTypeId(contentItem);

                    ObjectData repositoryObject = getRepositoryObject(repositoryId, contentItem);
                    // A missing repository object is reported as a conflict; the exception is
                    // caught by the generic handler below, so the item is logged, recorded as an
                    // error and the loop moves on.
                    if (repositoryObject == null) {
                        throw new ContentServicesImportException("Content item with path " + repositoryId + " : "
                                + contentItem.getContentpath() + " already exists with a different uuid, "
                                + "please move it to another folder or remove this content before importing");
                    }

                    if (!importedObjects.contains(objectId)) {
                        //skip import of items which are checked out
                        PropertyBoolean isCheckedOut =
                                (PropertyBoolean) repositoryObject.getProperties().getProperties().get("cmis:isVersionSeriesCheckedOut");
                        // Only an explicit true blocks the update; a missing property counts as
                        // not checked out. The continue also skips the timing log for this item.
                        if (isCheckedOut != null && isCheckedOut.getFirstValue()) {
                            LOGGER.error(LogEvents.ERROR.ERROR_SHARED_CONTENT_IMPORT, contentItem.getContentpath(),
                                    "Object is locked");
                            addError(contentItem.getContentpath());
                            continue;
                        }

                        String fullFolderPath = getFullFilePath(importSettings.getParentPath(), contentItem);
                        // fullFolderPath is the cache key, so only the first item in a folder
                        // calls createFolderTree and later items reuse the stored id.
                        String parentId = parents.get(fullFolderPath);
                        if (parentId == null) {
                            LOGGER.debug("Haven't resolved parentId yet for: {}", fullFolderPath);
                            parentId = createFolderTree(importSettings.getParentPath(),
                                    fullFolderPath, importSettings.getRepositoryService());
                            parents.putIfAbsent(fullFolderPath, parentId);
                        } else {
                            LOGGER.debug("Resolved cached parentId: {} for folder: {}",
                                    parentId, fullFolderPath);
                        }

                        // Content and properties are built before the update so that a single
                        // updateObject call applies both.
                        ContentStream contentStream = processContent(contentItem, objectId, objectTypeId);
                        Properties deltaProperties = processProperties(contentItem, repositoryId, objectTypeId,
                                parentId, repositoryObject, objectTypes);

                        try {
                            // The id is added to the list and the imported event sent only after
                            // the update returns; a not-found error is handled here with its own
                            // log event rather than the generic handler's message.
                            importSettings.getCmisService().updateObject(repositoryId, objectId, deltaProperties,
                                    contentStream, true);
                            importedObjects.add(objectId);
                            eventListener.handleImportEvent(contentItem, repositoryObject,
                                    ImportEventType.CONTENT_ITEM_IMPORTED, this, importSettings);
                        } catch (CmisObjectNotFoundException e) {
                            addError(contentItem.getContentpath());
                            LOGGER.error(LogEvents.ERROR.OBJECT_BY_PATH_NOT_FOUND_ERROR,
                                    contentItem.getContentpath());
                        }
                    } else {
                        eventListener.handleImportEvent(contentItem, repositoryObject,
                                ImportEventType.CONTENT_ITEM_SKIPPED, this, importSettings);
                    }
                }

                time = System.currentTimeMillis() - time;

                LOGGER.info("[{}/{}] ({}ms) Processed {}", count++, total, time, contentItem.getContentpath());

            } catch (ImportCancelledException importCancelledException) {
                throw importCancelledException;
            } catch (Exception e) {
                LOGGER.error(LogEvents.ERROR.ERROR_SHARED_CONTENT_IMPORT, contentItem.getContentpath(), e.getMessage());
                addError(contentItem.getContentpath());
            }
        }

        return importedObjects;
    }

    /**
     * Builds the update set from the item's filtered properties plus the resolved parent id, then
     * keeps only what getDelta finds changed and updatable according to the object's type
     * definition.
     */
    private Properties processProperties(ContentItem contentItem,
                                         String repositoryId,
                                         String objectTypeId,
                                         String parentId,
                                         ObjectData repositoryObject,
                                         ConcurrentHashMap<String, TypeDefinition> objectTypes) {
        PropertiesImpl properties = copyFilteredProperties(contentItem);
        // set content parent id
        properties.addProperty(new PropertyStringImpl(PropertyIds.PARENT_ID, parentId));

        TypeDefinition typeDefinition = objectTypes.get(objectTypeId);
        if (typeDefinition == null) {
            LOGGER.debug("Haven't resolved typeDefinition yet for: {}", contentItem.getContentpath());
            typeDefinition = importSettings.getCmisService().getTypeDefinition(repositoryId, objectTypeId, null);
            objectTypes.putIfAbsent(getObjectTypeId(contentItem), typeDefinition);
        } else {
            LOGGER.debug("Resolved cached typeDefinition: {} for: {}",
                    objectTypeId, contentItem.getContentpath());
        }
        // The existing object's property list drives the comparison, so a property the repository
        // object doesn't already carry never reaches the delta.
        Properties deltaProperties = getDelta(properties.getProperties(), repositoryObject.getProperties().getPropertyList(), typeDefinition.getPropertyDefinitions());
        if(!deltaProperties.getPropertyList().isEmpty()){
            LOGGER.debug("Updating properties: {} for: {}", deltaProperties, contentItem.getContentpath());
        } else {
            LOGGER.debug("No delta properties for: {}", contentItem.getContentpath());
        }

        return deltaProperties;
    }

    /**
     * Folders get no content stream, judged by an exact match with the base folder type id, so any
     * other folder type id still goes through createContentStream. For other types a null or
     * zero-length stream is only logged; it is still returned and passed to updateObject.
     */
    private ContentStream processContent(ContentItem contentItem, String objectId, String objectTypeId) {
        ContentStream itemContentStream = null;
        if(!objectTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
            itemContentStream = createContentStream(contentItem);
            if (itemContentStream == null || itemContentStream.getLength() == 0) {
                LOGGER.error(LogEvents.ERROR.ERROR_SHARED_CONTENT_IMPORT,
                        contentItem.getContentpath(),
                        "Content Stream is either null or empty for content item: " + objectId);
            }
        }
        return itemContentStream;
    }

    /**
     * Walks the existing properties and keeps the item's value only when the item has that id, the
     * value differs and the type definition marks it neither READONLY nor ONCREATE. Example:
     * existing cmis:name "a", new "b", READWRITE gives a one-entry delta; the same change on a
     * READONLY id gives an empty delta.
     */
    private Properties getDelta(Map<String, PropertyData<?>> properties,
                                List<PropertyData<?>> propertyList,
                                Map<String, PropertyDefinition<?>> propertyDefinitions) {
        PropertiesImpl deltaProperties = new PropertiesImpl();
        for (PropertyData<?> propertyData : propertyList) {
            PropertyData<?> newPropertyData = properties.get(propertyData.getId());
            if (newPropertyData != null) {
                // if new property value is not equal to the existing one
                if (!propertyValueEquals(newPropertyData, propertyData)) {
                    Updatability propertyUpdatability =
                            propertyDefinitions.get(propertyData.getId()).getUpdatability();
                    // if property is not readonly or on creation only
                    if (!(Updatability.READONLY.equals(propertyUpdatability)
                            || Updatability.ONCREATE.equals(propertyUpdatability))) {
                        deltaProperties.addProperty(newPropertyData);
                    }
                }
            }
        }
        return deltaProperties;
    }

    /**
     * Compares only the first values: two nulls are equal and a null against a value is not.
     * Multi-valued properties [a, b] and [a, c] therefore count as equal and stay out of the
     * delta.
     */
    private boolean propertyValueEquals(PropertyData<?> newPropertyData, PropertyData<?> oldPropertyData) {
        Object newPropertyDataFirstValue = newPropertyData.getFirstValue();
        Object oldPropertyDataFirstValue = oldPropertyData.getFirstValue();

        if (newPropertyDataFirstValue == null && oldPropertyDataFirstValue == null) {
            return true;
        } else if (newPropertyDataFirstValue != null && oldPropertyDataFirstValue != null &&
                newPropertyDataFirstValue.equals(oldPropertyDataFirstValue)) {
            return true;
        } else {
            return false;
        }
    }

}
