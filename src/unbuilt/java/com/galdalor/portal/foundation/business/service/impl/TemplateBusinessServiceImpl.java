/*
 * Ties the generic item service to Template, using TemplateDao as its DAO. On top of the generic
 * behaviour it refuses to delete a template that items still use, refuses to rename a template on
 * update, and loads a template's view file for callers without a security check. Usage checks and
 * the anonymous lookup go through UnsecuredItemDao, and file access goes through the injected root
 * ResourceReader.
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

@Service("templateBusinessService")
public class TemplateBusinessServiceImpl extends AbstractGenericBusinessService<Template> implements
		TemplateBusinessService {

	private final TemplateDao templateDao;
	private final UnsecuredItemDao unsecuredItemDao;
	private final ResourceReader resourceReader;

	@Autowired
	public TemplateBusinessServiceImpl(@Qualifier("portalDao") PortalDao portalDao,
			@Qualifier("itemDao") ItemDao<Item> pItemDao, PortalFoundationDao pPortalFoundationDao,
			TemplateDao pTemplateDao, @Qualifier("securityHelper") SecurityHelper pSecurityHelper,
			@Qualifier("itemHelper") ItemHelper itemHelper,
			@Qualifier("unsecuredItemDao") UnsecuredItemDao unsecuredItemDao,
			@Qualifier("rootResourceReader") ResourceReader resourceReader) {
		// The shared DAOs and helpers go to the generic base class. The template DAO, the
		// unsecured DAO and the resource reader are kept here.
		super(portalDao, pItemDao, pPortalFoundationDao, pSecurityHelper, itemHelper);
		this.templateDao = pTemplateDao;
		this.unsecuredItemDao = unsecuredItemDao;
		this.resourceReader = resourceReader;
	}

	@Override
	protected Class getGenericClass() {
		return Template.class;
	}

	@Override
	protected ItemDao<Template> getDaoInstance() {
		return templateDao;
	}

	@Override
	public void deleteItem(Template template) throws ItemCannotBeDeletedException, ItemLockedException,
			ItemNotFoundException {
		// The usage check runs first, so a template that is in use is never passed to the generic
		// delete.
		assertNotUsed(template);
		super.deleteItem(template);
	}

	private void assertNotUsed(Template template) {
		List<Item> itemsWithTemplate = unsecuredItemDao.getItemsWithTemplate(template);
		if (!itemsWithTemplate.isEmpty()) {
			// This is an unchecked exception, so it is not declared in deleteItem's throws clause.
			throw new IllegalStateException("Template is in use");
		}

	}

	@Override
	@Transactional(readOnly = false, propagation = Propagation.REQUIRED, rollbackFor = Exception.class)
	public Template updateItem(String pContextItemName, String pItemName, Template pItem) throws FoundationException {
		// A null name in the update means the name is unchanged; only a different name is
		// rejected.
		if (pItem.getName() != null && !pItem.getName().equals(pItemName)) {
			throw new IllegalStateException("Template name can't be changed");
		}
		return super.updateItem(pContextItemName, pItemName, pItem);
	}

	@Override
	@Transactional(readOnly = true, noRollbackFor = Exception.class)
	public TemplateInformationHolder getTemplateInformationAnonymously(String templateName) throws ItemNotFoundException,
			IOException {
		// The template is loaded through the unsecured DAO under a fixed context item name, so no
		// access check applies here.
		Template template = (Template) unsecuredItemDao.getByContextItemNameItemName("[BBHOST]", templateName);

		String viewName = template.getDeviceSpecificViewName();
		// For example, a view name "main" gives the path "static/main.soy".
		String path = "static/" + viewName + ".soy";

		CanonicalPath canonicalPath = new CanonicalPath(path);
		// The path is used twice: once as a Resource for its last-modified time and once to read
		// the file contents as a string.
		Resource templateResource = resourceReader.resolve(canonicalPath);
		String templateContents = resourceReader.readAsString(canonicalPath);

		return new TemplateInformationHolder(templateResource.lastModified(), path, templateContents);
	}

}
