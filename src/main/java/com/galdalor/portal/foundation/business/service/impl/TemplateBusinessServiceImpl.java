/*
 * Business service for templates, built on the generic item service by supplying the Template
 * class and TemplateDao. It adds three rules on top of the base behaviour: a template still used
 * by any item cannot be deleted, an update cannot change the template's name, and template content
 * can be fetched anonymously. The anonymous path finds the template through the unsecured DAO in
 * the "[BBHOST]" context, turns its device-specific view name into a static .soy resource path and
 * reads that resource's contents and modification time.
 */
package com.galdalor.portal.foundation.business.service.impl;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.TemplateBusinessService;
import com.galdalor.portal.foundation.business.service.TemplateInformationHolder;
import com.galdalor.portal.foundation.commons.exceptions.FoundationException;
import com.galdalor.portal.foundation.commons.exceptions.ItemCannotBeDeletedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalFoundationDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;
import com.galdalor.portal.foundation.integration.persistence.api.UnsecuredItemDao;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;

import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Template business service implementation.
 */
@Service("templateBusinessService")
public class TemplateBusinessServiceImpl extends AbstractGenericBusinessService<Template> implements
        TemplateBusinessService {

    private final TemplateDao templateDao;

    /**
     * Used both to find items that reference a template and to load templates for the anonymous
     * lookup.
     */
    private final UnsecuredItemDao unsecuredItemDao;

    /**
     * Resolves and reads template files by canonical path.
     */
    private final ResourceReader resourceReader;

    @Autowired
    public TemplateBusinessServiceImpl(@Qualifier("portalDao") final PortalDao portalDao,
            @Qualifier("itemDao") final ItemDao<Item> pItemDao,
            final PortalFoundationDao pPortalFoundationDao, final TemplateDao pTemplateDao,
            @Qualifier("securityHelper") final SecurityHelper pSecurityHelper,
            @Qualifier("itemHelper") final ItemHelper itemHelper,
            @Qualifier("unsecuredItemDao") UnsecuredItemDao unsecuredItemDao,
            @Qualifier("rootResourceReader") ResourceReader resourceReader) {
        // The base class receives the shared DAOs and helpers; the template-specific ones stay
        // here.
        super(portalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, itemHelper);
        this.templateDao = pTemplateDao;
        this.unsecuredItemDao = unsecuredItemDao;
        this.resourceReader = resourceReader;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Class getGenericClass() {
        return Template.class;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ItemDao<Template> getDaoInstance() {
        // The raw cast lets the TemplateDao serve as the base class's ItemDao<Template>.
        return (ItemDao) this.templateDao;
    }

    @Override
    public void deleteItem(Template template)
            throws ItemCannotBeDeletedException, ItemLockedException, ItemNotFoundException {
        // Checked before delegating, so for a template still in use the base delete never runs.
        assertNotUsed(template);
        super.deleteItem(template);
    }

    private void assertNotUsed(Template template) {
        List<Item> itemsWithTemplate = unsecuredItemDao.getItemsWithTemplate(template);
        // Any referencing item, even one, blocks deletion with IllegalStateException.
        if (!itemsWithTemplate.isEmpty()) {
            throw new IllegalStateException("Template is in use");
        }
    }

    @Override
    @Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = { Exception.class })
    public Template updateItem(final String pContextItemName, final String pItemName, final Template pItem)
            throws FoundationException {
        // Only a non-null name that differs from the path name is rejected; the comparison is
        // case-sensitive, so "Home" against "home" fails.
        if (pItem.getName() != null && !pItem.getName().equals(pItemName)) {
            throw new IllegalStateException("Template name can't be changed");
        }
        return super.updateItem(pContextItemName, pItemName, pItem);
    }

    @Override
    @Transactional(readOnly = true, noRollbackFor = { Exception.class })
    public TemplateInformationHolder getTemplateInformationAnonymously(String templateName)
            throws ItemNotFoundException, IOException {
        // The looked-up item is cast to Template, so the name must belong to a template in the
        // "[BBHOST]" context.
        Template template = (Template) unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", templateName);
        String viewName = template.getDeviceSpecificViewName();
        // Example: view name "main" gives the path "static/main.soy".
        String path = "static/" + viewName + ".soy";
        CanonicalPath canonicalPath = new CanonicalPath(path);
        // The resource is resolved separately to obtain its last-modified time; the contents are
        // read from the same canonical path.
        Resource templateResource = resourceReader.resolve(canonicalPath);
		String templateContents = resourceReader.readAsString(canonicalPath);
		// The holder carries the modification time, the relative path and the raw template text.
		return new TemplateInformationHolder(templateResource.lastModified(), path, templateContents);
    }
}
