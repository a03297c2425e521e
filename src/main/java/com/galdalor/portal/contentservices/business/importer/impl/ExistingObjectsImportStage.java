/*
 * Updates repository objects that already exist for the bundle's items, walking the bundle in
 * order and reporting each item to the registered listener as imported or skipped. Items flagged
 * as new are skipped, as are object ids already in the passed list. The rest need the overwrite
 * setting, otherwise the whole run stops with ContentServicesImportException. Each update sends
 * the filtered properties, a content stream and a cmis:parentId for the folder tree created under
 * the settings' parent path, then records the object id in the list that is returned. The listener
 * must be registered before startImport, since it is called without a null check.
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
import com.galdalor.portal.contentservices.repository.exception.ContentServicesImportException;

import java.util.List;

import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;

public class ExistingObjectsImportStage extends AbstractImportStage implements ImportStage {

    private static final StrictLogger LOGGER = LoggerFactory.CS.logger(ExistingObjectsImportStage.class);

    public ExistingObjectsImportStage(ContentBundle contentBundle, ImportSettings importSettings) {
        super(contentBundle, importSettings);
    }

    public List<String> startImport(List<String> processedItems) {
        String repositoryId = importSettings.getRepositoryService().getRepositoryId();

        int total = contentBundle.getContents().size();
        // Starts at one and is post-incremented inside the log call, so the first item logs as 1
        // of total; skipped items are counted too.
        int count = 1;

        for (ContentItem contentItem : contentBundle.getContents()) {
            long time = System.currentTimeMillis();

            if (!contentItem.isNewObject()) {

                // Checked only before existing items, so a stretch of new items is never
                // interrupted.
                checkCancellation();

                String objectId = getObjectId(contentItem);
                ObjectData repositoryObject = getRepositoryObject(repositoryId, contentItem);

                if (null == repositoryObject) {
                    // The item is known not to be new, so a missing object is fatal and aborts the
                    // remaining items; updates already made stay in place.
                    throw new ContentServicesImportException("Repository object has been deleted by another user during import. ObjectId: " + objectId);
                }

                // Ids added during this loop also guard later items, so two bundle entries with
                // the same object id lead to one update and one skip.
                if (!processedItems.contains(objectId)) {
                    if (!importSettings.isOverwriteExistingItems()) {
                        String fullFilePath = concatenatePaths(importSettings.getParentPath(), contentItem.getContentpath());
                        String msg = String.format("Content exists at %s but overwrite not allowed", fullFilePath);
                        LOGGER.error(LogEvents.ERROR.IMPORT_CONTENT_PRESENT_NO_OVERWRITE, new Object[] { fullFilePath });

                        throw new ContentServicesImportException(msg);
                    }

                    ContentStream itemContentStream = createContentStream(contentItem);
                    PropertiesImpl properties = copyFilteredProperties(contentItem);

                    String parentId = createFolderTree(importSettings.getParentPath(), contentItem, importSettings.getRepositoryService());
                    // The id of the folder the item belongs in is sent as cmis:parentId alongside
                    // the filtered properties.
                    properties.addProperty(new PropertyStringImpl("cmis:parentId", parentId));

                    try {
                        importSettings.getCmisService().updateObject(repositoryId, repositoryObject.getId(), properties, itemContentStream, false);
                        LOGGER.debug("Updated Content Stream for: {}", contentItem.getContentpath());
                        // The list must be mutable. It gains the id only after a successful
                        // update, so a not-found failure leaves the id out.
                        processedItems.add(objectId);
                        eventListener.handleImportEvent(contentItem, repositoryObject, ImportEventType.CONTENT_ITEM_IMPORTED, this, importSettings);
                    }
                    catch (CmisObjectNotFoundException ex) {
                        // An object vanishing between the fetch and the update is recorded in
                        // errors by content path, and the loop continues, unlike the fatal cases
                        // above.
                        addError(contentItem.getContentpath());
                        LOGGER.error(LogEvents.ERROR.CONTENT_NOT_FOUND, new Object[] { contentItem.getContentpath() });
                    }

                }
                else {
                    eventListener.handleImportEvent(contentItem, repositoryObject, ImportEventType.CONTENT_ITEM_SKIPPED, this, importSettings);
                }
            }
            else {
                // Never attempt to import any items that are marked as entirely
                // new objects
                eventListener.handleImportEvent(contentItem, null, ImportEventType.CONTENT_ITEM_SKIPPED, this, importSettings);
            }

            time = System.currentTimeMillis() - time;
            LOGGER.info("[{}/{}] ({}ms) Processed {}", new Object[] { count++, total, time, contentItem.getContentpath() });
        }

        // The same list instance that was passed in is returned.
        return processedItems;
    }
}
