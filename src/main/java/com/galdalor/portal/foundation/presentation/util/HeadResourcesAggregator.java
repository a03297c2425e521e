package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.commons.parser.model.Resource;
import com.galdalor.portal.foundation.presentation.processor.ResourceProcessor;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;

import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Writes the parts of a page that are gathered from all rendered items: tag attributes and the head resources.
 */
public final class HeadResourcesAggregator {

    private HeadResourcesAggregator() {
    }

    /**
     * Writes the attributes as {@code  name="value"}, each with a leading space. A null map writes nothing.
     *
     * @param attributes the attributes
     * @param writer the writer
     * @throws IOException on a write error
     */
    public static void aggregateAttributes(final Map<String, String> attributes, final Writer writer)
            throws IOException {
        if (attributes == null) {
            return;
        }
        // Attributes are written in the map's iteration order.
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            writer.write(' ');
            writer.write(attribute.getKey());
            writer.write("=\"");
            writer.write(attribute.getValue() == null ? "" : attribute.getValue());
            writer.write('"');
        }
    }

    /**
     * Writes the head resources of every rendered item once, in render order. Relative URLs are resolved against the
     * item's definition file first, so equal resources of different items are written once.
     *
     * @param writer the writer
     * @param renderMap the rendered items
     * @throws IOException on a write error
     */
    public static void resolveAndPrintResources(final Writer writer, final Map<String, RenderItem> renderMap)
            throws IOException {
        ResourceProcessor resourceProcessor = new ResourceProcessor();
        // Duplicates are found by Resource equality, so the check must come after the path is set
        // and the URLs are rewritten.
        Set<Resource> written = new HashSet<>();
        // Render order is the iteration order of the map.
        for (RenderItem renderItem : renderMap.values()) {
            HTMLDocument document = renderItem.getDocument();
            if (document == null || document.getResources() == null) {
                continue;
            }
            for (Content content : document.getResources()) {
                // Contents other than resources are skipped.
                if (content instanceof Resource) {
                    Resource resource = (Resource) content;
                    // This changes the resource object held by the document itself; documents
                    // without a definition file path leave it as it was.
                    if (document.getRelativePathToDefinitionFile() != null) {
                        resource.setRelativePathToDefinitionFile(document.getRelativePathToDefinitionFile());
                    }
                    // Rewriting before the set check lets resources of different items that point
                    // at the same file compare equal.
                    resourceProcessor.rewriteUrls(resource);
                    if (written.add(resource)) {
                        // Only the first item holding a given resource processes and writes it.
                        resourceProcessor.process(resource, renderItem.getItem(), null, writer);
                    }
                }
            }
        }
    }
}
