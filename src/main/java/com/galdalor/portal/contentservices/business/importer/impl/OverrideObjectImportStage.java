/*
 * Re-creates every bundle item, replacing whatever the repository holds for it. Paths are visited
 * in sorted order; for each, a found object is deleted, the item's path is cleared, the folder
 * tree is built, and a folder or document is created from the item's filtered properties and
 * stream. New ids are appended to the caller's list and returned. A failure at any step for one
 * item records that item as an error, and the loop moves on to the next path.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;
import com.galdalor.portal.contentservices.repository.logging.LogEvents;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;

public class OverrideObjectImportStage extends AbstractImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(OverrideObjectImportStage.class);

    public OverrideObjectImportStage(ContentBundle contentBundle,
        ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    public List<String> startImport(List<String> newUuids) {
        // get repository ID from settings
        String repositoryId = importSettings.getRepositoryService()
            .getRepositoryId();

        // index ends at the bundle size and doubles as the total shown in progress lines.
        int index = 0;
        String[] paths = new String[contentBundle.getContents().size()];
        Map<String, ContentItem> contentItemMap = new HashMap<String, ContentItem>();
        for (ContentItem contentItem : contentBundle.getContents()) {
            paths[index] = contentItem.getContentpath();
            contentItemMap.put(contentItem.getContentpath(), contentItem);
            index++;
        }

        // Advances only on a logged import, so a failed item does not consume a position.
        int count = 1;

        // Sort the array so that the paths are sorted from parents to children
        Arrays.sort(paths);

        for (String path : paths) {

            // Kept outside the per-item try, so whatever it throws is not caught below and leaves
            // the loop.
            this.checkCancellation();
            // get one content item at a time
            ContentItem contentItem = contentItemMap.get(path);

            // The timer starts inside the try, so elapsed time covers lookup, deletion, folder
            // creation and object creation.
            try {
                // get start time
                long start = System.currentTimeMillis();

                // get existing object
                ObjectData repositoryObject = this
                    .getRepositoryObject(repositoryId, contentItem);
                // The id deleted comes from getObjectId(contentItem), not from repositoryObject;
                // the true argument is CMIS allVersions, so all versions of that object are
                // removed.
                if (repositoryObject != null) {
                    // get objectId
                    String objectId = this.getObjectId(contentItem);
                    // delete object
                    importSettings.getCmisService().deleteObject(repositoryId,
                        objectId, true, null);
                }

                // delete any object still present at the item's path
                this.deleteObjectByPath(repositoryId, contentItem);
                // create the folder tree and return the new object id
                String folderId = this.createFolderTree(
                    importSettings.getParentPath(), contentItem,
                    importSettings.getRepositoryService());

                // prepare properties for the new item
                PropertiesImpl properties = this
                    .copyFilteredProperties(contentItem);
                // create the content stream to be used with the contentItem
                ContentStream contentStream = this
                    .createContentStream(contentItem);

                // Create new document on the node
                String objectTypeId = this.getObjectTypeId(contentItem);
                // This inner catch gives creation failures their own log event; any other
                // exception falls through to the outer catch, which also records the error.
                try {
                    String newUuid;
                    // Folders are created without a stream; other types pass their stream through
                    // reprocessRelationships first.
                    if (objectTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
                        newUuid = importSettings.getCmisService()
                            .createFolder(repositoryId, properties, folderId, null,
                                null,
                                null, null);
                    } else {
                        ContentStream reprocessedContentStream = this.reprocessRelationships(contentItem,
                                contentStream);
                        newUuid = importSettings.getCmisService()
                            .createDocument(repositoryId, properties, folderId,
                                reprocessedContentStream,
                                null, null, null, null, null);
                    }

                    // Add the new uuid to the list
                    newUuids.add(newUuid);
                    // Flagged before the event so the listener sees the item as new.
                    contentItem.setNewObject(true);
                    this.eventListener.handleImportEvent(contentItem, null,
                        ImportEventType.CONTENT_ITEM_IMPORTED, this,
                        importSettings);
                    // get elapsed time since start
                    long elapsed = System.currentTimeMillis() - start;
                    // Example: with 4 items all created, lines read [1/4] through [4/4]; if the
                    // second fails, the third logs [2/4].
                    LOGGER.info("[{}/{}] ({}ms) Imported {}", count++,
                        index, elapsed,
                        contentItem.getContentpath());
                } catch (CmisObjectNotFoundException e) {
                    // the item could not be created; record it as failed
                    this.addError(contentItem.getContentpath());
                    LOGGER.error(LogEvents.ERROR.OBJECT_CONTENT_STREAM_UPDATE_ERROR,
                        contentItem.getContentpath());
                }
            } catch (Exception e) {
                // Logs only the exception message, then records the path as failed.
                LOGGER.error(LogEvents.ERROR.ERROR_SHARED_CONTENT_IMPORT,
                    contentItem.getContentpath(),e.getMessage());
                this.addError(contentItem.getContentpath());
            }
        }
        // Returns the caller's own list with the ids created here appended.
        return newUuids;

    }
}
