/*
 * Fills a placeholder with the already-parsed document of another render item. The placeholder's
 * id attribute selects a RenderItem from a map stored as a request attribute. Each body content of
 * that item's document is then passed through the processor locator, using the target item and its
 * definition path. The body contents are wrapped in a div only when the body has attributes.
 * Because nested contents go back through the locator, a placeholder can pull in content of any
 * registered type.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.galdalor.portal.foundation.presentation.util.HeadResourcesAggregator;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component("gPlaceholderProcessor")
public class GPlaceHolderProcessor extends AbstractDynamicContentProcessor {

    private static final Set<ContentType> KEYS;

    /**
     * Field-injected locator used to dispatch each nested content node to its processor.
     */
    @Autowired
    private ContentProcessorLocator contentProcessorLocator;

    static {
        Set<ContentType> tmpKeys = new HashSet<>(1);
        tmpKeys.add(ContentType.GPLACEHOLDER);
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Override
    protected void processDynamicContent(DynamicContent pDynamicContent, Item pItem, Writer pWriter)
            throws Exception {
        Assert.notNull(pWriter, "The writer cannot be null");
        // The render map is read from the current request, so it must be stored there before this
        // processor runs.
        @SuppressWarnings("unchecked")
        Map<String, RenderItem> renderMap = (Map<String, RenderItem>) ContextUtils.getCurrentRequest().getAttribute(
                "com.galdalor.portal.foundation.presentation.renderMap");
        // An id with no entry in the map raises an exception, which the base class turns into the
        // error text inside the wrapper.
        String id = pDynamicContent.getAttributes().get("id");
        RenderItem actualItem = renderMap.get(id);
        if (actualItem != null) {
            HTMLDocument document = actualItem.getDocument();
            contentWrapper(pWriter, actualItem, document);
        } else {
            throw new FoundationRuntimeException("Missing ID in the renderMap. ID is: " + id);
        }
    }

    private void contentWrapper(Writer pWriter, RenderItem pActualItem, HTMLDocument pDocument) throws IOException {
        Map<String, String> bodyAttributes = pDocument.getBody().getBodyAttributes();
        // The extra div is written only when the body has at least one attribute; otherwise the
        // contents go straight to the writer.
        boolean hasBodyAttributes = bodyAttributes != null && !bodyAttributes.isEmpty();
        if (hasBodyAttributes) {
            pWriter.write("<div ");
            HeadResourcesAggregator.aggregateAttributes(bodyAttributes, pWriter);
            pWriter.write(">");
        }
        writeContent(pWriter, pActualItem, pDocument);
        if (hasBodyAttributes) {
            pWriter.write("</div>");
        }
    }

    private void writeContent(Writer pWriter, RenderItem pActualItem, HTMLDocument pDocument) {
        // Each nested content is rendered with the target item and that document's definition
        // path, so relative resource URLs resolve against the included document rather than the
        // placeholder's.
        for (Content content : pDocument.getBody().getContents()) {
            ContentProcessor processor = contentProcessorLocator.getProcessor(content);
            processor.process(content, pActualItem.getItem(), pDocument.getRelativePathToDefinitionFile(), pWriter);
        }
    }

    @Override
    public Set<ContentType> getKeys() {
        return KEYS;
    }
}
