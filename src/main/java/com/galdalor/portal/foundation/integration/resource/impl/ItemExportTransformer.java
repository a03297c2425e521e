package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.domain.conceptual.StringPropertyValue;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reverse of {@link ItemImportTransformer}: rewrites an exported item's properties so that each
 * "$(contextRoot)/" plus the item's root path becomes "$(itemRoot)" again, and records the item's
 * root path, from which the exporter copies the item's resources into the bundle.
 */
class ItemExportTransformer {

    private static final String STATIC_PREFIX = "static/";

    /**
     * Every transform call overwrites this, with null when the item has no root, so one instance
     * serves one item at a time.
     */
    private String itemResourcesPath;

    /**
     * Changes the item in place.
     *
     * @param item the item to export
     */
    public void transform(Item item) {
        itemResourcesPath = ItemResourceRoots.getItemRootPath(item);
        if (itemResourcesPath == null) {
            return;
        }
        // Pattern.quote makes "$(" literal, and the lookahead stops partial names. With root
        // static/a, "$(contextRoot)/static/a/x.png" becomes "$(itemRoot)/x.png", but
        // "$(contextRoot)/static/ab" is unchanged.
        final Pattern expandedRoot = Pattern.compile(Pattern.quote("$(contextRoot)/" + itemResourcesPath) + "(?=/|$)");
        for (Map.Entry<String, PropertyDefinition> entry : item.getPropertyDefinitions().entrySet()) {
            PropertyDefinition propertyDefinition = entry.getValue();
            if (propertyDefinition.getValue() == null || propertyDefinition.getValue().getInternalValue() == null) {
                continue;
            }
            String internalValue = propertyDefinition.getValue().getInternalValue();
            // quoteReplacement is needed because a bare "$" in the replacement would be read as a
            // group reference.
            String exportedValue = expandedRoot.matcher(internalValue).replaceAll(Matcher.quoteReplacement("$(itemRoot)"));
            // A template's bundle name is its root path without the "static/" prefix, as the
            // importer stores it.
            if (item instanceof Template && Template.BUNDLE_NAME_KEY.equals(entry.getKey())
                    && itemResourcesPath.startsWith(STATIC_PREFIX)
                    && internalValue.equals(itemResourcesPath.substring(STATIC_PREFIX.length()))) {
                exportedValue = "$(itemRoot)";
            }
            // Unchanged values keep their original definition object.
            if (!exportedValue.equals(internalValue)) {
                // As on import, the new definition keeps the label and view hint of the old one.
                PropertyDefinition newPropertyDefinition = new PropertyDefinition(entry.getKey(), new StringPropertyValue(exportedValue));
                newPropertyDefinition.setLabel(propertyDefinition.getLabel());
                newPropertyDefinition.setViewHint(propertyDefinition.getViewHint());
                entry.setValue(newPropertyDefinition);
            }
        }
    }

    /**
     * @return the root path of the item's resources, set by {@link #transform(Item)}
     */
    public String getItemResourcesPath() {
        return itemResourcesPath;
    }
}
