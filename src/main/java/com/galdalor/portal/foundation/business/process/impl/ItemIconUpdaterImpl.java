/*
 * Moves a newly uploaded icon into place when an item's thumbnail URL changes. update loads the
 * stored item by context name and name; if its thumbnail URL differs from the incoming one, it
 * first deletes the old thumbnail file, then copies the uploaded file from the system temp
 * directory next to the item's resources, and stores that new location on the incoming item, which
 * is returned. URLs in resource storage start with CONTEXT_ROOT, and makeRelative strips that
 * prefix before any path goes to ResourceWriter. A stored item that cannot be found is logged and
 * rethrown as FoundationRuntimeException.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.process.ItemIconUpdater;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.manager.business.pmlogging.LogEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ItemIconUpdater")
public class ItemIconUpdaterImpl implements ItemIconUpdater {

    /**
     * Prefix marking a thumbnail URL as lying in resource storage; only such URLs under the item's
     * own root path are deleted or reused as the target directory.
     */
    public static final String CONTEXT_ROOT = "$(contextRoot)/";
    private final ItemBusinessService itemBusinessService;
    private final ResourceWriter resourceWriter;

    private static final StrictLogger LOGGER = LoggerFactory.PM
            .logger(ItemIconUpdaterImpl.class);

    @Autowired
    public ItemIconUpdaterImpl(ItemBusinessService itemBusinessService,
            ResourceWriter resourceWriter) {
        this.itemBusinessService = itemBusinessService;
        this.resourceWriter = resourceWriter;
    }

    @Override
    public Item update(Item inputItem) throws ResourceWriteException, DataException {
        LOGGER.debug("update({}/{})", inputItem.getContextItemName(), inputItem.getName());
        String itemName = inputItem.getName();
        // A blank context name is replaced by a fixed default before the stored item is looked up.
        String contextItemname = getContextItemname(inputItem);
        try {
            Item originalItem = itemBusinessService.getItem(contextItemname, itemName, false);
            if (hasThumbnailUpdate(inputItem, originalItem)) {
                // The old file is deleted before the new one is copied: when both have the same
                // file name in the same directory, the reverse order would delete the freshly
                // copied icon.
                deleteOldThumbnail(originalItem);
                String finalLocation = moveThumbnail(inputItem, originalItem);
                // When the incoming URL is null, moveThumbnail returns null, so the item keeps a
                // null thumbnail after the old file has been removed.
                inputItem.setThumbnailUrl(finalLocation);
            }
            return inputItem;

        } catch (ItemNotFoundException e) {
            LOGGER.error(LogEvents.ERROR.UPDATE_ITEM_NOT_FOUND, itemName, contextItemname);
            throw new FoundationRuntimeException(e);
        }
    }

    private String getContextItemname(Item inputItem) {
        String contextItemname = inputItem.getContextItemName();
        if (StringUtils.isBlank(contextItemname)) {
            contextItemname = "[BBHOST]";
        }
        return contextItemname;
    }

    private void deleteOldThumbnail(Item originalItem) {
        LOGGER.debug("deleteOldThumbnail({})", originalItem.getThumbnailUrl());
        String thumbnailUrl = originalItem.getThumbnailUrl();
        String itemRootPath = CONTEXT_ROOT + ItemResourceRoots.getItemRootPath(originalItem);
        // Only thumbnails stored under this item's root path are deleted; a blank URL or one
        // pointing anywhere else is left untouched.
        if (StringUtils.isBlank(thumbnailUrl) || !thumbnailUrl.startsWith(itemRootPath)) {
            return;
        }
        String relativeThumbnailUrl = makeRelative(thumbnailUrl);
        try {
            resourceWriter.deleteResources(relativeThumbnailUrl);
        } catch (ResourceWriteException e) {
            // A failed delete is only logged, so the update still goes on to copy the new icon.
            LOGGER.warn(LogEvents.WARN.ERROR_DELETE_OLD_ICON, relativeThumbnailUrl);
        }
    }

    private String moveThumbnail(Item item, Item originalItem) throws ResourceWriteException,
            DataException {
        LOGGER.debug("moveThumbnail({},{})", item.getThumbnailUrl(),
                originalItem.getThumbnailUrl());
        String newIcon = item.getThumbnailUrl();
        // Null means the thumbnail was cleared, so there is nothing to copy.
        if (newIcon == null) {
            return null;
        }
        // The new URL is treated as a path relative to the system temp directory, where the
        // uploaded file is expected.
        File thumbnailFile = getNewThumbnailFile(newIcon);
        if (!thumbnailFile.exists()) {
            LOGGER.warn(LogEvents.WARN.UPLOADED_ICON_NOT_FOUND, thumbnailFile.getAbsolutePath());
            throw new FoundationRuntimeException("Missing uploaded file '"
                    + thumbnailFile.getAbsolutePath() + "'");
        }
        String itemRootPath = CONTEXT_ROOT + ItemResourceRoots.getItemRootPath(item);
        String originalItemThumbnailUrl = originalItem.getThumbnailUrl();
        String newLocation;
        // Reuses the old thumbnail's directory when it lies under the item root, otherwise uses
        // the root itself; e.g. old "$(contextRoot)/R/img/a.png" and new "up/b.png" give
        // "$(contextRoot)/R/img/b.png", and with no old thumbnail the result is
        // "$(contextRoot)/R/b.png".
        if (!StringUtils.isBlank(originalItemThumbnailUrl)
                && originalItemThumbnailUrl.startsWith(itemRootPath)) {
            newLocation = FilenameUtils.getFullPath(originalItem.getThumbnailUrl())
                    + FilenameUtils.getName(newIcon);
        } else {
            newLocation = itemRootPath + "/" + FilenameUtils.getName(newIcon);
        }
        String relativeNewLoc = makeRelative(newLocation);
        try {
            resourceWriter.copyInputstream(new FileInputStream(thumbnailFile), relativeNewLoc);
        } catch (FileNotFoundException e) {
            // the file's existence was already checked above
        }
        return newLocation;
    }

    private File getNewThumbnailFile(String relativeLocation) {
        File systemTemp = FileUtils.getTempDirectory();
        File thumbnailFile = new File(systemTemp, relativeLocation);
        // Locations that resolve outside the temp directory, such as one beginning with "../", are
        // rejected with FoundationRuntimeException.
        if (!isInsideDirectory(thumbnailFile, systemTemp)) {
            throw new FoundationRuntimeException("Invalid uploaded file location '"
                    + relativeLocation + "'");
        }
        return thumbnailFile;
    }

    private boolean isInsideDirectory(File file, File directory) {
        try {
            String basePath = directory.getCanonicalPath();
            // The trailing separator keeps a sibling that shares the prefix, e.g. "/tmp2/x"
            // against "/tmp", from counting as inside; an IOException while canonicalising counts
            // as outside.
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean hasThumbnailUpdate(Item item, Item originalItem) {
        String updated = item.getThumbnailUrl();
        String original = originalItem.getThumbnailUrl();
        // Null-safe comparison: both null means no update, while one null and one set means an
        // update.
        return !StringUtils.equals(updated, original);
    }

    private String makeRelative(String path) {
        // Paths without the prefix pass through unchanged; e.g. "$(contextRoot)/R/b.png" becomes
        // "R/b.png", the prefix being 15 characters long.
        if (!path.startsWith(CONTEXT_ROOT)) {
            return path;
        }
        return path.substring(CONTEXT_ROOT.length());
    }

}
