package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * This class implements the ContentProcessor interface. It is used to
 * process static content. Simply pass-through.
 *
 */
@Component("staticContentProcessor")
public class StaticContentProcessor implements ContentProcessor {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(StaticContentProcessor.class);
    /**
     * Shared by every caller, so it is wrapped as unmodifiable once here and handed out as is.
     */
    private static final Set<ContentType> KEYS;

    static {
        // Only STATIC and COMMENT content is routed to this processor; comments pass through just
        // like static markup.
        Set<ContentType> tmpKeys = new HashSet<ContentType>(2);
        tmpKeys.add(ContentType.STATIC);
        tmpKeys.add(ContentType.COMMENT);
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Renders an error message in case the content processor fails.
     *
     * @param pWriter the target writer
     */
    public void renderError(Writer pWriter) {
        // An IOException here is rethrown unchecked, so a writer that already failed in process()
        // propagates out of it.
        try {
            pWriter.write("This part of the page can't be rendered. Please contact your administrator.");
        } catch (IOException e) {
            throw new FoundationRuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void process(Content pContent, Item pContextItem, String pPropertyName, Writer pWriter) {
        try {
            // Inside the try on purpose: a null writer is logged, then renderError(null) fails
            // with a NullPointerException that escapes.
            Assert.notNull(pWriter, "The writer cannot be null");
            // The content is written verbatim, with no escaping or templating.
            pWriter.write(pContent.getContent());
        } catch (Exception e) {
            // Any failure, including a null pContent, is logged and replaced by the fixed error
            // text instead of breaking the page.
            LOGGER.warn(LogEvents.WARN.STATIC_CONTENT_PROCESSOR_UNKNOWN_ERROR, "rendering", e.getMessage());
            renderError(pWriter);
        }
    }

    /**
     * Gets the {@link ContentType} keys supported by this processor. The set should be
     * unmodifiable.
     *
     * @return Set&lt;ContentType&gt;
     */
    @Override
    public Set<ContentType> getKeys() {
        return KEYS;
    }
}
