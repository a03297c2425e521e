/*
 * Deletes a template in one write transaction: the template item is removed through the template
 * business service in the "[BBHOST]" context, then the files under the template's resource root
 * are deleted through the injected resource writer. Because rollbackFor covers every Exception, a
 * ResourceWriteException from the second step rolls back the transaction in which the item
 * deletion ran.
 */
package com.galdalor.portal.foundation.business.process.impl;

import com.galdalor.portal.foundation.business.process.TemplateBusinessProcess;
import com.galdalor.portal.foundation.business.service.TemplateBusinessService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.integration.resource.ItemResourceRoots;
import com.galdalor.portal.foundation.integration.resource.ResourceWriteException;
import com.galdalor.portal.foundation.integration.resource.ResourceWriter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TemplateBusinessProcessImpl implements TemplateBusinessProcess {

    private final TemplateBusinessService templateBusinessService;
    private final ResourceWriter resourceWriter;

    @Autowired
    public TemplateBusinessProcessImpl(TemplateBusinessService pTemplateBusinessService,
            @Qualifier("resourceWriter") ResourceWriter pResourceWriter) {
        this.templateBusinessService = pTemplateBusinessService;
        this.resourceWriter = pResourceWriter;
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
    public void deleteTemplate(String itemName) throws FoundationException, ResourceWriteException {
        templateBusinessService.deleteItem("[BBHOST]", itemName);
        // This runs after the item deletion, so a failure here leaves the method by exception and
        // rolls that deletion back. The path is built from the TEMPLATE type and the given name,
        // not read from the deleted item.
        resourceWriter.deleteResources(ItemResourceRoots.getItemRootPath(ItemType.TEMPLATE, itemName));
    }

}
