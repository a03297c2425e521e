/*
 * Tags stored items with one of two import tags, picked by the resource writer that imported them,
 * and strips those tags from items being exported. At construction and at the start of each bundle
 * import, both tags are looked up by name or created, and cached in an enum map keyed by writer
 * type. For each page, container and widget in a bundle, the stored copy is loaded by name, the
 * opposite import tag is removed, the matching one is added if missing, and the item is saved only
 * when one of those changed. The export side reads the same cached map.
 */
package com.galdalor.portal.foundation.business.process.helper;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.TagBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.commons.exceptions.TagAlreadyExistsException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.export.ExportBundle;
import com.galdalor.portal.foundation.domain.model.FieldFilterDefinition;
import com.galdalor.portal.foundation.domain.model.Filter;
import com.galdalor.portal.foundation.domain.model.FilterDefinition;
import com.galdalor.portal.foundation.domain.model.Sorter;
import com.galdalor.portal.foundation.domain.model.Tags;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;
import com.galdalor.portal.foundation.integration.resource.impl.FilesystemResourceWriter;

import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Helper to tag items on import based on where they are coming from.
 */
@Component
public class ImportTagHelper {

    /**
     * The two import origins; each maps to one tag in the cache map, and the two are always each
     * other's opposite.
     */
    private static enum ResourceWriterType {
        FILE_SYSTEM,
        CONTENT_SERVICES;

        /**
         * With exactly two constants, any value other than FILE_SYSTEM, including null, gives
         * FILE_SYSTEM's opposite.
         */
        private static ResourceWriterType opposite(ResourceWriterType pType) {
            return (pType == FILE_SYSTEM) ? CONTENT_SERVICES : FILE_SYSTEM;
        }

