/*
 * Extends link definition handling to link instances, which must belong to a parent. On create,
 * every link-definition check runs first, then a blank or missing parent name is replaced by the
 * context item name. Structure validation runs the inherited container and template checks, then
 * rejects a link whose parent name is still null. getKeys returns this class's own one-element
 * set, so this handler is keyed apart from the definition handler.
 */
package com.galdalor.portal.foundation.business.service.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.logging.LogEvents;
import com.galdalor.portal.foundation.business.service.ItemHelper;
import com.galdalor.portal.foundation.business.service.SecurityHelper;
import com.galdalor.portal.foundation.business.service.UUIDGenerationService;
import com.galdalor.portal.foundation.commons.exceptions.FoundationStructureException;
import com.galdalor.portal.foundation.commons.exceptions.ItemLockedException;
import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.domain.configuration.ApplicationConfiguration;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.integration.persistence.api.DeletedPageItemDao;
import com.galdalor.portal.foundation.integration.persistence.api.LinkDao;
import com.galdalor.portal.foundation.integration.persistence.api.PortalDao;
import com.galdalor.portal.foundation.integration.persistence.api.TagDao;
import com.galdalor.portal.foundation.integration.persistence.api.TemplateDao;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.util.StringUtils;

public class LinkInstanceHandler extends LinkDefinitionHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(LinkInstanceHandler.class);
    private static final Set<String> KEYS;

    static {
        final Set<String> tmpKeys = new HashSet<String>(1);
        tmpKeys.add("linkInstanceHandler");
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    @Autowired
    public LinkInstanceHandler(@Qualifier("portalDao") PortalDao portalDao, @Qualifier("linkDao") LinkDao pLinkDao,
                               TemplateDao pTemplateDao, @Qualifier("itemHelper") ItemHelper pItemHelper,
                               @Qualifier("securityHelper") SecurityHelper pSecurityHelper, TagDao pTagDao,
                               UUIDGenerationService pUuidGenService, DeletedPageItemDao pDeletedPageItemDao,
                               ApplicationConfiguration pApplicationConfiguration) {
        super(portalDao, pLinkDao, pTemplateDao, pItemHelper, pSecurityHelper, pTagDao, pUuidGenService,
                pDeletedPageItemDao, pApplicationConfiguration);
    }

    @Override
    protected void preCreate(String pContextItemName, Link pItem) throws ItemNotFoundException, ItemLockedException {
        // The inherited section-name, Url and order checks run before the parent is defaulted, so
        // a failing check leaves the parent unchanged. hasText treats null, "" and whitespace-only
        // names as missing. For example, parent "  " with context "home" becomes "home", while an
        // existing parent "menu" is kept.
        super.preCreate(pContextItemName, pItem);

        if (!StringUtils.hasText(pItem.getParentItemName())) {
            pItem.setParentItemName(pContextItemName);
        }
    }

    @Override
    public void validateStructureForType(Link pItem) throws FoundationStructureException {
        // Only null is rejected here: an empty parent name passes this check, though preCreate has
        // already replaced it on create. The warning and the exception both name the context item
        // and the link.
        super.validateStructureForType(pItem);
        // a parent is mandatory for LIs.
        if (null == pItem.getParentItemName()) {
            LOGGER.warn(LogEvents.WARN.LINK_INSTANCE_SHOULD_HAVE_PARENT, pItem.getContextItemName(), pItem.getName());
            throw new FoundationStructureException(MessageFormat.format("Link instance [{0}-{1}] must have a parent",
                    pItem.getContextItemName(), pItem.getName()));
        }
    }

    @Override
    public Set<String> getKeys() {
        return KEYS;
    }

}
