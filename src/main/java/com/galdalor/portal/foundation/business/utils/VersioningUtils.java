package com.galdalor.portal.foundation.business.utils;

import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.exceptions.VersioningException;
import com.galdalor.portal.foundation.business.integration.PreviewItemDao;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemCacheMetaData;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.export.AbstractBundle;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.domain.publishing.PublishActionType;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.stream.StreamResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Marshaller;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Helpers for versioning and previewing pages: walking version bundles and the item trees rebuilt from them.
 */
@Component("versioningUtils")
public class VersioningUtils {

    private static final String CONTENT_REF = "contentRef";

    private static final String TEMPLATE_NAME = "TemplateName";

    /**
     * Context name under which every template is looked up in lookupAndApplyTemplatesRecursively.
     */
    private static final String SERVER_CONTEXT = "[BBHOST]";

    private final Marshaller marshaller;

    @Autowired
    public VersioningUtils(@Qualifier("jaxb2Marshaller") final Marshaller pMarshaller) {
        this.marshaller = pMarshaller;
    }

    /**
     * Writes the bundle as XML to the debug log, only when debug logging is on.
     *
     * @param log the logger to write to
     * @param title a title for the log line
     * @param bundle the bundle
     */
    public void debugBundleToXmlIfEnabled(final StrictLogger log, final String title, final Object bundle) {
        // Returning here means the bundle is only marshalled when debug logging is on.
        if (!log.isDebugEnabled()) {
            return;
        }
        final StringWriter writer = new StringWriter();
        try {
            marshaller.marshal(bundle, new StreamResult(writer));
            log.debug("{}:\n{}", title, writer);
        } catch (IOException | RuntimeException e) {
            log.debug("{}: bundle could not be written as XML: {}", title, e.getMessage());
        }
    }

    /**
     * All items of a bundle (portals, portal catalog items, pages, containers, widgets and links).
     */
    private static List<Item> itemsOf(final AbstractBundle bundle) {
        // The groups are added in this order. In the maps built from this list, a later item with
        // the same key replaces an earlier one, so a link named like a page wins.
        final List<Item> items = new ArrayList<Item>();
        items.addAll(bundle.getPortals());
        items.addAll(bundle.getPortalPages());
        items.addAll(bundle.getPortalContainers());
        items.addAll(bundle.getPortalWidgets());
        items.addAll(bundle.getPages());
        items.addAll(bundle.getContainers());
        items.addAll(bundle.getWidgets());
        items.addAll(bundle.getLinks());
        return items;
    }

    /**
     * Maps the items of a bundle by name.
     */
    public static Map<String, Item> bundleToMapOfItemsByName(final AbstractBundle bundle) {
        // Keys keep the position of their first insertion, while the value is that of the last
        // item with that name.
        final Map<String, Item> map = new LinkedHashMap<String, Item>();
        for (final Item item : itemsOf(bundle)) {
            map.put(item.getName(), item);
        }
        return map;
    }

    /**
     * Maps the items of a bundle by uuid.
     */
    public static Map<String, Item> bundleToMapOfItemsByUuid(final AbstractBundle bundle) {
        final Map<String, Item> map = new LinkedHashMap<String, Item>();
        for (final Item item : itemsOf(bundle)) {
            // Items with a null uuid all share the single null key, and only the last of them is
            // kept.
            map.put(item.getUuid(), item);
        }
        return map;
    }

    /**
     * Sets the next publish action of every item of the bundle.
     */
    public static void setPublishAction(final AbstractBundle bundle, final PublishActionType action) {
        for (final Item item : itemsOf(bundle)) {
            item.setNextPublishAction(action);
        }
    }

    /**
     * Gets the content reference values of all items of the bundle. Every value object is returned, also when
     * several items refer to the same content, so that changing the values changes every item.
     */
    public static List<BasePropertyValue> collateContentReferences(final AbstractBundle bundle) {
        final List<BasePropertyValue> references = new ArrayList<BasePropertyValue>();
        for (final Item item : itemsOf(bundle)) {
            // Items without property definitions hold no references.
            if (item.getPropertyDefinitions() == null) {
                continue;
            }
            for (final PropertyDefinition definition : item.getPropertyDefinitions().values()) {
                final BasePropertyValue value = definition.getValue();
                // Null values, other property types and content refs without text are skipped.
                if (value != null && CONTENT_REF.equals(value.getType())
                        && StringUtils.hasText(value.getInternalValue())) {
                    references.add(value);
                }
            }
        }
        return references;
    }

    /**
     * Finds the name of the page an item sits in, by following the parent names of the items in the map.
     *
     * @param itemsByName the items by name
     * @param item the item
     * @return the name of the page
     * @throws VersioningException when the chain of parents does not reach a page
     */
    public static String recursivelyFindPageName(final Map<String, Item> itemsByName, final Item item)
            throws VersioningException {
        Item current = item;
        final Set<String> seen = new HashSet<String>();
        // An item that is itself a page gives its own name.
        while (!(current instanceof Page)) {
            final String parentName = current.getParentItemName();
            // The seen set turns a cycle of parent names into an exception instead of an endless
            // loop. For example, X with parent Y and Y with parent X throws on the second visit to
            // Y.
            if (parentName == null || !seen.add(parentName) || !itemsByName.containsKey(parentName)) {
                throw new VersioningException("No page found for item " + item.getName());
            }
            current = itemsByName.get(parentName);
        }
        return current.getName();
    }

