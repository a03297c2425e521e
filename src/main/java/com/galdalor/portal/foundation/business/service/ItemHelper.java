package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.Tag;

import java.util.Collection;
import java.util.Map;

/**
 * Item helper business service
 *
 * <p>A set of utility methods on {@link Item}s
 *
 */
public interface ItemHelper<T extends Item> {

    /**
     * Converts an completely transformed Item to a delta Item based on its base Item
     * be substracting base Item properties from Item properties.
     *
     * @param item an completed transformed Item
     * @return the item containing differenses between item and its base item.
     */
    T createDeltaForT(T item);

    /**
     * Merges the {@code sourceItem} and the corresponding {@code baseItem} into
     * {@code targetItem}. {@code sourceItem} is an item that may be ahead of
     * {@code baseItem} by some differences.
     * <ul>
     * <li>If {@code baseItem} is {@code null} then the merge result will be a
     * copy of {@code sourceItem} in {@code targetItem}.</li>
     * <li>If {@code targetItem} holds an object that is not the same as
     * {@code sourceItem}, then the {@code targetItem} will be emptied before
     * merging so that it will be a correct delta.</li>
     * <li>When {@code baseItem} is not {@code null}, the result in
     * {@code targetItem} will be the delta with respect to {@code baseItem}.
     * </ul>
     *
     * @param sourceItem
     *          the top item.
     * @param baseItem
     *          the underlying item.
     * @param targetItem
     *          the merge target.
     */
    void mergeItem(T sourceItem,
                      T baseItem, T targetItem);

    /**
     * Special helpermethod used by delta / inheritance mecanism.
     * Copies all non-null properties and not already existing values only from source to target
     * Similar to mergeOverridingChangedProperties except that it does not overwrite changed values
     * of target with values of source. It will apply modifications to source item to target item but
     * only where target item has null values for given properties.
     *
     * @param sourceItem the source item
     * @param targetItem the target item
     *
     * @return the merged instance of {@link Item}
     */
    T mergeOnlyCreateMissingProperties(T sourceItem, T targetItem);

    /**
     * Special helpermethod used by delta / inheritance mechanism.
     * Copies all non-null properties from source to target
     * Similar to mergeOnlyCreateMissingProperties except that it will apply ALL non-null values from
     * source to target. This will include any changes made to the target item.
     *
     * @param sourceItem the source item
     * @param targetItem the target item
     *
     * @return the merged instance of {@link Item}
     */
    T mergeOverridingChangedProperties(T sourceItem, T targetItem);

    /**
     * Merge for item update
     *
     * @param sourceItem the source item
     * @param targetItem the target item
     *
     * @return the merged instance of {@link Item}
     */
    T mergeForItemUpdate(T sourceItem, T targetItem);

    /**
     * Merge for item publish
     *
     * @param sourceItem the source item
     * @param targetItem the target item
     *
     * @return the merged instance of {@link Item}
     */
    T mergeForItemPublish(T sourceItem, T targetItem);

    /**
     * Checks the delta between the updated item and the stored item.
     *
     * @param itemToBeUpdated the updated item
     * @param itemInPersistStorage the original item
     * @throws FoundationDataException data exception
     */
    void checkForDelta(T itemToBeUpdated, T itemInPersistStorage) throws FoundationDataException;

    /**
     * Retrieve the {@link ItemHandler} instance that handles the given (type of) Item.
     *
     * @param item the {@link Item} to be handled.
     * @return The {@link ItemHandler} instance, if one can be retrieved for the provided {@link Item}.
     *         {@code null}, otherwise.
     */
    ItemHandler<T> getHandler(Item item);

    /**
     * Get all the references from an item as a property name, property value Map
     *
     * @param item the item
     * @return the references map
     */
    Map<String, String> getContentItemReferenceMap(Item item);

    /**
     * Get all the references from an item
     *
     * @param item the item
     * @return the item references
     */
    Collection<String> getContentItemReferences(Item item);

    /**
     * Gets content item references with inheritance.
     *
     * @param item the item
     * @return the content item references with inheritance
     */
    Collection<String> getContentItemReferencesWithInheritance(Item item);

    /**
     * Method used to validate the data for the given TagData
     *
     * @param tagData the given TagData
     * @throws FoundationDataException if validation fails
     */
    void validateTagData(Tag tagData) throws FoundationDataException;
}
