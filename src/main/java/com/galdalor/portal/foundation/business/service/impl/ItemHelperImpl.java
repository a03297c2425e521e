/*
 * Merges a cached or original item with an updated item, and optionally with a customized item,
 * for several flows: a three-way merge, filling in missing properties, overriding changed
 * properties, item update and publish. It also strips unchanged parts from an update so only a
 * delta remains, collects content references from property values, and validates tag data. Each
 * merge changes its first item argument in place: property maps are reconciled first, then tags,
 * then mergeItemAttributes copies scalar attributes and returns that same item. Where both exist,
 * a customized value wins over an updated one, and an updated value wins over the original.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.extension.ItemHandler;
import com.galdalor.portal.foundation.business.service.handler.ItemHandlerRegistry;
import com.galdalor.portal.foundation.commons.exceptions.FoundationDataException;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Tag;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.security.SecurityProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the bean "itemHelper", which is the qualifier PageBusinessServiceImpl uses when it
 * injects an ItemHelper.
 */
@Service("itemHelper")
public class ItemHelperImpl<T extends Item> implements ItemHelper<T> {
    private final static StrictLogger LOGGER = LoggerFactory.PS.logger(ItemHelperImpl.class);

    /**
     * Field-injected, so getHandler only works on a container-managed instance.
     */
    @Autowired
    private ItemHandlerRegistry itemHandlerRegistry;

	/**
	 * The copy starts from newInstanceWithCacheMetaData and then takes aItem's tags. No property
	 * definitions or other attributes are copied here.
	 */
	@Override
	public Item createDeltaForT(Item aItem) {
		Item newInstance = aItem.newInstanceWithCacheMetaData();
		newInstance.mergeTagsFrom(aItem);
		return newInstance;
	}

    /**
     * Three-way merge into pTargetItem. Source properties override target properties, a customized
     * definition that has a value takes precedence, and attributes follow the order customized,
     * then source, then target. pCustomizedItem may be null.
     */
    public void mergeItem(T pTargetItem, T pSourceItem, T pCustomizedItem) {
    	// A null map tells overrideChangedProperties that no customization applies.
    	Map<String, PropertyDefinition> customizedPropertyDefinitions = null;
    	if(pCustomizedItem != null) {
    		customizedPropertyDefinitions = pCustomizedItem.getPropertyDefinitions();
    	}
        overrideChangedProperties(pTargetItem.getPropertyDefinitions(), pSourceItem.getPropertyDefinitions(), customizedPropertyDefinitions);
        pTargetItem.mergeTagsFrom(pSourceItem);
        // Customized tags are merged after source tags, so they are applied last.
        if(pCustomizedItem != null) {
        	pTargetItem.mergeTagsFrom(pCustomizedItem);
        }
        mergeItemAttributes(pTargetItem, pSourceItem, pCustomizedItem);
    }

    /**
     * Builds a new definition from the name and value, then copies label, viewHint, itemName,
     * readonly and manageable. The value object is passed on as getValue returns it. The
     * marked-for-deletion flag is not carried over, so clones placed into a map never carry a
     * deletion mark.
     */
    protected PropertyDefinition clonePropertyDefinition(PropertyDefinition pPropertyDefinition) {
        final PropertyDefinition clonedPropertyDefinition = new PropertyDefinition(pPropertyDefinition.getName(), pPropertyDefinition.getValue());
        clonedPropertyDefinition.setLabel(pPropertyDefinition.getLabel());
        clonedPropertyDefinition.setViewHint(pPropertyDefinition.getViewHint());
        clonedPropertyDefinition.setItemName(pPropertyDefinition.getItemName());
        clonedPropertyDefinition.setReadonly(pPropertyDefinition.getReadonly());
        clonedPropertyDefinition.setManageable(pPropertyDefinition.getManageable());
        return clonedPropertyDefinition;
    }