    /**
     * Gets the items of the current page that a version no longer holds: the items below the page that belong to
     * the page itself (not inherited from a master page) and whose uuid is not in the version.
     *
     * @param currentPage the current page, with its children
     * @param versionItemsByUuid the items of the version by uuid
     * @return the items to delete
     * @throws VersioningException when an item cannot be placed in a page
     */
    public static List<Item> computeItemsToDelete(final Page currentPage, final Map<String, Item> versionItemsByUuid)
            throws VersioningException {
        final List<Item> descendants = new ArrayList<Item>();
        // The page itself is not among the descendants, so it is never returned for deletion.
        collectDescendants(currentPage, descendants);
        // Parents are resolved in the current tree, not in the version. With duplicate names, the
        // last descendant wins.
        final Map<String, Item> treeByName = new HashMap<String, Item>();
        treeByName.put(currentPage.getName(), currentPage);
        for (final Item item : descendants) {
            treeByName.put(item.getName(), item);
        }
        final List<Item> itemsToDelete = new ArrayList<Item>();
        for (final Item item : descendants) {
            if (!versionItemsByUuid.containsKey(item.getUuid())
                    && currentPage.getName().equals(findPageNameOrNull(treeByName, item))) {
                itemsToDelete.add(item);
            }
        }
        return itemsToDelete;
    }

    private static String findPageNameOrNull(final Map<String, Item> itemsByName, final Item item) {
        try {
            return recursivelyFindPageName(itemsByName, item);
        } catch (final VersioningException e) {
            return null;
        }
    }

    private static void collectDescendants(final Item item, final List<Item> descendants) {
        // Depth first and pre-order: each child is added before its own children. Non-containers
        // and null child lists end the walk.
        if (item instanceof BaseContainer && ((BaseContainer) item).getChildren() != null) {
            for (final Item child : ((BaseContainer) item).getChildren()) {
                descendants.add(child);
                collectDescendants(child, descendants);
            }
        }
    }

    /**
     * The item and all items below it.
     */
    private static List<Item> treeOf(final Item root) {
        final List<Item> items = new ArrayList<Item>();
        items.add(root);
        collectDescendants(root, items);
        return items;
    }

    /**
     * Gets copies of the tags that are hidden (blacklisted) on the current page, so that a restored version keeps
     * them hidden.
     *
     * @param currentPage the page as it is now
     * @param restoredPage the page of the version
     * @return the tags to hide
     */
    public static Set<ItemTag> prepareTagsToHide(final Page currentPage, final Page restoredPage) {
        final Set<ItemTag> tagsToHide = new HashSet<ItemTag>();
        if (currentPage.getItemTags() == null) {
            return tagsToHide;
        }
        for (final ItemTag itemTag : currentPage.getItemTags()) {
            // A null blacklist flag counts as not hidden.
            if (Boolean.TRUE.equals(itemTag.isBlacklist())) {
                tagsToHide.add(itemTag.copy());
            }
        }
        return tagsToHide;
    }

    /**
     * Gets the items of the map whose parent has the given name, in a new list.
     */
    public static List<Item> filterValuesHavingParentName(final Map<String, Item> items, final String parentItemName) {
        final List<Item> children = new ArrayList<Item>();
        for (final Item item : items.values()) {
            // A null parent name gives an empty list; it never matches items without a parent.
            if (parentItemName != null && parentItemName.equals(item.getParentItemName())) {
                children.add(item);
            }
        }
        return children;
    }

