/*
 * Shared base for handlers of BaseContainer subtypes. The constructor passes every collaborator
 * unchanged to AbstractItemHandler. The type-specific structure check rejects any container whose
 * parent chain loops back on itself, as reported by ContainerUtils.detectCycle against itemDao.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.business.service.extension.AbstractItemHandler;
import com.galdalor.portal.foundation.business.utils.ContainerUtils;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

public abstract class AbstractBaseContainerHandler<T extends BaseContainer> extends AbstractItemHandler<T> {

	protected AbstractBaseContainerHandler(PortalDao portalDao, ItemDao itemDao, TemplateDao templateDao,
			ItemHelper itemHelper, SecurityHelper securityHelper, TagDao pTagDao,
			UUIDGenerationService pUuidGenerationService,
			DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {
		super(portalDao, itemDao, templateDao, itemHelper,
				securityHelper, pTagDao, pUuidGenerationService,
				pDeletedPageItemDao,pApplicationConfiguration);
	}

	@Override
	public void validateStructureForType(T pItem) throws FoundationStructureException {
		// check if parent-item is own "descendant" in the tree
		// this is to avoid going into a cycle, while traversing up the tree
		if (ContainerUtils.detectCycle(itemDao, pItem) != null) {
			// Any non-null result from detectCycle counts as a cycle. Subclasses that call this
			// check first can then walk up the parent chain without the walk running forever.
			throw new FoundationStructureException("Another user may have changed the hierarchy.");
		}
	}

}
