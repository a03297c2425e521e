package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.importexport.domain.ContentItemProperty;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;

/**
 * Imports items into a shared location, renaming new items whose path is taken and aligning
 * existing ones to the repository path instead of deleting anything.
 */
public class NewSharedObjectsImportStage extends AbstractImportStage implements
ImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(NewSharedObjectsImportStage.class);

    public NewSharedObjectsImportStage(ContentBundle contentBundle,
        ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    /**
     * Unlike the other stages, no cancellation check runs before the repository id is read; the
     * first check is inside the loop.
     */
    public List<String> startImport(List<String> newUuids) {

        String repositoryId = importSettings.getRepositoryService()
            .getRepositoryId();

        int index = 0;
        String[] paths = new String[contentBundle.getContents().size()];
        // A later item with the same content path replaces the earlier one in this map.
        Map<String, ContentItem> contentItemMap = new HashMap<String, ContentItem>();
        for (ContentItem contentItem : contentBundle.getContents()) {
            paths[index] = contentItem.getContentpath();
            contentItemMap.put(contentItem.getContentpath(), contentItem);
            index++;
        }

        int total = index;
        LOGGER.info("Starting import of {} items", total);

        int count = 1;

        // Sort the array so that the paths are sorted from parents to children
        Arrays.sort(paths);

        for (String path : paths) {

            this.checkCancellation();
            // get start time
            long start = System.currentTimeMillis();
            // get one content item at a time
            ContentItem contentItem = contentItemMap.get(path);

            // Any exception for one item is logged and recorded as an error, and the loop
            // continues with the next path.
            try {
                ObjectData repositoryObject = this.getRepositoryObject(
                    repositoryId, contentItem);

                // New item: its path may be changed by changeNameIfUsed before the folder tree is
                // built, so createFolderTree sees the final path.
                if (repositoryObject == null) {
                    LOGGER.debug("importNewSharedRepositoryObject({},{})",
                        importSettings.getParentPath(), contentItem.getContentpath());
                    // check if the name of the item already exists and generate a new path
                    this.changeNameIfUsed(repositoryId, contentItem);
                    // create the folder tree and return the new object id
                    String folderId = this.createFolderTree(importSettings.getParentPath(),
                        contentItem,
                        importSettings.getRepositoryService());

                    // prepare properties for the new item
                    PropertiesImpl properties = this
                        .copyFilteredProperties(contentItem);
                    // create the content stream to be used with the contentItem
                    ContentStream contentStream = this
                        .createContentStream(contentItem);

                    // Create new document on the node
                    String objectTypeId = this.getObjectTypeId(contentItem);
                    // CmisObjectNotFoundException is handled here so the outer catch does not
                    // record the same item twice.
                    try {
                        String newUuid;
                        if (objectTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
                            newUuid = importSettings.getCmisService()
                                .createFolder(repositoryId, properties, folderId, null,
                                    null,
                                    null, null);
                        } else {
                            // Documents use the stream as-is; relationships are not reprocessed in
                            // this stage.
                            newUuid = importSettings.getCmisService()
                                .createDocument(repositoryId, properties, folderId,
                                    contentStream,
                                    null, null, null, null, null);
                        }

                        // Add the new uuid to the list
                        newUuids.add(newUuid);

                        this.eventListener.handleImportEvent(contentItem, null,
                            ImportEventType.CONTENT_ITEM_IMPORTED, this,
                            importSettings);
                        // get elapsed time since start
                        long elapsed = System.currentTimeMillis() - start;
                        // count is bumped only on success or on the existing-object path, so
                        // failed items leave gaps.
                        LOGGER.info("[{}/{}] ({}ms) Imported {}", count++, total,
                            elapsed, contentItem.getContentpath());
                    } catch (CmisObjectNotFoundException e) {
                        // the item could not be created; record it as failed
                        this.addError(contentItem.getContentpath());
                        LOGGER.error(
                            LogEvents.ERROR.OBJECT_CONTENT_CREATION_ERROR,
                            contentItem.getContentpath());
                    }

                } else {
                    // get elapsed time since start
                    long elapsed = System.currentTimeMillis() - start;
                    // The item is logged as processed before the conflict check, which can still
                    // add an error for it.
                    LOGGER.info("[{}/{}] ({}ms) Processed {}", count++, total,
                        elapsed, contentItem.getContentpath());
                    // Resolve conflict with uuid.
                    this.resolveUuidPathConflict(contentItem, repositoryObject);
                }
            } catch (Exception e) {
                LOGGER.error(LogEvents.ERROR.ERROR_SHARED_CONTENT_IMPORT,
                    contentItem.getContentpath(), e.getMessage());
                this.addError(contentItem.getContentpath());
            }

        }
        return newUuids;

    }

    // Resolve if the contentItem has the same path as the node.
    // Try to solve any uuid conflict with path.
    private void resolveUuidPathConflict(ContentItem contentItem,
        ObjectData repositoryObject) {

        // Assumes the repository object carries object type, path and name properties; a missing
        // one throws and is caught by startImport.
        Map<String, PropertyData<?>> objectDataProperties = repositoryObject
            .getProperties().getProperties();
        PropertyData<?> objectTypeProperty = objectDataProperties
            .get(PropertyIds.OBJECT_TYPE_ID);
        String repositoryObjectTypeId = (String) objectTypeProperty
            .getFirstValue();
        // Compared with equals on the item's value, so a null type id on the item throws and is
        // caught by startImport.
        String contentItemTypeId = this.getContentItemProperty(contentItem,
            PropertyIds.OBJECT_TYPE_ID);
        // Resolve the type id conflict
        if (contentItemTypeId.equals(repositoryObjectTypeId)) {

            // get the repository object path and name
            String repositoryObjectPath = (String) objectDataProperties.get(
                PropertyIds.PATH).getFirstValue();

            // store the contentItem path and check if it's the same as the repositoryObjectPath
            if (!repositoryObjectPath.equals(contentItem.getContentpath())) {

                // get repositoryObject name
                String repositoryObjectName = (String) objectDataProperties
                    .get(PropertyIds.NAME).getFirstValue();
                // Rewrites the item's path and name to the existing object's, so later stages
                // refer to the repository location.
                for (ContentItemProperty property : contentItem.getProperties()) {

                    // override properties with that path
                    if (PropertyIds.PATH.equals(property.getPropertyId())) {

                        // Override value to repositoryObjectPath
                        property.overrideValue(repositoryObjectPath);
                    } else if (PropertyIds.NAME
                        .equals(property.getPropertyId())) {
                        property.overrideValue(repositoryObjectName);
                    }
                }
            }
        } else {
            // Differing types are recorded as an error and the item's properties are left
            // untouched.
            LOGGER.info(LogEvents.ERROR.ERROR_SHARED_CONTENT_UUID_CONFLICT,
                contentItem.getContentpath());
            this.addError(contentItem.getContentpath());
        }
    }

    // Check if the name of the item already exists and generate a new Name
    // This sets the path in the ContentItem
    private void changeNameIfUsed(String repositoryId, ContentItem contentItem) {
        // Existence is tested by path: a found object forces a generated path, while not-found
        // keeps the current one. Only not-found is caught; other lookup errors go to startImport.
        try {
            importSettings.getCmisService().getObjectByPath(repositoryId,
                contentItem.getContentpath(), null, true,
                IncludeRelationships.NONE,
                null, null, null, null);

            // If it reaches here, the object exists, generate a new path
            contentItem.generateContentpath();
        } catch (CmisObjectNotFoundException confe) {
            // If there is an exception, the object might not exist or its path is different, continue
            LOGGER.debug("No object found on path {}",
                contentItem.getContentpath());
        }

    }

}
