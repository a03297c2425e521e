package com.galdalor.portal.foundation.business.service;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.model.Template;

import java.io.IOException;

/**
 * The template business service interface.
 */
public interface TemplateBusinessService extends ItemBusinessService<Template> {
    
    /**
     * Retrieves template (including last modification timestamp, template file resource path and content).
     * 
     * @param templateName
     *            the name of the template
     * @return the template information holder
     * @throws ItemNotFoundException
     *             if the supplied template name doesn&#39;t exist (either because it does not exist, or because the
     *             user has no right to perform this operation)
     * @throws IOException 
     */
    TemplateInformationHolder getTemplateInformationAnonymously(String templateName) throws ItemNotFoundException,
            IOException;
    
}
