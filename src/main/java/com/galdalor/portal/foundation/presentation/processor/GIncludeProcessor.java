/*
 * Renders include-type dynamic content by delegating to an include service. It builds an include
 * request from the content, the current item, the current HTTP request and the configuration bean.
 * It then invokes the service and writes the returned string into the page. Before the base class
 * writes the wrapper, the class tags the content with a CSS class. It is registered only under the
 * GINCLUDE content type, so the locator hands it just those nodes.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.renderer.ginclude.IncludeRequest;
import com.galdalor.portal.foundation.presentation.renderer.ginclude.IncludeRequestFactory;
import com.galdalor.portal.foundation.presentation.renderer.ginclude.IncludeService;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * The include content processor.
 */
@Component("gIncludeProcessor")
public class GIncludeProcessor extends AbstractDynamicContentProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(GIncludeProcessor.class);

    private final IncludeService includeService;
    private final BackbaseConfiguration backbaseConfiguration;

    /**
     * Registry keys for this processor, built once in the static block and wrapped unmodifiable so
     * callers of getKeys cannot change the registration.
     */
    private static final Set<ContentType> KEYS;

    static {
        Set<ContentType> tmpKeys = new HashSet<>(1);
        tmpKeys.add(ContentType.GINCLUDE);
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Instantiates a new G include processor.
     *
     * @param pIncludeService the include service
     * @param backbaseConfiguration the backbase configuration
     */
    @Autowired
    public GIncludeProcessor(IncludeService pIncludeService, BackbaseConfiguration backbaseConfiguration) {
        this.includeService = pIncludeService;
        this.backbaseConfiguration = backbaseConfiguration;
    }

    @Override
    protected void enhanceDynamicContent(DynamicContent dynamicContent) {
        // Called by the base process before the wrapper div is written, so this class appears on
        // that div.
        addClassForDynamicType(dynamicContent, "bp-g-include");
    }

    @Override
    protected void processDynamicContent(DynamicContent pDynamicContent, Item pItem, Writer pWriter)
        throws Exception {
        Assert.notNull(pWriter, "The writer cannot be null");
        // The current HTTP request is passed into the include request together with the content,
        // the item and the configuration.
        final HttpServletRequest request = ContextUtils.getCurrentRequest();
        final IncludeRequest includeRequest = IncludeRequestFactory.createIncludeRequest(
                pDynamicContent, pItem, request, backbaseConfiguration);
        // Any exception from the service propagates to the base class, which logs it and writes
        // the error text inside the wrapper instead.
        String includeResponse = includeService.invoke(includeRequest);
        // The service response is written as-is between the wrapper tags.
        pWriter.write(includeResponse);
    }

    @Override
    public Set<ContentType> getKeys() {
        return KEYS;
    }
}