    /**
     * Adds the properties of the updated item that are missing or empty in the original item
     * and merges the attributes. The result is the original item.
     *
     * @param pOriginalItem The cached item
     * @param pUpdatedItem The updated item
     * @return The resulting item
     */
	@Override
    public T mergeOnlyCreateMissingProperties(T pOriginalItem, T pUpdatedItem) {
        // Only absent or empty original properties are filled. With no customized item, attributes
        // come from pUpdatedItem where set.
        createNoneExistingProperties(pOriginalItem.getPropertyDefinitions(), pUpdatedItem.getPropertyDefinitions());
        return mergeItemAttributes(pOriginalItem, pUpdatedItem, null);
    }

    /**
     * Overrides the properties and tags of the original item by those of the updated item
     * and merges the attributes. The result is the original item.
     *
     * @param pOriginalItem The cached item
     * @param pUpdatedItem The updated item
     * @return The resulting item
     */
	@Override
    public T mergeOverridingChangedProperties(T pOriginalItem, T pUpdatedItem) {
        // Passing null as the customized map means the updated definition replaces the original
        // whenever it has a value or the original lacks the key.
        overrideChangedProperties(pOriginalItem.getPropertyDefinitions(), pUpdatedItem.getPropertyDefinitions(), null);
        pOriginalItem.mergeTagsFrom(pUpdatedItem);
        return mergeItemAttributes(pOriginalItem, pUpdatedItem, null);
    }

    /**
     * Properties marked for deletion in the update are removed. New properties are inserted as the
     * updated objects themselves, not clones. Tags are matched by name plus type.
     */
    @Override
    public T mergeForItemUpdate(T pOriginalItem, T pUpdatedItem) {
        updateOriginalPropertiesForItemUpdate(pOriginalItem, pUpdatedItem);
        updateOriginalItemTagsForItemUpdate(pOriginalItem.getItemTags(), pUpdatedItem.getItemTags());
        return mergeItemAttributes(pOriginalItem, pUpdatedItem, null);
    }

    /**
     * Same as mergeForItemUpdate, but afterwards only keys present in the update survive. Example:
     * original {a,b,c} and updated {a,d} give {a,b,c,d} after the update step, then b and c are
     * dropped, leaving {a,d}.
     */
    @Override
    public T mergeForItemPublish(T pOriginalItem, T pUpdatedItem) {
        updatePropertiesForPublish(pOriginalItem, pUpdatedItem);
        updateOriginalItemTagsForItemUpdate(pOriginalItem.getItemTags(), pUpdatedItem.getItemTags());
        return mergeItemAttributes(pOriginalItem, pUpdatedItem, null);
    }

    private void updatePropertiesForPublish(T pOriginalItem, T pUpdatedItem) {
        updateOriginalPropertiesForItemUpdate(pOriginalItem, pUpdatedItem);
        // Keys are collected first and removed afterwards; removing from the map while iterating
        // its keySet would typically throw ConcurrentModificationException.
        List<String> removableKeys = new ArrayList<String>();
        for (String key : pOriginalItem.getPropertyDefinitions().keySet()) {
            if (!pUpdatedItem.getPropertyDefinitions().containsKey(key)) {
                removableKeys.add(key);
            }
        }
        for (String removableKey : removableKeys) {
            pOriginalItem.getPropertyDefinitions().remove(removableKey);
        }
    }

    /**
     * Null, empty and whitespace-only strings all count as unset.
     */
    private boolean isAttributeSet(String attribute) {
        return StringUtils.isNotBlank(attribute);
    }

	public ItemHandler<T> getHandler(Item pItem) {
        return itemHandlerRegistry.getHandler(pItem);
    }

    /**
     * Includes references held by inherited properties and keeps the property names as keys.
     */
    @Override
    public Map<String, String> getContentItemReferenceMap(Item item) {
        return getContentItemReferences(item, true);
    }

    /**
     * Only properties whose itemName is null or equals this item's name are considered, and the
     * property names are dropped.
     */
    @Override
    public Collection<String> getContentItemReferences(Item item) {
        return getContentItemReferences(item, false).values();
    }