        /**
         * Compares the class itself, so only FilesystemResourceWriter counts as FILE_SYSTEM; a
         * subclass of it, any other writer or null maps to CONTENT_SERVICES.
         */
        private static ResourceWriterType getFor(Class<? extends ResourceWriter> pResourceWritingClazz) {
            return (pResourceWritingClazz == FilesystemResourceWriter.class) ? FILE_SYSTEM : CONTENT_SERVICES;
        }
    }

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImportTagHelper.class);

    private final transient TagBusinessService tagBusinessService;

    private final ItemDao<Item> itemDao;

    /**
     * Holds the looked-up or created Tag for each writer type; it is refilled by populateTagMap
     * and read by the apply and remove paths.
     */
    private final EnumMap<ResourceWriterType, Tag> mapResourceWriterTags = new EnumMap<>(ResourceWriterType.class);

    /**
     * Spring injects through this private constructor; because it fills the tag map, the tag
     * service is called during bean creation, and a failure there stops the bean from being built.
     */
    @Autowired
    private ImportTagHelper(final TagBusinessService pTagBusinessService,
                            @Qualifier("itemDao") final ItemDao<Item> pItemDao) {

        LOGGER.debug("Initialising import tag helper.");

        tagBusinessService = pTagBusinessService;
        itemDao = pItemDao;

        // Fills the map now so removeImportTags has tags to compare against even before any import
        // has run.
        populateTagMap();

        LOGGER.debug("Import tag helper initialised successfully.");
    }

    /**
     * Each put replaces the previous entry, so calling this again keeps tag objects in step with
     * what the tag service holds now.
     */
    private void populateTagMap() {

        mapResourceWriterTags.put(ResourceWriterType.FILE_SYSTEM, getOrCreateTag("Imported to File System"));
        mapResourceWriterTags.put(ResourceWriterType.CONTENT_SERVICES, getOrCreateTag("Imported to Content Services"));
    }

    private Tag getOrCreateTag(String pTagName) {

        // Stays null when a lookup returns a null first element; callers then read a null tag
        // from the map.
        Tag foundOrCreatedTag = null;
        // Matches tags whose name equals the requested name exactly.
        Filter filter = new Filter();
        filter.addFilterDefinition(new FieldFilterDefinition<>("name", FilterDefinition.ComparisonParameter.EQUALS,
                pTagName));
        Sorter sorter = Sorter.NULL;

        try {

            // Unordered lookup; when several tags share the name, whichever the service returns
            // first is used.
            Tags tags = tagBusinessService.get("[BBHOST]", sorter, filter);
            if (tags != null && tags.size() >= 1) {
                Tag tag = tags.get(0);
                if (tag != null) {
                    foundOrCreatedTag = tag;
                }
            } else {
                // Only an empty or null result leads to creation; a non-empty result whose first
                // element is null does not.
                Tag tag = new Tag.Builder(pTagName).build();
                try {
                    foundOrCreatedTag = tagBusinessService.createTag("[BBHOST]", tag);
                } catch (ItemNotFoundException e) {
                    // Checked creation failures are wrapped unchecked so callers such as the
                    // constructor need not declare them.
                    throw new FoundationRuntimeException(e);
                } catch (TagAlreadyExistsException e) {
                    // A tag created concurrently by someone else is not an error; it is fetched
                    // again here.
                    LOGGER.debug("The tag existed already, thats ok");
                    // Repeats the same name filter; if this is still empty, the method returns
                    // null.
                    Tags existingTags = tagBusinessService.get("[BBHOST]", sorter, filter);
                    if (existingTags != null && existingTags.size() >= 1) {
                        foundOrCreatedTag = existingTags.get(0);
                    }
                } catch (FoundationDataException e) {
                    throw new FoundationRuntimeException(e);
                }

            }

        } catch (ItemNotFoundException ex) {
            throw new FoundationRuntimeException("An error occured applying a tag on import.", ex);
        }

        return foundOrCreatedTag;
    }

    public void applyTagToBundleItems(ExportBundle pBundle, Class<? extends ResourceWriter> pResourceWritingClazz) throws ItemNotFoundException {

        // Reloads both tags on each import, so a tag deleted since startup is created again before
        // being applied.
        populateTagMap();

        ResourceWriterType writerType = ResourceWriterType.getFor(pResourceWritingClazz);
        ResourceWriterType oppositeWriterType = ResourceWriterType.opposite(writerType);

        // get pre-loaded tags
        Tag tagToApply = mapResourceWriterTags.get(writerType);
        Tag tagToRemove = mapResourceWriterTags.get(oppositeWriterType);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Applying tag [%s] for resource writing class [%s]",
                    tagToApply.getName(), pResourceWritingClazz.getName()));
        }

        // Only pages, containers and widgets in the bundle are tagged; other bundle contents are
        // left as they are.
        applyTagToItems(pBundle.getServerPages(), tagToApply, tagToRemove);
        applyTagToItems(pBundle.getServerContainers(), tagToApply, tagToRemove);
        applyTagToItems(pBundle.getServerWidgets(), tagToApply, tagToRemove);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Tag [%s] applied successfully.", tagToApply.getName()));
        }
    }

    private void applyTagToItems(List<? extends Item> pItems, Tag pTagToApply, Tag pTagToRemove)
            throws ItemNotFoundException {

        for (Item item : pItems) {

            // The stored copy, not the bundle's item, is read and changed, so its existing tags
            // and identity are kept.
            Item persistentItem = itemDao.getByContextItemNameItemName("[BBHOST]", item.getName());

            boolean hasTag = false;
            boolean hasOppositeTag = false;
            // Tags are compared by name only; entries without a name are skipped.
            for (ItemTag existingTag : persistentItem.getItemTags()) {

                String existingTagName = existingTag.getName();
                if (existingTagName != null) {
                    if (existingTag.getName().equals(pTagToApply.getName())) {
                        hasTag = true;
                    } else if (existingTag.getName().equals(pTagToRemove.getName())) {
                        hasOppositeTag = true;
                    }
                }

                // Stops scanning once both tags are found, because nothing more can change the
                // outcome.
                if (hasTag && hasOppositeTag) {
                    break;
                }
            }

            boolean shouldUpdate = false;

            // remove the opposite tag first
            if (hasOppositeTag) {
                removeTag(pTagToRemove, persistentItem);
                shouldUpdate = true;
            }

            if (!hasTag) {
                applyTag(pTagToApply, persistentItem);
                shouldUpdate = true;
            }

            // Skips the write when the item already had only the right tag; for example, a
            // re-import through the same writer saves nothing.
            if (shouldUpdate) {

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Applying tag [%s] to item.  itemName=[%s], itemType=[%s], itemUuid=[%s]",
                            pTagToApply.getName(),
                            item.getName(),
                            item.getItemType(),
                            item.getUuid()));
                }

                itemDao.update(persistentItem);
            }
        }
    }

    /**
     * The new link is neither blacklisted nor manageable and refers back to the Tag as well as
     * copying its name.
     */
    private void applyTag(Tag pTag, Item pItem) {
        ItemTag itemTag = new ItemTag();
        itemTag.setName(pTag.getName());
        itemTag.setBlacklist(false);
        itemTag.setManageable(false);
        itemTag.setTag(pTag);

        pItem.getItemTags().add(itemTag);
    }

    /**
     * Removes only the first entry with a matching name and does nothing if none matches.
     */
    private void removeTag(Tag pTag, Item pItem) {
        Iterator<ItemTag> i = pItem.getItemTags().iterator();

        while (i.hasNext()) {
            ItemTag removeTagCandidate = i.next();
            String tagName = removeTagCandidate.getName();
            if (tagName != null && tagName.equals(pTag.getName())) {
                i.remove();
                break;
            }
        }
    }

    /**
     * Do not export import tags with exported items.
     *
     * @param exportedItem the exported item. Must not be null.
     */
    public void removeImportTags(Item exportedItem) {

        // Changes the given item's own tag set in place; a null set or null entries are passed
        // over.
        final Set<ItemTag> itemTags = exportedItem.getItemTags();
        if (itemTags != null) {
            final Iterator<ItemTag> i = itemTags.iterator();
            while (i.hasNext()) {
                ItemTag itemTag = i.next();
                if (itemTag != null) {
                    Tag referredTag = itemTag.getTag();
                    if (referredTag != null) {
                        // found item tag which refers to the tag
                        for (Tag systemTag : mapResourceWriterTags.values()) {
                            String referredTagName = referredTag.getName();
                            String systemTagName = systemTag.getName();
                            // Matches on the referred Tag's name rather than on object identity,
                            // so a tag object loaded elsewhere is still recognised.
                            if (systemTagName.equals(referredTagName)) {
                                // item tag refers to an import tag, drop it from this item
                                i.remove();
                            }
                        }
                    }
                }
            }
        }
    }
}
