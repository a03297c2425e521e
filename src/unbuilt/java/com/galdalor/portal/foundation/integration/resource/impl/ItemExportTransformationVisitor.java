/*
 * On export, walks items and rewrites their property values through a ContextRootTransformer built
 * for each item. Widgets, containers, pages and features additionally have the file named by their
 * "options" property rewritten inside the bundle, while content types only get their property
 * values rewritten. The bundle and resource reader are held only to locate that options file.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemProperty;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.Bundle;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.transformers.ContextRootTransformer;
import com.galdalor.portal.foundation.integration.resource.transformers.ItemRootPathTransformer;
import com.galdalor.portal.foundation.integration.resource.transformers.OptionsFileTransformer;

import java.io.File;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

class ItemExportTransformationVisitor extends VisitorAdapter {

    /**
     * Bundle whose files are rewritten in place when an item's options file is found.
     */
    private final Bundle bundle;

    private final ResourceReader resourceReader;

    ItemExportTransformationVisitor(Bundle bundle,
                                    ResourceReader resourceReader) {
        super();
        this.bundle = bundle;
        this.resourceReader = resourceReader;
    }

    @Override
    public void visitWidget(Widget widget) {
        resolveContextRoot(widget);
        transformOptions(widget);
    }

    @Override
    public void visitContainer(Container container) {
        resolveContextRoot(container);
        transformOptions(container);
    }

    @Override
    public void visitPage(Page page) {
        resolveContextRoot(page);
        transformOptions(page);
    }

    @Override
    public void visitFeature(Feature feature) {
        resolveContextRoot(feature);
        transformOptions(feature);
    }

    @Override
    public void visitContentType(ContentType contentType) {
        resolveContextRoot(contentType);
    }

    private void resolveContextRoot(Item item) {
        ContextRootTransformer transformer = new ContextRootTransformer(item);
        // Every value of every property definition is handed to the same per-item transformer, so
        // all properties are rewritten against this item's context root.
        for (ItemProperty itemProperty : item.getPropertyDefinitions().values()) {
            itemProperty.transformValues(transformer::transform);
        }
    }

    private void transformOptions(Item item) {
        // Only a present, non-empty single "options" value triggers the step; null and "" are
        // skipped.
        Optional.ofNullable(item.getPropertyDefinitions().get("options")).map(ItemProperty::getSingleValue)
                .filter(StringUtils::isNotEmpty)
                .ifPresent(optionsPath -> {
                    ContextRootTransformer contextRootPathTransformer = new ContextRootTransformer(item);
                    // The options file contents are rewritten with context-root rules, even though
                    // ItemRootPathTransformer is used only to find the file.
                    OptionsFileTransformer transformer = new OptionsFileTransformer(contextRootPathTransformer);
                    Optional<String> relativePath = new ItemRootPathTransformer(item, bundle, resourceReader)
                            .transformToRelativePath(optionsPath);
                    // When no bundle-relative path comes back, the options file is left untouched.
                    relativePath.ifPresent(path -> {
                        File optionsFile = bundle.getResource(path);
                        transformer.transform(optionsFile);
                    });
                });

    }

}
