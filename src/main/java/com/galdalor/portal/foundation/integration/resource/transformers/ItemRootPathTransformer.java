package com.galdalor.portal.foundation.integration.resource.transformers;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.Bundle;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Path transformer transforming url based on 'itemRoot' reference using context root or relative path 
 */
public class ItemRootPathTransformer implements PathTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemRootPathTransformer.class);

    private static final String ITEM_ROOT_REGEX = "\\$\\(itemRoot\\)";

    private static final String CONTEXT_ROOT_REGEX = "\\$\\(contextRoot\\)";

    private final Item item;
    
    private final String itemRootPath;
    
    private final Bundle bundle;
    
    private final ResourceReader resourceReader;
    
    /**
     * Constructor creating Path transformers used for replacing item roots with context roots for importing the item.
     *
     * @param item {@link Item}.
     * @param bundle bundle in which the resources are looked up
     * @param resourceReader reader used to check resources outside the bundle
     */
    public ItemRootPathTransformer(Item item, Bundle bundle, ResourceReader resourceReader) {
        this.item = item;
        this.itemRootPath = ItemResourceRoots.getItemRootPath(item);
        this.bundle = bundle;
        this.resourceReader = resourceReader;
    }

    @Override
    public String transform(String oldPath) {
         // Paths without the placeholder pass through unchanged and skip the existence check.
         if (!StringUtils.contains(oldPath, "$(itemRoot)")) {
            return oldPath;
        }

        // validate if resource exists in the bundle or resource reader
        if (!(validatePathInBundle(calculateRelativePath(oldPath))) &&
            !(validatePathInResource(calculateCanonicalPath(oldPath)))) {
            LOGGER.error("Missing static resource file: '{}'. Check bundle being imported", oldPath);
            throw new ResourceTransformationException(
                    "Resource file for an item: " + item.getName() + " is missing: " + oldPath);
        }

        // Only "$(itemRoot)/" followed by a slash is rewritten; a bare trailing "$(itemRoot)"
        // stays unchanged.
        return oldPath.replaceAll(ITEM_ROOT_REGEX + "/", "\\$\\(contextRoot\\)/" + itemRootPath + "/");
    }
    
    /**
     * Transform an $(itemRoot) string to a relative path (used for import)
     * 
     * @param originalPath path starting with $(itemRoot) or $(contextRoot)
     * @return Empty optional if this resource should not be imported (import will not store it in the bundle). Else the resource will be imported in the bundle
     */
    public Optional<String> transformToRelativePath(String originalPath) {
        
        // Returns a path only for resources held in the bundle; empty means the resource exists
        // elsewhere and is not imported; anything else throws.
        if(originalPath.startsWith("$(itemRoot)")) {
            String newPath = calculateRelativePath(originalPath);
            if (validatePathInBundle(newPath)) {
                return Optional.of(newPath);
            }
            // if resource is not included in the bundle verify its existence
            // if comes from other resource reader then do not import it 
            newPath = calculateCanonicalPath(originalPath);
            if(validatePathInResource(newPath)) {
                return Optional.empty();
            } 
        } else if(originalPath.startsWith("$(contextRoot)")) {
            // A contextRoot path is checked against the reader as given, without stripping its
            // prefix.
            if(validatePathInResource(originalPath)) {
                return Optional.empty();
            }
        }

        LOGGER.error("Missing static resource file: '{}'. Check bundle being imported", originalPath);
        throw new ResourceTransformationException(
            "Resource file for an item: " + item.getName() + " is missing: " + originalPath);
    }
    
    private String calculateCanonicalPath(String originalPath) {
        // For example, with root "a/b", "$(itemRoot)/x.js" becomes "a/b/x.js".
        return itemRootPath + "/" + calculateRelativePath(originalPath);
    }
    
    private String calculateRelativePath(String originalPath) {
        // Removes every "$(itemRoot)" along with one slash after it, for example
        // "$(itemRoot)/x.js" becomes "x.js".
        return originalPath.replaceAll(ITEM_ROOT_REGEX + "(/)?", "");
    }

    private boolean validatePathInBundle(String path) {
        return bundle.containsResource(path);
    }
    
    private boolean validatePathInResource(String path) {
        // Blank paths count as missing without querying the reader.
        return StringUtils.isNotBlank(path) && resourceReader.exists(new CanonicalPath(path));
    }
}
