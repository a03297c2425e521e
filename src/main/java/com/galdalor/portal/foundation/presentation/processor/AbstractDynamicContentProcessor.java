/*
 * Renders dynamic content through a fixed sequence. process casts the content to DynamicContent
 * and lets the subclass enhance it. When the content type requires it, process wraps the output in
 * a div carrying the content's attributes, and it delegates the body to processDynamicContent. Any
 * exception is logged as a warning and replaced by the shared error text, and renderError closes
 * whatever part of the wrapper was already written. Content that is not DynamicContent produces no
 * output. addClassForDynamicType is the helper subclasses call from enhanceDynamicContent to put a
 * CSS class on the wrapper.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.HeadResourcesAggregator;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.springframework.util.Assert;

public abstract class AbstractDynamicContentProcessor implements ContentProcessor {

    /**
     * Key under which CSS classes are stored in a dynamic content's attribute map.
     */
    public static final String CLAZZ = "class";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractDynamicContentProcessor.class);

    /**
     * Step 0 means none of the wrapper was written, so only the error text is emitted. Step 1
     * means "<div" and possibly some attributes are out, so ">" closes the tag before the text and
     * "</div>" follows it. Step 2 means the opening tag is complete, so only "</div>" is appended.
     * An IOException is rethrown unchecked because process does not declare it.
     */
    private void renderError(Writer pWriter, int exceptionIndex) {
        try {
            if (exceptionIndex == 1) {
                pWriter.write(">"); // exception raised at 1st step
            }
            pWriter.write(ERROR_TEXT);
            if (exceptionIndex == 1 || exceptionIndex == 2) {
                pWriter.write("</div>");
            }
        }
        // CHECKSTYLE:OFF
        catch (IOException e1) {
            // CHECKSTYLE:ON
            throw new FoundationRuntimeException(e1.getMessage(), e1);
        }

    }

    @Override
    public void process(Content content, Item item, String relativePathForResources, Writer writer) {
        int exceptionIndex = 0; // how far the wrapper div was written before a failure
        try {
            Assert.notNull(writer, "The writer cannot be null");
            if (content instanceof DynamicContent) {
                DynamicContent dynamicContent = (DynamicContent) content;
                // Runs before the wrapper check, so attributes added here, such as a class, end up
                // on the div.
                enhanceDynamicContent(dynamicContent);
                if (dynamicContent.getContentType().isWrapperRequired()) {
                    writer.write("<div");
                    // Set only once "<div" is written, so a failure during attribute aggregation
                    // still gets the tag closed by renderError.
                    exceptionIndex = 1;
                    if (dynamicContent.getAttributes() != null) {
                        HeadResourcesAggregator.aggregateAttributes(dynamicContent.getAttributes(), writer);
                    }
                    writer.write(">");
                    // From here the opening tag is complete; a failure inside the subclass puts
                    // the error text inside the wrapper and then closes it.
                    exceptionIndex = 2;
                    processDynamicContent(dynamicContent, item, writer);
                    writer.write("</div>");
                } else {
                    processDynamicContent(dynamicContent, item, writer);
                }
            }
        } catch (Exception e) {
            // Every Exception is caught here, so a rendering failure does not propagate to the
            // caller and the fragment becomes ERROR_TEXT instead.
            LOGGER.warn(LogEvents.WARN.DYNAMIC_CONTENT_UNKNOWN_ERROR, "rendering", e);
            renderError(writer, exceptionIndex);
        }
    }

    /**
     * Process additional enhancements of dynamic content.
     *
     * @param dynamicContent dynamic content.
     */
    protected void enhanceDynamicContent(DynamicContent dynamicContent) {
        // NOOP
    }

    /**
     * Process the acutal rendering.
     *
     * @param pDynamicContent  dynamic content.
     * @param pItem item.
     * @param pWriter writer object.
     *
     * @throws Exception exception
     */
    protected abstract void processDynamicContent(DynamicContent pDynamicContent, Item pItem,
        Writer pWriter) throws Exception;

    /**
     * Adds an HTML class attribute with the provided class name to the element.
     *
     * @param pDynamicContent the desired {@link DynamicContent}
     * @param pClazz          the class to append
     */
    public void addClassForDynamicType(DynamicContent pDynamicContent, String pClazz) {
        // The attribute map is changed in place, so it must be non-null and mutable.
        Map<String, String> attributes = pDynamicContent.getAttributes();
        // The test is a substring check on the whole class string. Existing "nav" plus
        // "bp-g-include" becomes "nav bp-g-include", and a second call leaves it unchanged.
        if (attributes.containsKey(CLAZZ) && !attributes.get(CLAZZ).contains(pClazz)) {
            attributes.put(CLAZZ, attributes.get(CLAZZ) + " " + pClazz);
        } else if (!attributes.containsKey(CLAZZ)) {
            // With no class attribute yet, the given class becomes the entire value.
            attributes.put(CLAZZ, pClazz);
        }
    }
}
