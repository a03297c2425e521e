/*
 * Creates repository objects for bundle items not yet present and only logs the others. Items are
 * indexed by content path and visited in sorted path order, so a parent path such as /a sorts
 * before its child /a/b. Each created id is appended to the caller's list, which is returned. A
 * CmisObjectNotFoundException during creation records the item as an error and the loop goes on,
 * while any other exception ends the stage.
 */
package com.galdalor.portal.contentservices.business.importer.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.contentservices.business.importer.ImportEventType;
import com.galdalor.portal.contentservices.business.importer.ImportSettings;
import com.galdalor.portal.contentservices.business.importer.ImportStage;
import com.galdalor.portal.contentservices.business.logging.LogEvents;
import com.galdalor.portal.contentservices.importexport.domain.ContentBundle;
import com.galdalor.portal.contentservices.importexport.domain.ContentItem;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;

public class NewObjectsImportStage extends AbstractImportStage implements
ImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(NewObjectsImportStage.class);

    public NewObjectsImportStage(ContentBundle contentBundle,
        ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    public List<String> startImport(List<String> newUuids) {

        // Checked before indexing and again at the top of each item, so it runs before any
        // repository call is made.
        this.checkCancellation();

        String repositoryId = importSettings.getRepositoryService()
            .getRepositoryId();

        int index = 0;
        String[] paths = new String[contentBundle.getContents().size()];
        // Filled in the same pass as paths, so each sorted path can be turned back into its item
        // after sorting.
        Map<String, ContentItem> contentItemMap = new HashMap<String, ContentItem>();
        for (ContentItem contentItem : contentBundle.getContents()) {
            paths[index] = contentItem.getContentpath();
            contentItemMap.put(contentItem.getContentpath(), contentItem);
            index++;
        }

        int total = index;
        LOGGER.info("Starting import of {} items", total);

        // Sort the array so that the paths are sorted from parents to children
        Arrays.sort(paths);

        // A 1-based position for progress lines; it advances only when an Imported or Processed
        // line is written, so a failed item does not use up a number.
        int count = 1;
        for (String path : paths) {

            this.checkCancellation();

            // get start time
            long start = System.currentTimeMillis();
            // get one content item at a time
            ContentItem contentItem = contentItemMap.get(path);

            ObjectData repositoryObject = this.getRepositoryObject(repositoryId,
                contentItem);

            // Creation runs only on a null lookup result; any other result leaves the repository
            // unchanged and logs the item as Processed.
            if (repositoryObject == null) {
                LOGGER.debug("importNewRepositoryObject({},{})",
                    importSettings.getParentPath(), contentItem.getContentpath());

                // delete any object already present at the item's path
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

                // Create new document on the folder
                String objectTypeId = this.getObjectTypeId(contentItem);
                // Only creation is guarded here: a CmisObjectNotFoundException marks the item
                // failed and the loop continues, while exceptions from the lookup, delete or
                // folder steps propagate out of startImport.
                try {
                    String newUuid;
                    // Folders get no content stream; any other type id takes the document branch,
                    // whose stream first goes through reprocessRelationships.
                    if (objectTypeId.equals(BaseTypeId.CMIS_FOLDER.value())) {
                        newUuid = importSettings.getCmisService()
                            .createFolder(repositoryId, properties, folderId, null,
                                null, null, null);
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
                    // Set before the event fires, so the listener already sees the item flagged as
                    // new.
                    contentItem.setNewObject(true);
                    this.eventListener.handleImportEvent(contentItem, null,
                        ImportEventType.CONTENT_ITEM_IMPORTED, this,
                        importSettings);

                    // get elapsed time since start
                    long elapsed = System.currentTimeMillis() - start;
                    // Example: 3 items where the second already exists log [1/3] Imported, [2/3]
                    // Processed, [3/3] Imported.
                    LOGGER.info("[{}/{}] ({}ms) Imported {}", count++, total,
                        elapsed, contentItem.getContentpath());
                } catch (CmisObjectNotFoundException e) {
                    // the item could not be created; record it as failed
                    this.addError(contentItem.getContentpath());
                    LOGGER.error(LogEvents.ERROR.CONTENT_ITEM_NOT_FOUND,
                        contentItem.getContentpath());
                }
            } else {
                // get elapsed time since start
                long elapsed = System.currentTimeMillis() - start;
                LOGGER.info("[{}/{}] ({}ms) Processed {}", count++, total,
                    elapsed, contentItem.getContentpath());
            }

        }
        // This is the same list that was passed in, with one id added per created object.
        return newUuids;

    }

}