    @Override
    public Collection<String> getContentItemReferencesWithInheritance(Item item) {
        return getContentItemReferences(item, true).values();
    }

    /**
     * FETCHES REFERENCES OF THE ITEM AND OF PARENTS.
     *
     * @param item      The item to start with;
     * @param inheritance true when including ancestors.
     * @return always not null.
     */
    private Map<String, String> getContentItemReferences(Item item, boolean inheritance) {
        // A new map each call, so the result is never null and is empty when no property holds a
        // content reference.
        Map<String, String> contentItemRefs = new HashMap<String, String>();

        for (Map.Entry<String, PropertyDefinition> property : item.getPropertyDefinitions().entrySet()) {
            if (property == null) {
                continue;
            }
            PropertyDefinition propertyDefinition = property.getValue();
            if (propertyDefinition == null) {
                continue;
            }
            // When inheritance is false, a property is skipped if its itemName is set and differs
            // from the item's name. A null itemName counts as belonging to the item itself.
            String propertyDefinitionItemName = propertyDefinition.getItemName();

            // EXCLUDE OVERRIDDEN REFERENCES (PROPERTIES).
            if (!inheritance && propertyDefinitionItemName != null &&
                    !item.getName().equals(propertyDefinitionItemName)) {
                continue;
            }
            BasePropertyValue propertyValue = propertyDefinition.getValue();
            if (propertyValue == null) {
                continue;
            }
            String internalValue = propertyValue.getInternalValue();
            // Blank internal values are skipped even when the type matches.
            if (!StringUtils.isNotBlank(internalValue)) {
                continue;
            }
            // Only the exact, case-sensitive type "contentRef" is collected. Calling equals on the
            // literal means a null type is simply skipped.
            String lowerCaseValueType = propertyValue.getType();
            if ("contentRef".equals(lowerCaseValueType)) {
                contentItemRefs.put(property.getKey(), internalValue);
            }
        }
        return contentItemRefs;
    }

