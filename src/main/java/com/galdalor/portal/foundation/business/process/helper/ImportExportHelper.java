/*
 * Prepares bundles of portal items for import and export. It orders items so that each one sits
 * next to the items it extends or is a child of. When a bundle carries a non-blank override
 * context name, it rewrites context names, portal names and bundle rights, gives each bundled item
 * a fresh UUID and repoints uuidRef properties at the new values. It also brings an item's stored
 * rights in line with a set of published rights. The ordering methods share one working list that
 * insertion and the recursive reorder steps change in place, so positions are looked up again
 * after moves. overrideContextItemNameForRights takes a list of item names, and
 * overridePortalItemNames returns the portal names it replaced.
 */
package com.galdalor.portal.foundation.business.process.helper;

import com.galdalor.commons.exceptions.DataException;
import com.galdalor.commons.utils.PathUtils;
import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemExtension;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.export.AbstractBundle;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.domain.publishing.BundleRight;
import com.galdalor.portal.foundation.domain.publishing.BundleRights;
import com.galdalor.portal.foundation.security.PropertyDefinitionRight;
import com.galdalor.portal.foundation.security.Right;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.acls.model.Sid;
import org.springframework.util.StringUtils;

/**
 * Holds only static methods and the shared logger; the private constructor stops instantiation.
 */
public final class ImportExportHelper {

    /**
     * Decides whether a parent must come before its child in the ordered list (PARENTS_FIRST) or
     * after it (CHILDREN_FIRST); extension chains are always ordered with the extended item first.
     */
    public enum OrderingMode {
        PARENTS_FIRST, CHILDREN_FIRST;

