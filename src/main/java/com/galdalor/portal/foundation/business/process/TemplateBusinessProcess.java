package com.galdalor.portal.foundation.business.process;

import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;

/**
 * Template removal process.
 */
public interface TemplateBusinessProcess {

    /**
     * Delete a template and reset all pages who used it to the default template.
     * 
     * @param templateId The id of the template that needs to be deleted.
     * @throws FoundationException
     * @throws ResourceWriteException 
     */
    void deleteTemplate(String templateId) throws FoundationException, ResourceWriteException;
}