    /**
     * Writes attributes onto pOriginalItem and returns it. State, uuid, name, template, security
     * profile, publication status, last publication timestamp and next publish action use the
     * customized value if set, else the updated value if set, else keep the original. The subtype,
     * context, parent and extended names look at only one source. The lock counter is always
     * overwritten. pageId and manageable ignore the customized item.
     */
    protected T mergeItemAttributes(T pOriginalItem, T pUpdatedItem, T pCustomizedItem) {

        final boolean isCustomized = (pCustomizedItem != null);

        // Note the strategy here: if the customized item has an admin-set value
        // the use that. Any other value can only come from updated or original,
        // where updated has precedence over original.
        if (isCustomized && (pCustomizedItem.getState() != null)) {
            pOriginalItem.setState(pCustomizedItem.getState());
        } else if (pUpdatedItem.getState() != null) {
            pOriginalItem.setState(pUpdatedItem.getState());
        }
        if (isCustomized && isAttributeSet(pCustomizedItem.getUuid())) {
            pOriginalItem.setUuid(pCustomizedItem.getUuid());
        } else if (isAttributeSet(pUpdatedItem.getUuid())) {
            pOriginalItem.setUuid(pUpdatedItem.getUuid());
        }
        if (isCustomized && (isAttributeSet(pCustomizedItem.getName()))) {
            pOriginalItem.setName(pCustomizedItem.getName());
        } else if (isAttributeSet(pUpdatedItem.getName())) {
            pOriginalItem.setName(pUpdatedItem.getName());
        }

        if (isCustomized && (pCustomizedItem.getTemplate() != null)) { // Customizer/admin wins
            pOriginalItem.setTemplate(pCustomizedItem.getTemplate());
        } else if (pUpdatedItem.getTemplate() != null) { // Then updated wins
            pOriginalItem.setTemplate(pUpdatedItem.getTemplate());
        } // Note: else skip, because in this case original value should be retained in final item

        // With a customized item present, only its subtype is consulted. Example: customized
        // subtype blank and updated subtype "x" leave the original subtype unchanged, with no
        // fallback to "x".
        String updatedSubType = isCustomized ? pCustomizedItem.getSubType() : pUpdatedItem.getSubType();
        if (isAttributeSet(updatedSubType)) {
            pOriginalItem.setSubType(updatedSubType);
        }
        String updatedContextItemName = isCustomized ? pCustomizedItem.getContextItemName() : pUpdatedItem.getContextItemName();
        if (isAttributeSet(updatedContextItemName)) {
            pOriginalItem.setContextItemName(updatedContextItemName);
        }
        String updatedParentItemName = isCustomized ? pCustomizedItem.getParentItemName() : pUpdatedItem.getParentItemName();
        if (isAttributeSet(updatedParentItemName)) {
            pOriginalItem.setParentItemName(updatedParentItemName);
        }
        String updatedExtendedItemName = isCustomized ? pCustomizedItem.getExtendedItemName() : pUpdatedItem.getExtendedItemName();
        // Unlike the neighbouring fields, this only checks for null, so an empty or whitespace
        // extended item name is still written.
        if (updatedExtendedItemName != null) {
            pOriginalItem.setExtendedItemName(updatedExtendedItemName);
        }
        if (isCustomized && (pCustomizedItem.getSecurityProfile() != null)) { // Customizer wins
            pOriginalItem.setSecurityProfile(pCustomizedItem.getSecurityProfile());
        } else if (pUpdatedItem.getSecurityProfile() != null) { // Then updated wins
            pOriginalItem.setSecurityProfile(pUpdatedItem.getSecurityProfile());
        } // Note: else skip, because in this case original value should be retained in final item

        if (isCustomized && (pCustomizedItem.getPublicationStatus() != null)) { // Customizer wins
            pOriginalItem.setPublicationStatus(pCustomizedItem.getPublicationStatus());
        } else if (pUpdatedItem.getPublicationStatus() != null) { // Then updated wins
            pOriginalItem.setPublicationStatus(pUpdatedItem.getPublicationStatus());
        } // Note: else skip, because in this case original value should be retained in final item

        if (isCustomized && pCustomizedItem.getLastPublicationTimestamp() != null) {
            pOriginalItem.setLastPublicationTimestamp(pCustomizedItem.getLastPublicationTimestamp());
        } else if (pUpdatedItem.getLastPublicationTimestamp() != null) {
            pOriginalItem.setLastPublicationTimestamp(pUpdatedItem.getLastPublicationTimestamp());
        }

        if (isCustomized && pCustomizedItem.getNextPublishAction() != null) {
            pOriginalItem.setNextPublishAction(pCustomizedItem.getNextPublishAction());
        } else if (pUpdatedItem.getNextPublishAction() != null) {
            pOriginalItem.setNextPublishAction(pUpdatedItem.getNextPublishAction());
        }

        // Copied without any null or zero check, so the chosen source's counter always replaces
        // the original's.
        if (isCustomized) { // Customizer wins
            pOriginalItem.setLockCounter(pCustomizedItem.getLockCounter());
        } else {
            pOriginalItem.setLockCounter(pUpdatedItem.getLockCounter());
        }
        // pageId and manageable are taken only from pUpdatedItem and only when non-null, even
        // during a customized merge.
        if(pUpdatedItem.getPageId() != null){
            pOriginalItem.setPageId(pUpdatedItem.getPageId());
        }
        if(pUpdatedItem.getManageable() != null) {
            pOriginalItem.setManageable(pUpdatedItem.getManageable());
        }
        return pOriginalItem;
    }

