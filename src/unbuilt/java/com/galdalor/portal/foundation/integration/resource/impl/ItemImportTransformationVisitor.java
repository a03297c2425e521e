/*
 * On import, prepares items before they are stored by running a fixed sequence per item type.
 * Source and schema defaults are applied first, since the later steps read the item's source. The
 * source or options file inside the bundle is then rewritten, or the schema validated, and last
 * every property value is resolved with an ItemRootPathTransformer. Links and portals get only
 * property resolution, and pages are also forced to be manageable.
 */
package com.galdalor.portal.foundation.integration.resource.impl;

import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.ItemProperty;
import com.galdalor.portal.foundation.domain.conceptual.VisitorAdapter;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.domain.model.ContentType;
import com.galdalor.portal.foundation.domain.model.Feature;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Page;
import com.galdalor.portal.foundation.domain.model.Portal;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.ImportBundle;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.integration.resource.exceptions.JsonValidationException;
import com.galdalor.portal.foundation.integration.resource.transformers.ItemRootFileTransformer;
import com.galdalor.portal.foundation.integration.resource.transformers.ItemRootPathTransformer;
import com.galdalor.portal.foundation.integration.resource.transformers.OptionsFileTransformer;
import com.galdalor.portal.foundation.integration.resource.transformers.ResourceTransformationException;
import com.galdalor.portal.foundation.integration.resource.util.JsonValidator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Item visitor used on import. Applies default sources, validates content type schemas and
 * resolves item root paths in sources, options files and properties.
 */
