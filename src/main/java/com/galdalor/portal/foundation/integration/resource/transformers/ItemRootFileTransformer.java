/*
 * Rewrites a static resource file in place. Each literal $(itemRoot) in its UTF-8 text is replaced
 * with $(contextRoot)/ followed by the item's root path.
 */
package com.galdalor.portal.foundation.integration.resource.transformers;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer for static resource files.
 * Replaces all occurrences of $(itemRoot) with $(contextRoot)/{ITEM_ROOT_PATH}
 */
public class ItemRootFileTransformer implements StaticResourceTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemRootPathTransformer.class);
    private final String itemRootPath;

    public ItemRootFileTransformer(Item item) {
        // The root path is resolved once per item and reused for every file this instance
        // transforms.
        this.itemRootPath = ItemResourceRoots.getItemRootPath(item);
    }

    @Override
    public void transform(File staticResource) {
        try  {
            String fileContent = FileUtils.readFileToString(staticResource, "UTF-8");
            // With root path items/demo, $(itemRoot)/app.js becomes
            // $(contextRoot)/items/demo/app.js. A file without the token is written back
            // unchanged.
            FileUtils.write(staticResource, StringUtils.replace(fileContent,"$(itemRoot)","$(contextRoot)/"+itemRootPath), "UTF-8");
        } catch (IOException e) {
            // A read or write failure is logged by file name and rethrown unchecked, with the
            // IOException kept as the cause.
            LOGGER.error("Problems accessing resource file for item: '{}'. Check item configuration",
                    staticResource.getName());
            throw new ResourceTransformationException(
                    "IO problems when processing item resource file: '" + staticResource.getName() + "'", e);
        }
    }
}