    /**
     * Checks item properties from the given template and add them to the item if these properties dont exist.
     *
     * @param pOriginalPropertyMap The original item
     * @param pUpdatedPropertyMap The template
     */
    private void createNoneExistingProperties(Map<String, PropertyDefinition> pOriginalPropertyMap,
                                              Map<String, PropertyDefinition> pUpdatedPropertyMap) {

        // A clone of the updated definition replaces the original when the original is absent, has
        // a null value, has a null inner value, or is a StringPropertyValue equal to "". A
        // whitespace-only string such as " " counts as present and is kept.
        for (Map.Entry<String, PropertyDefinition> updatedPropertyEntry : pUpdatedPropertyMap.entrySet()) {

            String propertyName = updatedPropertyEntry.getKey();
            PropertyDefinition originalPropertyDefinition = pOriginalPropertyMap.get(propertyName);
            PropertyDefinition updatedPropertyDefinition = updatedPropertyEntry.getValue();
            if (originalPropertyDefinition == null
                    || originalPropertyDefinition.getValue() == null
                    || originalPropertyDefinition.getValue().getValue() == null
                    || ((originalPropertyDefinition.getValue() instanceof StringPropertyValue)
                    && ((StringPropertyValue)originalPropertyDefinition.getValue()).getValue().equals(""))) {

                pOriginalPropertyMap.put(propertyName, clonePropertyDefinition(updatedPropertyDefinition));
            }
        }
    }

    /**
     * Override original item properties by the ones from the updated item.
     *
     * @param pOriginalPropertyMap The original item
     * @param pUpdatedPropertyMap The updated item
     * @param pCustomizedPropertyMap The customized item
     */
    private void overrideChangedProperties(Map<String, PropertyDefinition> pOriginalPropertyMap,
                                           Map<String, PropertyDefinition> pUpdatedPropertyMap,
                                           Map<String, PropertyDefinition> pCustomizedPropertyMap) {

        // Only keys of the updated map are visited, so a property found only in the customized map
        // is never added. A null updated definition aborts with FoundationRuntimeException, and
        // entries already replaced before it stay replaced.
        for (Map.Entry<String, PropertyDefinition> updatedPropertyEntry : pUpdatedPropertyMap.entrySet()) {
            final String propertyName = updatedPropertyEntry.getKey();
            final PropertyDefinition updatedPropertyDefinition = updatedPropertyEntry.getValue();
            if (updatedPropertyDefinition == null) {
                throw new FoundationRuntimeException("PropertyDefinition is missing for property: " + propertyName);
            }

            PropertyDefinition customizedPropertyDefinition = null;
            if (pCustomizedPropertyMap != null) {
                customizedPropertyDefinition = pCustomizedPropertyMap.get(propertyName);
            }
            final PropertyDefinition originalPropertyDefinition = pOriginalPropertyMap.get(propertyName);

            // Replacement happens if the original lacks the key, the updated value is non-null, or
            // a customized value exists. Example: original "a" has a value, updated "a" has a null
            // value and no customization exists, so the original "a" is kept.
            if (originalPropertyDefinition == null
                    || updatedPropertyDefinition.getValue() != null
                    || (customizedPropertyDefinition != null && customizedPropertyDefinition.getValue() != null)) {

                // The customized definition wins only when its value is non-null; otherwise the
                // updated definition is cloned.
                if (customizedPropertyDefinition != null && customizedPropertyDefinition.getValue() != null) {
                    pOriginalPropertyMap.put(propertyName, clonePropertyDefinition(customizedPropertyDefinition));
                } else {
                    pOriginalPropertyMap.put(propertyName, clonePropertyDefinition(updatedPropertyDefinition));
                }
            }
        }
    }

