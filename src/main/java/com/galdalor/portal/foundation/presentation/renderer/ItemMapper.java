/*
 * Turns an item tree into nested maps for rendering by visiting each item and letting a fresh
 * mapper visit every property, tag, referenced link and container child, storing that mapper's map
 * as the nested value. Which visit methods fill a given mapper depends on what the visited object
 * calls, and each writes its keys into the one shared map returned by getMap. Subclasses can
 * override createInstance so that nested objects are mapped by the subclass too.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemTag;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.model.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Item visitor implementation that produces a map.
 */
public class ItemMapper extends VisitorAdapter {
    /**
     * Filled in place by the visit methods and returned directly by getMap, so later visits on the
     * same mapper overwrite keys with the same name.
     */
    protected final transient Map<String, Object> map = new HashMap<String, Object>();

    /**
     * @return an instance of this class 
     */
    protected ItemMapper createInstance() {
        // Used for every nested mapper, so a subclass overriding it gets its own type applied at
        // every depth of the tree.
        return new ItemMapper();
    }
    
    @Override
    public void visitItem(Item pItem) {
        map.put("uuid", pItem.getUuid());
        map.put("name", pItem.getName());
        // A null security profile is stored as a null value rather than being left out.
        map.put("securityProfile", pItem.getSecurityProfile() == null ? null : pItem.getSecurityProfile().name());
        // Lowercased with the English locale, so the result doesn't depend on the platform's
        // default locale.
        map.put("tag", pItem.getType().toLowerCase(Locale.ENGLISH));
        map.put("contextItemName", pItem.getContextItemName());

        // The size only presizes the map; a null property collection still yields an empty
        // "preferences" map, keyed by property name.
        Map<String, Map<String, Object>> propertyMap =
            pItem.getPropertyDefinitions() == null ? new HashMap<String, Map<String, Object>>() :
                    new HashMap<String, Map<String, Object>>(pItem.getPropertyDefinitions().size());
        if (pItem.getPropertyDefinitions() != null) {
            for (PropertyDefinition property : pItem.getPropertyDefinitions().values()) {
                ItemMapper propertyMapper = createInstance();
                property.visit(propertyMapper);
                propertyMap.put(property.getName(), propertyMapper.getMap());
            }
        }
        map.put("preferences", propertyMap);

        // Tags go into a set of maps, so two tags with equal maps appear only once.
        Set<Map<String, Object>> tagSet =
            pItem.getItemTags() == null ? new HashSet<Map<String, Object>>() :
                    new HashSet<Map<String, Object>>(pItem.getItemTags().size());
        if (pItem.getItemTags() != null) {
            for (ItemTag tag : pItem.getItemTags()) {
                ItemMapper tagMapper = createInstance();
                tag.visit(tagMapper);
                tagSet.add(tagMapper.getMap());
            }
        }
        map.put("tags", tagSet);
        
        Map<String, Map<String, Object>> referencedLinksMap =
            pItem.getReferencedLinks() == null ? new HashMap<String, Map<String, Object>>() :
                    new HashMap<String, Map<String, Object>>(pItem.getReferencedLinks().size());
        if (pItem.getReferencedLinks() != null) {
            for (String key : pItem.getReferencedLinks().keySet()) {
                Link link = pItem.getReferencedLinks().get(key);
                ItemMapper linkMapper = createInstance();
                link.visit(linkMapper);
                referencedLinksMap.put(key, linkMapper.getMap());
            }
        
            // Unlike "preferences" and "tags", "referencedLinks" is added only when the item has a
            // non-null link map.
            map.put("referencedLinks", referencedLinksMap);
        }


    }

    @Override
    public void visitLink(Link pLink) {
        map.put("path", pLink.getPath());
    }

    @Override
    public void visitBaseContainer(BaseContainer pBaseContainer) {
        List<Map<String, Object>> list =
            pBaseContainer.getChildren() == null ? new ArrayList<Map<String, Object>>() :
                    new ArrayList<Map<String, Object>>(pBaseContainer.getChildren().size());
        if (pBaseContainer.getChildren() != null) {
            for (Item child : pBaseContainer.getChildren()) {
                ItemMapper childMapper = createInstance();
                child.visit(childMapper);
                list.add(childMapper.getMap());
            }
        }
        // Always present, as an empty list when the container has no children collection.
        map.put("children", list);
    }

    @Override
    public void visit(PropertyDefinition pPropertyDefinition) {
        map.put("name", pPropertyDefinition.getName());
        map.put("label", pPropertyDefinition.getLabel());
        map.put("viewHint", pPropertyDefinition.getViewHint());
        map.put("itemName", pPropertyDefinition.getItemName());
        // The property value must be non-null; a null internal value is stored as an empty string.
        map.put("value", pPropertyDefinition.getValue().getInternalValue() == null ? "" : pPropertyDefinition
                .getValue().getInternalValue());
        map.put("readOnly", pPropertyDefinition.getReadonly());
        map.put("type", pPropertyDefinition.getValue().getType());
    }

    @Override
    public void visit(ItemTag pItemTag) {
        map.put("value", pItemTag.getName());
        map.put("type", pItemTag.getType());
        map.put("contextItemName", pItemTag.getContextItemName());
    }

    public Map<String, Object> getMap() {
        return map;
    }
}