    /**
     * Tells whether the collection holds an item with the uuid of the given item.
     */
    public static boolean collectionContainsItemByUuid(final Collection<Item> items, final Item item) {
        for (final Item candidate : items) {
            // Null uuids never match, even when both items have none.
            if (candidate.getUuid() != null && candidate.getUuid().equals(item.getUuid())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the page extends another (master) page.
     */
    public static boolean extendsSomeMasterPage(final Page page) {
        return StringUtils.hasText(page.getExtendedItemName()) || page.getExtendedItem() != null;
    }

    /**
     * Sets the extended item of an item from the repository, and so on up the chain of extensions. Every extended
     * item, with the containers and the page above it, is put in the map by uuid, so that a preview of a page that
     * extends a master page holds the master page's items too.
     *
     * @param item an item of a version
     * @param previewItemDao the dao to look the extended items up
     * @param extensionItems the map the extended items are put in
     * @throws ItemNotFoundException when an extended item does not exist
     */
    public static void bottomUpSetExtensionHierarchy(final Item item, final PreviewItemDao previewItemDao,
            final Map<String, Item> extensionItems) throws ItemNotFoundException {
        // The recursion ends at an item with no extended item name.
        if (!StringUtils.hasText(item.getExtendedItemName())) {
            return;
        }
        final ItemExtension extension = new ItemExtension(item);
        // A missing extended item ends the whole walk with ItemNotFoundException.
        final Item extendedItem = previewItemDao.getByContextItemNameItemName(extension.getContextName(),
                extension.getItemName());
        item.setExtendedItem(extendedItem);
        // The extended item is set before this check. A uuid already in the map stops the walk,
        // which also ends circular extensions.
        if (extensionItems.containsKey(extendedItem.getUuid())) {
            return;
        }
        extensionItems.put(extendedItem.getUuid(), extendedItem);
        Item current = extendedItem;
        // The climb stops at a page, at an empty parent name, or when the parent is the context
        // item itself, so that item is not added.
        while (!(current instanceof Page) && StringUtils.hasText(current.getParentItemName())
                && !current.getParentItemName().equals(current.getContextItemName())) {
            try {
                current = previewItemDao.getByContextItemNameItemName(current.getContextItemName(),
                        current.getParentItemName());
            } catch (final ItemNotFoundException e) {
                break;
            }
            extensionItems.put(current.getUuid(), current);
        }
        // The recursion continues from the extended item, so a chain of master pages is followed
        // to its end.
        bottomUpSetExtensionHierarchy(extendedItem, previewItemDao, extensionItems);
    }

    /**
     * Sets on every item of the tree the template that its TemplateName property names, or the default template of
     * its type.
     *
     * @param root the root of the tree
     * @param templateBusinessService the service to look the templates up
     * @throws ItemNotFoundException when a template does not exist
     */
    public static void lookupAndApplyTemplatesRecursively(final Item root,
            final ItemBusinessService<Template> templateBusinessService) throws ItemNotFoundException {
        final Map<String, Template> templates = new HashMap<String, Template>();
        for (final Item item : treeOf(root)) {
            // Templates in the tree get no template of their own.
            if (item instanceof Template) {
                continue;
            }
            String templateName = item.getPropertyValue(TEMPLATE_NAME);
            if (!StringUtils.hasText(templateName)) {
                // For example, an item of type PAGE with no TemplateName gets "page-default".
                templateName = item.getItemType().name().toLowerCase() + "-default";
            }
            // Each template name is looked up once per call and shared by every item that names
            // it.
            Template template = templates.get(templateName);
            if (template == null) {
                template = templateBusinessService.getItem(SERVER_CONTEXT, templateName, false);
                templates.put(templateName, template);
            }
            item.setTemplate(template);
        }
    }

    /**
     * Makes every item of the tree read only for the viewer: a version is never edited.
     */
    public static void setReadOnlySecurityProfileRecursively(final Item root) {
        for (final Item item : treeOf(root)) {
            // Every item of the tree, including the root, is overwritten whatever profile it had.
            item.setSecurityProfile(SecurityProfile.CONSUMER);
        }
    }

    /**
     * Gives every item of the tree cache meta data where it has none.
     */
    public static void addCacheMetadata(final Item root) {
        for (final Item item : treeOf(root)) {
            // Existing meta data is kept.
            if (item.getItemCacheMetaData() == null) {
                item.setItemCacheMetaData(new ItemCacheMetaData());
            }
        }
    }

    /**
     * Checks that the catalog items that the items of a page extend still exist.
     *
     * @param page the page, with its children
     * @param itemDao the dao to look the catalog items up
     * @return the items whose extended item is missing
     */
    public static List<PortalCatalogValidationContext.MissingItemInfo> validateTreeAgainstPortalCatalog(
            final Page page, final ItemDao itemDao) {
        final PortalCatalogValidationContext context = new PortalCatalogValidationContext(itemDao);
        // The page itself is checked as well as every item below it.
        for (final Item item : treeOf(page)) {
            context.validate(item);
        }
        return context.getMissingItems();
    }

    /**
     * Collects the items whose extended item does not exist.
     */
    public static final class PortalCatalogValidationContext {

        /**
         * An item whose extended item is missing.
         */
        public static final class MissingItemInfo {
            public final String itemName;
            public final String itemType;
            public final String extendedItemName;

            MissingItemInfo(final String pItemName, final String pItemType, final String pExtendedItemName) {
                itemName = pItemName;
                itemType = pItemType;
                extendedItemName = pExtendedItemName;
            }
        }

        private final ItemDao itemDao;

        private final List<MissingItemInfo> missingItems = new ArrayList<MissingItemInfo>();

        PortalCatalogValidationContext(final ItemDao pItemDao) {
            itemDao = pItemDao;
        }

        void validate(final Item item) {
            if (!StringUtils.hasText(item.getExtendedItemName())) {
                return;
            }
            final ItemExtension extension = new ItemExtension(item);
            // Each item costs one exists lookup; nothing is cached between items.
            if (!itemDao.exists(extension.getContextName(), extension.getItemName())) {
                // The full extended item name is recorded as stored on the item, not the parts
                // split by ItemExtension.
                missingItems.add(new MissingItemInfo(item.getName(), item.getType(), item.getExtendedItemName()));
            }
        }

        public List<MissingItemInfo> getMissingItems() {
            // This is the list that validate appends to, so later calls to validate add to a list
            // already returned.
            return missingItems;
        }
    }
}