    /**
     * Override original item properties by the ones from the updated item.
     * Note: This method merges label and hint of property definitions.
     *
     * @param pOriginalItem The original item
     * @param pUpdatedItem The updated item
     */
    private void updateOriginalPropertiesForItemUpdate(T pOriginalItem, T pUpdatedItem) {

        Map<String, PropertyDefinition> originalPropertyMap = pOriginalItem.getPropertyDefinitions();
        Map<String, PropertyDefinition> updatedPropertyMap = pUpdatedItem.getPropertyDefinitions();

        // Changes original definitions in place. A null updated definition throws
        // FoundationRuntimeException, with earlier entries already applied.
        for (Map.Entry<String, PropertyDefinition> updatedPropertyEntry : updatedPropertyMap.entrySet()) {
            final String propertyName = updatedPropertyEntry.getKey();
            final PropertyDefinition updatedPropertyDefinition = updatedPropertyEntry.getValue();
            if (updatedPropertyDefinition == null) {
                throw new FoundationRuntimeException("PropertyDefinition is missing for property: " + propertyName);
            }
            // The deletion mark is only read here; a marked property is removed from the original
            // even if it carries a value.
            if (updatedPropertyDefinition.isMarkedForDeletion()) {
                originalPropertyMap.remove(propertyName);
            } else {
                final BasePropertyValue updatedPropertyValue = updatedPropertyDefinition.getValue();
                // Only merge property if either the value, the label or the hint is set
                if (updatedPropertyValue != null || updatedPropertyDefinition.getLabel() != null || updatedPropertyDefinition.getViewHint() != null) {

                    final PropertyDefinition originalPropertyDefinition = originalPropertyMap.get(propertyName);
                    // A missing original takes the updated object itself, so later changes to
                    // either item's definition affect both.
                    if (originalPropertyDefinition == null) {
                        // Simply add the entire updated property to the original property map
                        originalPropertyMap.put(propertyName, updatedPropertyDefinition);
                    } else {
                        // Label and view hint are copied even when null. An update that sets only
                        // a value therefore clears the original's label and hint, while readonly
                        // and itemName stay untouched.
                        originalPropertyDefinition.setLabel(updatedPropertyDefinition.getLabel());
                        originalPropertyDefinition.setViewHint(updatedPropertyDefinition.getViewHint());
                        if (updatedPropertyValue != null) {
                            originalPropertyDefinition.setValue(updatedPropertyValue);
                        }
                        if (updatedPropertyDefinition.getManageable() != null) {
                            originalPropertyDefinition.setManageable(updatedPropertyDefinition.getManageable());
                        }
                    }
                }
            }
        }
    }

    /**
     * Tags are matched by their name concatenated with their type. Both sets are changed or read
     * in place, and new tags are added to pOriginalItemTags.
     */
    private void updateOriginalItemTagsForItemUpdate(Set<ItemTag> pOriginalItemTags,
                                                     Set<ItemTag> pUpdatedItemTags) {

        Map<String, ItemTag> originalMap = new HashMap<String, ItemTag>();
        for (ItemTag itemTag : pOriginalItemTags) {
            originalMap.put(itemTag.getName() + itemTag.getType(), itemTag);
        }
        Map<String, ItemTag> updateMap = new HashMap<String, ItemTag>();
        for (ItemTag itemTag : pUpdatedItemTags) {
            updateMap.put(itemTag.getName() + itemTag.getType(), itemTag);
        }
        // we need to check if there are item tags on this type that are 'not' manageable
        // if so all the item tags this type must be set to not manageable.
        Map<String, Boolean> itemTagManageablePerType = new HashMap<String, Boolean>();
        for (ItemTag itemTag : pUpdatedItemTags) {
            // Once a type has been recorded as not manageable, later tags of that type cannot
            // change it back.
            if (Boolean.FALSE.equals(itemTagManageablePerType.get(itemTag.getType()))) {
                continue;
            }
            // A null manageable counts as TRUE. Example: updated tags of type "t" with manageable
            // null, then false, then true record TRUE, then FALSE, then skip, so "t" ends up
            // FALSE.
            if (itemTag.getManageable() != null) {
                itemTagManageablePerType.put(itemTag.getType(), itemTag.getManageable());
            } else {
                itemTagManageablePerType.put(itemTag.getType(), Boolean.TRUE);
            }
        }

        // A matched tag always takes the updated blacklist flag, but takes manageable only when
        // the update sets it.
        for (ItemTag originalItemTag : pOriginalItemTags) {
            if (updateMap.containsKey(originalItemTag.getName() + originalItemTag.getType())) {
                ItemTag updatedItemTag = updateMap.get(originalItemTag.getName() + originalItemTag.getType());
                originalItemTag.setBlacklist(updatedItemTag.isBlacklist());
                if (updatedItemTag.getManageable() != null) {
                    originalItemTag.setManageable(updatedItemTag.getManageable());
                }
            }
            // else no update in the tag
        }
        // check for new tags
        for (ItemTag updatedItemTag : pUpdatedItemTags) {
            // originalMap was built before any additions, so tags added here are checked only
            // against the tags that were originally present.
            if (!originalMap.containsKey(updatedItemTag.getName() + updatedItemTag.getType())) {
                // new tag? just add it
                pOriginalItemTags.add(updatedItemTag);
            }
        }

        // Now handle the manageability
        for (ItemTag itemTag : pOriginalItemTags) {
            // This last pass overrides the per-tag manageable values set above for every tag whose
            // type appears in the update, including original tags absent from the update. Types
            // not in the update are left alone.
            if (itemTagManageablePerType.containsKey(itemTag.getType())) {
                itemTag.setManageable(itemTagManageablePerType.get(itemTag.getType()));
            }
        }
    }
    
