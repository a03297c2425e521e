/*
 * Handles container instances by reusing every definition rule from ContainerDefinitionHandler and
 * adding two of its own. An instance must name a parent. When an instantiated or personalized
 * instance is updated, it is checked against its original parent name. The handler registers under
 * its own key, containerInstanceHandler, and its static LOGGER and KEYS hide the parent class's
 * fields of the same names.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.conceptual.State;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Container;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.ItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class ContainerInstanceHandler extends ContainerDefinitionHandler {

	private static final StrictLogger LOGGER = LoggerFactory.PS
			.logger(ContainerInstanceHandler.class);

	private static final Set<String> KEYS;

	static {
		final Set<String> tmpKeys = new HashSet<String>(1);
		tmpKeys.add("containerInstanceHandler");
		KEYS = Collections.unmodifiableSet(tmpKeys);
	}

	@Autowired
	public ContainerInstanceHandler(
			@Qualifier("portalDao") PortalDao portalDao,
			@Qualifier("itemDao") ItemDao itemDao, TemplateDao templateDao,
			@Qualifier("itemHelper") ItemHelper itemHelper,
			@Qualifier("securityHelper") SecurityHelper securityHelper,
			TagDao pTagDao, final UUIDGenerationService pUuidGenService, final DeletedPageItemDao pDeletedPageItemDao, ApplicationConfiguration pApplicationConfiguration) {
		super(portalDao, itemDao, templateDao, itemHelper, securityHelper,
				pTagDao, pUuidGenService, pDeletedPageItemDao, pApplicationConfiguration);
	}

	/**
	 * This is specific for containers
	 * <p>
	 * Validate its parent and check the cycle too.
	 */
	@Override
	public void validateStructureForType(final Container pItem)
			throws FoundationStructureException {
		// All definition checks run first, so the parent-presence check below is reached only by
		// items that already passed them. A definition with no parent is accepted by the parent
		// class but rejected here.
		super.validateStructureForType(pItem);
		if (null == pItem.getParentItemName()) {
			LOGGER.warn(LogEvents.WARN.CONTAINER_INSTANCE_PARENT_TYPE_MISMATCH,
					new Object[]{pItem.getContextItemName(), pItem.getName()});
			throw new FoundationStructureException(MessageFormat.format(
					"Container instance [{0}-{1}] must have a parent",
					pItem.getContextItemName(), pItem.getName()));
		}
	}

	@Override
	protected void validateStructureForUpdateForType(final Container pItem,
			String originalParentItemName) throws FoundationStructureException,
			ItemNotFoundException {
		// The inherited update checks run before this handler's own. Only instances in state
		// INSTANTIATED or PERSONALIZED have their original parent name passed to
		// validateParentItemNameChange; items in other states skip that step.
		super.validateStructureForUpdateForType(pItem, originalParentItemName);
		if (State.INSTANTIATED.equals(pItem.getState())
				|| State.PERSONALIZED.equals(pItem.getState())) {
			validateParentItemNameChange(pItem, originalParentItemName);
		}
	}

	@Override
	public Set<String> getKeys() {
		return KEYS;
	}
	

}