        /**
         * True when the current positions break the mode. With PARENTS_FIRST, a child at index 2
         * and its parent at 5 give childBeforeParent true, so reordering is needed; with
         * CHILDREN_FIRST the same positions need none. Equal indices count as child before parent.
         */
        public static boolean requiresReordering(final OrderingMode orderingMode, boolean childBeforeParent) {
            return ((orderingMode == PARENTS_FIRST) && childBeforeParent) ||
                    ((orderingMode == CHILDREN_FIRST) && !childBeforeParent);
        }
    }
    private enum HierarchyType {
        EXTENSION_HIERARCHY, PARENT_HIERARCHY
    }

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ImportExportHelper.class);

    private ImportExportHelper() {
        // hide me
    }

    /**
     * Uses PARENTS_FIRST as the default ordering mode.
     */
    public static <T extends Item> List<T> orderItemsByExtensionAndParentHierarchy(List<T> pUnorderedList) {
        return orderItemsByExtensionAndParentHierarchy(pUnorderedList, OrderingMode.PARENTS_FIRST);
    }

    /**
     * Builds a new list by inserting the items one at a time, so the input list keeps its order.
     * Each item is placed relative to related items already placed, and then the extension chain
     * and parent chain of the new item are repaired recursively. An empty input gives an empty
     * list.
     */
    public static <T extends Item> List<T> orderItemsByExtensionAndParentHierarchy(List<T> pUnorderedList, final OrderingMode orderingMode) {
        LOGGER.debug("Ordering items by extension and parent hierarchy");
        List<T> orderedList = new ArrayList<T>(pUnorderedList.size());
        for (T item : pUnorderedList) {
            // The default position is the end of the list, used when no related item has been
            // placed yet.
            int indexItemToAdd = orderedList.size();

            // insert given item before any extensions or parents (children)
            if (orderingMode == OrderingMode.PARENTS_FIRST) {
                indexItemToAdd = indexBeforeAnyExtensionsOrChildren(item, orderedList, indexItemToAdd);
            } else if (orderingMode == OrderingMode.CHILDREN_FIRST) {
                // Starts at the first extending item, then moves to the last child's index if that
                // is later.
                indexItemToAdd = indexBeforeAnyExtensionsOrParents(item, orderedList, indexItemToAdd);
            }

            orderedList.add(indexItemToAdd, item);

            // Extension ordering goes through the four-argument reorderHierarchies, which always
            // uses PARENTS_FIRST whatever mode was passed in.
            recursivelyReorderExtensionHierarchy(item, orderedList, indexItemToAdd);
            // The index is looked up again because the extension step may have moved this item.
            // For example, an item inserted at 0 whose extended item sits at 3 moves that extended
            // item to 0, which pushes this item to 1.
            recursivelyReorderParentHierarchy(item, orderedList, orderedList.indexOf(item), orderingMode);
        }
        LOGGER.debug("Finished ordering items by extension and parent hierarchy");
        return orderedList;
    }

    /**
     * Does nothing unless the bundle has a non-blank override name; otherwise it applies the
     * context rewrite to each of the eight item lists in turn.
     */
    public static void overrideContextItemName(AbstractBundle pBundle) {
        String overrideContextItemName = pBundle.getOverrideContextItemName();
        if (StringUtils.hasText(overrideContextItemName)) {
            overrideContextItemNameForItems(pBundle.getPortals(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getPortalPages(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getPortalContainers(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getPortalWidgets(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getPages(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getContainers(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getWidgets(), overrideContextItemName);
            overrideContextItemNameForItems(pBundle.getLinks(), overrideContextItemName);
        }
    }

    /**
     * Renames every portal in the bundle to the override name and returns the previous names in
     * list order. With no override text nothing changes and an empty list is returned.
     */
    public static List<String> overridePortalItemNames(AbstractBundle pBundle) {
        List<String> overriddenPortalNames = new ArrayList<String>();
        String overrideContextItemName = pBundle.getOverrideContextItemName();
        if (StringUtils.hasText(overrideContextItemName)) {
            overriddenPortalNames = overrideItemNameForItems(pBundle.getPortals(), overrideContextItemName);
        }
        return overriddenPortalNames;
    }

    /**
     * For non-link types, every existing right is first written back with profile NONE. A fresh
     * read then gives the state the delta is computed against, and only a non-empty delta is
     * written. Link items skip the reset, so their existing rights remain and change only through
     * the delta.
     */
    public static void updateRightsForItem(String contextItemName, String itemName, String itemType,
                                           List<Right<? extends Sid>> publishRights,
                                           ItemBusinessService itemBusinessService) throws FoundationException {

        if (!ItemType.LINK.equals(ItemType.fromString(itemType))) {
            // only reset rights for non-link items
            List<Right<? extends Sid>> oldRights = itemBusinessService.getRightsForItem(contextItemName, itemName);
            // Changes the fetched Right objects in place before sending them back to the service.
            setAllRightsToNone(oldRights);
            itemBusinessService.updateRightsForPublishingItem(contextItemName, itemName, oldRights);
        }

        // we want to obtain an accurate snapshot of the existing rights
        List<Right<? extends Sid>> currentRights =
                itemBusinessService.getRightsForItem(contextItemName, itemName);

        // calculate difference between before and after
        List<Right<? extends Sid>> deltaRights = calculateDelta(currentRights, publishRights);
        // An empty delta skips the service call entirely.
        if (!deltaRights.isEmpty()) {
            // update with delta
            itemBusinessService.updateRightsForPublishingItem(contextItemName, itemName, deltaRights);
        }
    }

    private static void setAllRightsToNone(List<Right<? extends Sid>> rights) {
        for (Right<? extends Sid> right : rights) {
            right.setSecurityProfile(SecurityProfile.NONE);
        }
    }

    /**
     * Compares the two lists in two passes. The first pass walks the current rights: a matching
     * publish right is sent again when its profile differs or it is not marked inherited, and an
     * unmatched current right is set to NONE in place and added. The second pass adds publish
     * rights that have no current match. Example: current A (profile P) and B, against publish A
     * (profile P, inherited) and C, give [B as NONE, C].
     */
    private static List<Right<? extends Sid>> calculateDelta(List<Right<? extends Sid>> currentRights,
                                                             List<Right<? extends Sid>> publishRights) {

        // calculate the delta between old/current and to be published rights
        List<Right<? extends Sid>> deltaRights = new ArrayList<Right<? extends Sid>>();
        for (Right<? extends Sid> currentRight : currentRights) {
            boolean rightFound = false;
            for (Right<? extends Sid> publishRight : publishRights) {
                if (isSameRight(currentRight, publishRight)) {
                    rightFound = true;
                    if (!currentRight.getSecurityProfile().equals(publishRight.getSecurityProfile())
                            || !publishRight.getInherited().equals(Boolean.TRUE)) {
                        // re-add the publish right when its profile differs or it is not inherited
                        deltaRights.add(publishRight);
                    }
                    // Stops at the first match, so only one publish right is considered for each
                    // current right.
                    break;
                }
            }
            if (!rightFound) {
                // current right is not among the publish rights, so revoke it
                currentRight.setSecurityProfile(SecurityProfile.NONE);
                // The revoked entry is the same object the service returned, now carrying NONE.
                deltaRights.add(currentRight);
            }
        }
        // Second pass: publish rights with no counterpart among the current rights are new grants.
        for (Right<? extends Sid> publishRight : publishRights) {
            boolean rightFound = false;
            for (Right currentRight : currentRights) {
                if (isSameRight(publishRight, currentRight)) {
                    rightFound = true;
                    break;
                }
            }
            if (!rightFound) {
                deltaRights.add(publishRight);
            }
        }
        return deltaRights;
    }

    /**
     * Two rights match when their runtime classes are exactly equal, so a subclass does not match
     * its superclass, and their SIDs are equal. Property definition rights must also share a
     * property name. Profile and the inherited flag are not compared here.
     */
    private static boolean isSameRight(final Right aRight, final Right bRight) {
        boolean isSameRight = false;
        if (aRight.getClass().equals(bRight.getClass()) && aRight.getSid().equals(bRight.getSid())) {
            if (aRight instanceof PropertyDefinitionRight) {
                PropertyDefinitionRight aPropRight = (PropertyDefinitionRight)aRight;
                PropertyDefinitionRight bPropRight = (PropertyDefinitionRight)bRight;
                if (aPropRight.getName().equals(bPropRight.getName())) {
                    isSameRight = true;
                }
            } else {
                isSameRight = true;
            }
        }
        return isSameRight;
    }

    /**
     * Only items with a non-blank extended item name are checked. The extended item is found by
     * the name and context that ItemExtension reads from the extending item; if it is not in the
     * list yet, nothing moves.
     */
    private static <T extends Item> void recursivelyReorderExtensionHierarchy(T pExtendingItem, List<T> pItemList, int pIndexOfExtendingItem) {
        LOGGER.debug("Recursively reordering extension hierarchy for item: " + pExtendingItem.getName());
        if (StringUtils.hasText(pExtendingItem.getExtendedItemName())) {
            ItemExtension itemExtension = new ItemExtension(pExtendingItem);
            LOGGER.debug("Item has extendedItem: " + itemExtension.getItemName() + ", reordering");
            int indexOfExtendedItem = indexOfItem(itemExtension.getItemName(), itemExtension.getContextName(), pItemList);
            reorderHierarchies(pItemList, pIndexOfExtendingItem, indexOfExtendedItem, HierarchyType.EXTENSION_HIERARCHY);
        }
        LOGGER.debug("Finished recursively reordering extension hierarchy for item: " + pExtendingItem.getName());
    }

    private static <T extends Item> void recursivelyReorderParentHierarchy(final T pItem, final List<T> pItemList, final int pIndexOfItem, final OrderingMode orderingMode) {
        LOGGER.debug("Recursively reordering parent hierarchy for item: " + pItem.getName());
        // Parent names that are blank or equal to the literal [BBHOST] are not looked up, so such
        // items never trigger a move.
        if (StringUtils.hasText(pItem.getParentItemName()) && !pItem.getParentItemName().equals("[BBHOST]")) {
            LOGGER.debug("Item has parentItem: " + pItem.getParentItemName() + ", reordering");
            // The parent is searched for within the item's own context name.
            int indexOfParentItem = indexOfItem(pItem.getParentItemName(), pItem.getContextItemName(), pItemList);
            reorderHierarchies(pItemList, pIndexOfItem, indexOfParentItem, orderingMode, HierarchyType.PARENT_HIERARCHY);
        }
        LOGGER.debug("Finished recursively reordering parent hierarchy for item: " + pItem.getName());
    }

    /**
     * Moves one item so that the pair satisfies the mode, then recurses on the parent or extended
     * item so the chain above it is fixed too. A missing dependent (-1) means no move. Example
     * with PARENTS_FIRST: child at 1 and parent at 4; the parent is removed and reinserted at 1,
     * which pushes the child to 2, and the recursion continues from the parent at 1.
     */
    private static <T extends Item> void reorderHierarchies(List<T> pItemList, int indexOfItem, int indexOfDependentItem,
                                                            final OrderingMode orderingMode, HierarchyType hierarchyType) {
        LOGGER.debug("OrderingMode = " + orderingMode + ", HierarchyType=" + hierarchyType);
        // let us check whether the iterated item is at a lower index than the dependant (extended) item
        boolean childBeforeParent = indexOfItem <= indexOfDependentItem;
        boolean requiresReordering = (indexOfDependentItem != -1)?
                OrderingMode.requiresReordering(orderingMode, childBeforeParent): false;
        if (requiresReordering) {
            LOGGER.debug("This item needs to be moved in accordance with the ordering mode");
            T parentOrExtendedItem = pItemList.get(indexOfDependentItem);
            T childItem = pItemList.get(indexOfItem);
            if (orderingMode == OrderingMode.PARENTS_FIRST) {
                // move the parent/extended item to the child's position
                indexOfDependentItem = indexOfItem;
                // The parent sits at or after the child's index, so removing it does not shift the
                // child's index, which becomes the parent's new slot.
                pItemList.remove(parentOrExtendedItem);
                pItemList.add(indexOfDependentItem, parentOrExtendedItem);
            } else if (orderingMode == OrderingMode.CHILDREN_FIRST) {
                // Here the child sits after the parent, so removing the child leaves the parent's
                // index unchanged. Reinserting there puts the child directly before the parent:
                // parent 1 and child 3 become child 1 and parent 2.
                pItemList.remove(childItem);
                pItemList.add(indexOfDependentItem, childItem);
            } else {
                throw new IllegalArgumentException("No ordering mode was specified.");
            }

            // The recursion starts from the index held in indexOfDependentItem; in PARENTS_FIRST
            // this is the parent's new position.
            recursivelyReorderExtensionHierarchy(parentOrExtendedItem, pItemList, indexOfDependentItem);
            recursivelyReorderParentHierarchy(parentOrExtendedItem, pItemList, indexOfDependentItem, orderingMode);
        }
        LOGGER.debug("Finished reordering hierarchies");
    }

    /**
     * Used for extension chains, which are always ordered with the extended item first.
     */
    private static <T extends Item> void reorderHierarchies(List<T> pItemList, int pIndexOfItem, int indexOfParentOrExtension, HierarchyType hierarchyType) {
        reorderHierarchies(pItemList, pIndexOfItem, indexOfParentOrExtension, OrderingMode.PARENTS_FIRST, hierarchyType);
    }

    /**
     * Returns the smaller of the first extending item's index and the first child's index, or
     * pInitialIndex when neither is present. The new item therefore goes before every related item
     * already placed. Example: an extension at 4 and a child at 2 give 2.
     */
    private static <T extends Item> int indexBeforeAnyExtensionsOrChildren(T pItem, List<T> pItemList, int pInitialIndex) {
        LOGGER.debug("Determining index, starting index: " + pInitialIndex);
        int indexToAddItem = pInitialIndex;
        int indexOfFirstExtendingItem = indexOfFirstExtendingItem(pItem, pItemList);
        int indexOfFirstChildItem = indexOfFirstChildItem(pItem, pItemList);
        if (indexOfFirstExtendingItem > -1) {
            LOGGER.debug("Extensions found at index: " + indexOfFirstExtendingItem + ", changing index");
            indexToAddItem = indexOfFirstExtendingItem;
        }
        if (indexOfFirstChildItem > -1) {
            LOGGER.debug("Children found at index: " + indexOfFirstChildItem);
            if (indexToAddItem > indexOfFirstChildItem) {
                LOGGER.debug("Changing item index to: " + indexOfFirstChildItem);
                indexToAddItem = indexOfFirstChildItem;
            }
        }
        return indexToAddItem;
    }

    /**
     * Takes the first extending item's index, then moves to the last child's index if that is
     * larger. Example: an extension at 1 and children at 2 and 5 give 5. Because pInitialIndex is
     * the list size, a child changes the result only when an extending item was found at an
     * earlier index.
     */
    private static <T extends Item> int indexBeforeAnyExtensionsOrParents(T pItem, List<T> pItemList, int pInitialIndex) {
        LOGGER.debug("Determining index, starting index: " + pInitialIndex);
        int indexToAddItem = pInitialIndex;
        int indexOfFirstExtendingItem = indexOfFirstExtendingItem(pItem, pItemList);
        int indexOfLastChildItem = indexOfLastChildItem(pItem, pItemList);
        if (indexOfFirstExtendingItem > -1) {
            LOGGER.debug("Extensions found at index: " + indexOfFirstExtendingItem + ", changing index");
            indexToAddItem = indexOfFirstExtendingItem;
        }
        if (indexOfLastChildItem > -1) {
            LOGGER.debug("Children found at index: " + indexOfLastChildItem);
            if (indexToAddItem < indexOfLastChildItem) {
                LOGGER.debug("Changing item index to: " + indexOfLastChildItem);
                indexToAddItem = indexOfLastChildItem;
            }
        }
        return indexToAddItem;
    }

    /**
     * Matches on name only: it compares the extended name that ItemExtension reads from each list
     * item with pItem's name, and context is not compared. Blank names are skipped.
     */
    private static <T extends Item> int indexOfFirstExtendingItem(T pItem, List<T> pItemList) {
        int index = -1;
        for (T listItem : pItemList) {
            String unbracketedExtendedItemName = new ItemExtension(listItem).getItemName();
            if (StringUtils.hasText(unbracketedExtendedItemName) && unbracketedExtendedItemName.equals(pItem.getName())) {
                index = pItemList.indexOf(listItem);
                LOGGER.debug("Found extending item at index: " + index);
                break;
            }
        }
        return index;
    }

    /**
     * Returns the first list item whose parent name equals pItem's name, ignoring context, or -1
     * when there is none.
     */
    private static <T extends Item> int indexOfFirstChildItem(T pItem, List<T> pItemList) {
        int index = -1;
        for (T listItem : pItemList) {
            if (StringUtils.hasText(listItem.getParentItemName()) &&
                listItem.getParentItemName().equals(pItem.getName())) {

                index = pItemList.indexOf(listItem);
                LOGGER.debug("Found child item at index: " + index);
                break;
            }
        }
        return index;
    }

    /**
     * Scans from the end so that the highest-index child is returned.
     */
    private static <T extends Item> int indexOfLastChildItem(T pItem, List<T> pItemList) {
        int index = -1;
        for (int idx = pItemList.size()-1; idx >= 0; idx--) {
            Item listItem = pItemList.get(idx);
            if (StringUtils.hasText(listItem.getParentItemName()) &&
                    listItem.getParentItemName().equals(pItem.getName())) {

                index = pItemList.indexOf(listItem);
                LOGGER.debug("Found child item at last index: " + index);
                break;
            }
        }
        return index;
    }

    /**
     * Both name and context must match exactly. A result of -1 tells reorderHierarchies that the
     * related item has not been placed, so no move happens.
     */
    private static <T extends Item> int indexOfItem(String pItemName, String pContextItemName, List<T> pItemList) {
        int index = -1;
        for (T listItem : pItemList) {
            if (listItem.getName().equals(pItemName) && listItem.getContextItemName().equals(pContextItemName)) {
                index = pItemList.indexOf(listItem);
                LOGGER.debug("Found item " + pItemName + " at index: " + index);
                break;
            }
        }
        return index;
    }

    /**
     * Items whose context is [BBHOST] are left unchanged. For the others, a parent name equal to
     * the old context is switched to the new name first, because that comparison needs the old
     * context before it is overwritten.
     */
    private static <T extends Item> void overrideContextItemNameForItems(List<T> items, String overriddenContextItemName) {
        for (T item : items) {
            if (!"[BBHOST]".equals(item.getContextItemName())) {
                if (item.getParentItemName() != null && item.getContextItemName().equals(item.getParentItemName())) {
                    item.setParentItemName(overriddenContextItemName);
                }
                item.setContextItemName(overriddenContextItemName);
            }
        }
    }

    /**
     * Does nothing without a non-blank override name. Rights under [BBHOST] keep that context:
     * those whose item name is in pNames get the override as their item name, and the rest are
     * kept as the same object. Every other right moves to the override context with its item name,
     * type and rights unchanged.
     */
    public static void overrideContextItemNameForRights(AbstractBundle pBundle, List<String> pNames) {
        String overriddenContextItemName = pBundle.getOverrideContextItemName();
        if (StringUtils.hasText(overriddenContextItemName)) {
            List<BundleRight> targetBundleRights = new BundleRights();
            for (BundleRight bundleRight : pBundle.getBundleRights()) {
                BundleRight targetBundleRight;
                if (bundleRight.getContextItemName().equals("[BBHOST]")) {
                    if (pNames.contains(bundleRight.getItemName())) {
                        targetBundleRight = new BundleRight("[BBHOST]", overriddenContextItemName, bundleRight.getItemType(), bundleRight.getRights());
                    } else {
                        targetBundleRight = bundleRight;
                    }
                } else {
                    targetBundleRight = new BundleRight(overriddenContextItemName, bundleRight.getItemName(), bundleRight.getItemType(), bundleRight.getRights());
                }
                targetBundleRights.add(targetBundleRight);
            }
            // The results are collected in a separate list first, so the bundle's list is not
            // changed while it is being iterated. Its contents are then replaced, keeping the
            // original order.
            pBundle.getBundleRights().clear();
            pBundle.getBundleRights().addAll(targetBundleRights);
        }
    }

    /**
     * Runs only with a non-blank override name. All eight lists get new UUIDs before any reference
     * is rewritten, so a uuidRef in one list can point at an item in another list. If two items
     * share an old UUID, putAll keeps the mapping from the list processed later.
     */
    public static void mapIdentities(AbstractBundle pAbstractBundle) {
        String overriddenContextItemName = pAbstractBundle.getOverrideContextItemName();
        if (StringUtils.hasText(overriddenContextItemName)) {
            Map<String, String> mappedIdentities = new HashMap<String, String>();
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getPortals()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getPortalPages()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getPortalContainers()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getPortalWidgets()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getPages()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getContainers()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getWidgets()));
            mappedIdentities.putAll(mapIdentitiesForItems(pAbstractBundle.getLinks()));
            mapIdentitiesForReferencedItems(pAbstractBundle.getPortals(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getPortalPages(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getPortalContainers(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getPortalWidgets(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getPages(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getContainers(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getWidgets(), mappedIdentities);
            mapIdentitiesForReferencedItems(pAbstractBundle.getLinks(), mappedIdentities);
        }
    }

    /**
     * Converts the {@code resourcePath} to a full path prefixed with the {@code relativeRoot} dir.
     *
     * @param resourcePath partial file path sans relative root dir
     * @param relativeRoot root dir to prefix the path with
     * @return full path pointing to the resource
     * @throws DataException if the provided path is invalid
     */
    public static String convertPath(String resourcePath, String relativeRoot) throws DataException {
        LOGGER.debug("convertPath({},{})", resourcePath, relativeRoot);
        // The slash is always inserted, so a root that already ends in a slash reaches cleanPath
        // with a doubled separator.
        return PathUtils.cleanPath(relativeRoot + "/" + resourcePath);
    }

    /**
     * Rewrites each uuidRef property whose stored value is a key of the map. The new property has
     * the same name, a string value holding the new UUID and the uuidRef type. Blank values and
     * values not in the map, such as references to items outside the bundle, stay as they are.
     */
    private static <T extends Item> void mapIdentitiesForReferencedItems(List<T> items, Map<String, String> pMappedIdentities) {
        for (T item : items) {
            for (PropertyDefinition propertyDefinition : item.getPropertyDefinitions().values()) {
                BasePropertyValue value = propertyDefinition.getValue();
                if ("uuidRef".equals(value.getType())) {
                    String uuid = value.getInternalValue();
                    if (StringUtils.hasText(uuid)) {
                        String newUuidRefString = pMappedIdentities.get(uuid);
                        if (newUuidRefString != null) {
                            StringPropertyValue propertyValue = new StringPropertyValue(newUuidRefString);
                            propertyValue.setType("uuidRef");
                            PropertyDefinition newPropertyDefinition = new PropertyDefinition(propertyDefinition.getName(), propertyValue);
                            item.setProperty(newPropertyDefinition);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives each item a random UUID in place and maps its old UUID to the new one. The new value
     * is read back through getUuid after it is set.
     */
    private static <T extends Item> Map<String, String> mapIdentitiesForItems(List<T> items) {
        Map<String, String> mappedUuids = new HashMap<String, String>();
        for (T item : items) {
            String oldUuid = item.getUuid();
            item.setUuid(UUID.randomUUID().toString());
            String newUuid = item.getUuid();
            mappedUuids.put(oldUuid, newUuid);
        }
        return mappedUuids;
    }

    /**
     * Records each name before overwriting it, so the returned list holds the previous names in
     * item order; afterwards every item carries the same name.
     */
    private static <T extends Item> List<String> overrideItemNameForItems(List<T> items, String overriddenItemName) {
        List<String> overriddenItemNames = new ArrayList<String>();
        for (T item : items) {
            overriddenItemNames.add(item.getName());
            item.setName(overriddenItemName);
        }
        return overriddenItemNames;
    }
}