    /**
	 * This method removes the unchanged properties and attributes from the updated item
	 * and throws a FoundationDataException if the state is changed.
	 * 
	 * @param pOriginal is the original item
	 * @param pUpdated is the item with the updates
	 * 
	 * @throws FoundationDataException
	 */
	@Override
    public void checkForDelta(T pOriginal, T pUpdated) throws FoundationDataException {
		// Keys are collected first so the update map is not changed while its keySet is being
		// iterated.
		final List<String> nonDeltaKeys = new ArrayList<String>();

		for (String updatedKey : pUpdated.getPropertyDefinitions().keySet()) {
			PropertyDefinition oriDef = pOriginal.getPropertyDefinitions().get(updatedKey);
			PropertyDefinition updDef = pUpdated.getPropertyDefinitions().get(updatedKey);
			// A property counts as unchanged only when value, view hint, label and manageable are
			// all non-null on both sides and equal. A null on either side, or a deletion mark,
			// keeps it in the delta.
			if (updDef != null && 
					!updDef.isMarkedForDeletion() &&
					(oriDef != null && oriDef.getValue() != null && updDef.getValue() != null &&
					oriDef.getValue().getValue() != null && 
					oriDef.getValue().getValue().equals(updDef.getValue().getValue()) &&
					oriDef.getViewHint() != null &&
					updDef.getViewHint() != null &&
					oriDef.getViewHint().equals(updDef.getViewHint()) &&
					oriDef.getLabel() != null &&
					updDef.getLabel() != null &&
					oriDef.getLabel().equals(updDef.getLabel()) &&
					oriDef.getManageable() != null &&
					updDef.getManageable() != null &&
					oriDef.getManageable().equals(updDef.getManageable()))) {
				LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "property " + updatedKey, pOriginal.getName());
				nonDeltaKeys.add(updatedKey);
			}
		}

		// Unchanged properties are removed from pUpdated, so later merges see only real changes.
		for (String key : nonDeltaKeys) {
			pUpdated.getPropertyDefinitions().remove(key);
		}