@SuppressWarnings("IllegalCatch")
class ItemImportTransformationVisitor extends VisitorAdapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ItemImportTransformationVisitor.class);
    private static final String DEFAULT_WIDGET_SRC = "$(itemRoot)/index.html";
    private static final String DEFAULT_CONTENT_TYPE_SRC = "$(itemRoot)/typedef.json";
    /**
     * Checked in this order and the first match wins, so index.hbs beats index.handlebars; with
     * neither present the source falls back to DEFAULT_WIDGET_SRC.
     */
    private static final String[] DEFAULT_SRC_FILES = {"index.hbs", "index.handlebars"};
    private static final String RENDER_BB_SSR = "render-bb-ssr";
    private static final String RENDER_REQUIRES = "render.requires";

    private final ImportBundle bundle;

    private final JsonValidator schemaValidator;
    /**
     * When false, neither a default source nor a default schema is set, so items without a source
     * skip file rewriting.
     */
    private final boolean useDefaults;
    private final ResourceReader resourceReader;

    ItemImportTransformationVisitor(ImportBundle bundle,
                                    JsonValidator schemaValidator,
                                    boolean useDefaults,
                                    ResourceReader resourceReader) {

        this.bundle = bundle;
        this.schemaValidator = schemaValidator;
        this.useDefaults = useDefaults;
        this.resourceReader = resourceReader;
    }

    @Override
    public void visitLink(Link link) {
        resolveItemRoots(link);
    }

    /**
     * Transform widget source and options paths
     *
     *
     * @param widget The widget to be transformed.
     */
    @Override
    public void visitWidget(Widget widget) {
        // The source file is defaulted and rewritten before the options file and property values,
        // so a defaulted source is also processed.
        transformSourceFile(widget);
        transformOptions(widget);
        resolveItemRoots(widget);
    }

    @Override
    @Deprecated
    public void visitContainer(Container container) {
        transformSourceFile(container);
        transformOptions(container);
        resolveItemRoots(container);
    }

    @Override
    public void visitContentType(ContentType contentType) {
        transformContentTypeSchema(contentType);
        resolveItemRoots(contentType);
    }

    @Override
    public void visitFeature(Feature feature) {
        transformOptions(feature);
        resolveItemRoots(feature);
    }

    @Override
    public void visitPage(Page page) {
        transformSourceFile(page);
        transformOptions(page);
        // Pages always end up manageable on import, whatever the bundle said.
        page.setManageable(Boolean.TRUE);
        resolveItemRoots(page);
    }

    @Override
    public void visitPortal(Portal portal) {
        resolveItemRoots(portal);
    }

    /**
     * Example: source null, render.requires absent and useDefaults true gives
     * "$(itemRoot)/index.hbs" if the bundle has index.hbs, otherwise "$(itemRoot)/index.html" when
     * neither listed file exists. A non-null source is never replaced.
     */
    private void defaultSourceFile(ImportBundle bundle, Item item) {
        String source = item.getSource();
        boolean serverSideRenderable = isServerSideRenderable(item);

        if (source == null && serverSideRenderable && useDefaults) {
            String defaultSource = DEFAULT_WIDGET_SRC;
            for (String srcName : DEFAULT_SRC_FILES) {
                if (bundle.containsResource(srcName)) {
                    defaultSource = "$(itemRoot)/" + srcName;
                    break;
                }
            }
            item.setSource(defaultSource);
        }
    }

    private boolean isServerSideRenderable(Item item) {
        // An absent or blank value counts as renderable; after trimming, only "render-bb-ssr"
        // keeps it true, so " render-bb-ssr " is renderable and any other value is not.
        return Optional.ofNullable(item.getSinglePropertyValue(RENDER_REQUIRES))
                .map(StringUtils::trimToNull)
                .map(renderValue -> RENDER_BB_SSR.equals(renderValue))
                .orElse(true);
    }

    private void defaultSchema(Item item) {
        String source = item.getSource();

        // Unlike widget sources, the content type default has no render check and no bundle
        // lookup.
        if (source == null && useDefaults) {
            item.setSource(DEFAULT_CONTENT_TYPE_SRC);
        }
    }

    private void transformSourceFile(Item item) {
        defaultSourceFile(bundle, item);
        // A null source, from disabled defaults or a non-renderable item, skips file rewriting
        // entirely.
        if (item.getSource() != null) {
            ItemRootPathTransformer itemRootPathTransformer = new ItemRootPathTransformer(item, bundle, resourceReader);
            Optional<String> relativePath = itemRootPathTransformer.transformToRelativePath(item.getSource());
            relativePath.ifPresent(path -> {
                File sourceFile = bundle.getResource(path);
                // The source file contents are rewritten for this item only when a bundle-relative
                // path was found.
                new ItemRootFileTransformer(item).transform(sourceFile);
            });
        }
    }

    private void transformContentTypeSchema(ContentType contentType) {
        defaultSchema(contentType);
        if (contentType.getSource() != null) {
            ItemRootPathTransformer itemRootPathTransformer =
                    new ItemRootPathTransformer(contentType, bundle, resourceReader);
            Optional<String> relativePath = itemRootPathTransformer.transformToRelativePath(contentType.getSource());
            relativePath.ifPresent(path -> {
                File sourceFile = bundle.getResource(path);
                // The schema file is validated, not rewritten.
                validateJson(contentType, sourceFile);
            });
        }
    }

    private void validateJson(Item item, File sourceFile) {
        try {
            schemaValidator.validateSchema(item.getName(), new FileInputStream(sourceFile));
        } catch (FileNotFoundException ex) {
            LOGGER.error("Problems accessing resource file for item: '{}'. Check item configuration", item.getName());
            throw new ResourceTransformationException(
                    "Problems accessing item source file for item: '" + item.getName() + "'", ex);
        } catch (JsonValidationException ex) {
            LOGGER.error("Invalid content of the json resource file: '{}'. Check schema of the specified resource file",
                         item.getName());
            throw new ResourceTransformationException(ex.getMessage(), ex);
        }
    }

    private void resolveItemRoots(Item item) {
        ItemRootPathTransformer transformer = new ItemRootPathTransformer(item, bundle, resourceReader);
        // Every value of every property definition goes through the same per-item transformer.
        for (ItemProperty itemProperty : item.getPropertyDefinitions().values()) {
            itemProperty.transformValues(transformer::transform);
        }
    }

    private void transformOptions(Item item) {
        Optional.ofNullable(item.getPropertyDefinitions().get("options")).map(ItemProperty::getSingleValue)
                .filter(StringUtils::isNotEmpty)
                .ifPresent(optionsPath -> {
                    ItemRootPathTransformer itemRootPathTransformer =
                            new ItemRootPathTransformer(item, bundle, resourceReader);
                    // Unlike export, the options file is rewritten with the same item-root
                    // transformer that located it.
                    OptionsFileTransformer transformer = new OptionsFileTransformer(itemRootPathTransformer);
                    Optional<String> relativePath = itemRootPathTransformer.transformToRelativePath(optionsPath);
                    // An empty result leaves the options file untouched rather than failing.
                    relativePath.ifPresent(path -> {
                        File optionsFile = bundle.getResource(path);
                        transformer.transform(optionsFile);
                    });
                });

    }

}