        // Check for state update: a changed state is rejected, a missing state is reset to the original state.
        if (pUpdated.getState() != null) {
            // Do not allow state updates
            if (!pOriginal.getState().equals(pUpdated.getState())) {
                // Reached when a non-null updated state differs from the original.
                // pOriginal.getState() must be non-null here, or equals throws
                // NullPointerException before this line.
                LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "state", pOriginal.getName());
                throw new FoundationDataException("State cannot be updated: not a delta");
            }
        } else {
            // Assume reset to original state
            LOGGER.info("Update {} to original {}: {}", "state", pOriginal.getState());
            // A missing updated state is filled with the original state, so pUpdated always leaves
            // this method with a state.
            pUpdated.setState(pOriginal.getState());
        }

		// Templates compare by name. Matches are replaced by the EMPTY_TEMPLATE sentinel rather
		// than null, and if either side is null they count as unequal and nothing changes.
		if (isEqual(pOriginal.getTemplate(), pUpdated.getTemplate())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "template", pOriginal.getName());
			pUpdated.setTemplate(Template.EMPTY_TEMPLATE);
		}

		if (isEqual(pOriginal.getSubType(), pUpdated.getSubType())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "subtype", pOriginal.getName());
			pUpdated.setSubType(Item.EMPTY_STRING_FIELD);
		}
		// For Portal items the context item name is kept even when it is unchanged.
		if (!(pOriginal instanceof Portal) && isEqual(pOriginal.getContextItemName(), pUpdated.getContextItemName())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "contextItemName", pOriginal.getName());
			pUpdated.setContextItemName(Item.EMPTY_STRING_FIELD);
		}
		if (isEqual(pOriginal.getParentItemName(), pUpdated.getParentItemName())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "parentItemName", pOriginal.getName());
			pUpdated.setParentItemName(Item.EMPTY_STRING_FIELD);
		}
		// Extended items compare by name, and matches are replaced with the EMPTY_ITEM sentinel.
		if (isEqual(pOriginal.getExtendedItem(), pUpdated.getExtendedItem())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "extendedItemName", pOriginal.getName());
			pUpdated.setExtendedItem(Item.EMPTY_ITEM);
		}
		// Security profiles compare by name(), and matches are cleared to null.
		if (isEqual(pOriginal.getSecurityProfile(), pUpdated.getSecurityProfile())) {
			LOGGER.debug("Update {} for item: {}. Value is the same. Not a delta.", "securityProfile", pOriginal.getName());
			pUpdated.setSecurityProfile(null);
		}
	}

    /**
     * Like the other isEqual overloads, this returns false when either side is null, so two nulls
     * never count as equal and such fields are left untouched in the delta.
     */
    private boolean isEqual(SecurityProfile ori, SecurityProfile upd) {
        boolean equal = false;
        if (ori != null && upd != null) {
            equal = ori.name().equals(upd.name());
        }
        return equal;
	}

    /**
     * Compares items by getName only; a null name on ori throws NullPointerException.
     */
    private boolean isEqual(Item ori, Item upd) {
        boolean equal = false;
        if (ori != null && upd != null) {
            equal = ori.getName().equals(upd.getName());
        }
        return equal;
	}

    /**
     * Same rule as the other overloads, written as one expression.
     */
    private boolean isEqual(Template ori, Template upd) {
        return ori != null && upd != null && ori.getName().equals(upd.getName());
    }

    /**
     * Plain string equality: case-sensitive, with no trimming.
     */
    private boolean isEqual(String ori, String upd) {
        boolean isEqual = false;
        if (ori != null && upd != null) {
            isEqual = ori.equals(upd);
        }
        return isEqual;
	}

	/**
	 * Whitespace is stripped from the tag first, which changes the caller's object. Then the name
	 * and then the type must be non-blank and pass ItemUtils.isStringContentValid, and the first
	 * failure throws FoundationDataException.
	 */
	@Override
	public void validateTagData(Tag tag) throws FoundationDataException {
        tag.stripWhitespaces();
        if(!StringUtils.isNotBlank(tag.getName()) || !ItemUtils.isStringContentValid(tag.getName())) {
            // The message arguments are only built when debug logging is enabled.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The tag {} may not contain the following characters: {} and  may not be more than {} characters in length",
                        new String[]{"name", "\\<>#/?;&%=", String.valueOf(ItemUtils.MAX_STRING_LENGTH)});
            }
            throw new FoundationDataException("Tag name is invalid");
        }
        
        if(!StringUtils.isNotBlank(tag.getType()) || !ItemUtils.isStringContentValid(tag.getType())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("The tag {} may not contain the following characters: {} and  may not be more than {} characters in length",
                        new String[]{"type", "\\<>#/?;&%=", String.valueOf(ItemUtils.MAX_STRING_LENGTH)});
            }
            throw new FoundationDataException("Tag type is invalid");
        }	    
	}

}
